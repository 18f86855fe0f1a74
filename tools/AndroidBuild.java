import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (java AndroidBuild.java MODE ...), standing in for the Android Gradle plugin.
 *
 * unpack AARS CLASSES RES: unzips the classes.jar and libs/*.jar of each AAR (a path list, in aapt's
 *   overlay order) into CLASSES, and its resources into RES/NN-name/res with the rewrites aapt v1
 *   needs; RES/packages.txt lists the packages of the AARs that have resources.
 * aapt MANIFEST FRAMEWORK APP_RES AAR_RES GEN OUT_DIR TEST_CLASSES EXTRA_PACKAGES: runs aapt over the
 *   app's resources and the AARs', writing R.java files into GEN and resources.ap_ into OUT_DIR, and
 *   Robolectric's test_config.properties into TEST_CLASSES.
 */
public class AndroidBuild {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("unpack")) unpack(args[1], Paths.get(args[2]), Paths.get(args[3]));
        else aapt(args);
    }

    static void unpack(String aars, Path classes, Path res) throws IOException {
        Files.createDirectories(classes);
        Files.createDirectories(res);
        List<String> packages = new ArrayList<>();
        int index = 0;
        for (String aar : aars.split(File.pathSeparator)) {
            if (aar.isBlank()) continue;
            String name = String.format("%02d-%s", index++, Paths.get(aar).getFileName().toString().replace(".aar", ""));
            Path resDir = res.resolve(name);
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzip(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !tooNew(n)) {
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) data = rewriteValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Path target = resDir.resolve(n);
                        Files.createDirectories(target.getParent());
                        Files.write(target, data);
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            if (hasRes && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        Files.writeString(res.resolve("packages.txt"), String.join(":", packages));
    }

    /** aapt v1 knows no resource folder qualified -v30 or higher. */
    static boolean tooNew(String entry) {
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
                Path target = dir.resolve(e.getName());
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The rewrites of AAR value files that aapt v1 needs. */
    static String rewriteValues(String xml) {
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<dimen\\s+name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        xml = xml.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
        Matcher styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (styleable.find()) {
            Set<String> seen = new HashSet<>();
            Matcher attr = Pattern.compile("(?s)<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(styleable.group());
            StringBuilder block = new StringBuilder();
            while (attr.find()) attr.appendReplacement(block, seen.add(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
            attr.appendTail(block);
            styleable.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
        }
        styleable.appendTail(out);
        return out.toString();
    }

    static void aapt(String[] a) throws Exception {
        Path manifest = Paths.get(a[1]), appRes = Paths.get(a[3]), aarRes = Paths.get(a[4]);
        Path gen = Paths.get(a[5]), out = Paths.get(a[6]), testClasses = Paths.get(a[7]);
        List<Path> aarDirs;
        try (Stream<Path> s = Files.list(aarRes)) {
            aarDirs = s.filter(Files::isDirectory).sorted().map(p -> p.resolve("res")).collect(Collectors.toList());
        }
        // aapt v1 rejects forward @id/ references: every @+id/ of a non-values file is declared first.
        Path ids = out.resolve("ids/res/values");
        Files.createDirectories(ids);
        Files.createDirectories(gen);
        Set<String> idNames = new TreeSet<>();
        List<Path> roots = new ArrayList<>(aarDirs);
        roots.add(appRes);
        Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path root : roots) {
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml") && !p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                    Matcher m = plusId.matcher(Files.readString(f));
                    while (m.find()) idNames.add(m.group(1));
                }
            }
        }
        Files.writeString(ids.resolve("ids.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + idNames.stream().map(n -> "  <item type=\"id\" name=\"" + n + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        String extra = a[8] + ":" + Files.readString(aarRes.resolve("packages.txt")).trim();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", a[2], "-J", gen.toString(), "-F", out.resolve("resources.ap_").toString(), "--extra-packages", extra,
                "-S", appRes.toString(), "-S", ids.getParent().toString()));
        for (Path dir : aarDirs) { cmd.add("-S"); cmd.add(dir.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\nandroid_resource_apk="
                + out.resolve("resources.ap_").toAbsolutePath() + "\nandroid_custom_package=quadelin.com.savewhatsappstatus\n");
    }
}
