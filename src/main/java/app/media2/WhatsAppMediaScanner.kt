/*
 * Scans a base folder for status media and passes one flat list of image and video sources to a
 * callback. findAllMedia takes directories directly under the base whose names contain "whatsapp"
 * in any case, and resolves each to a ".Statuses" folder through collectFromFolder and
 * findStatusesFolder. It then adds what collectFromMainFolder finds under Android/media.
 * listMediaFiles sorts a folder's children newest first and wraps each one by its type. The
 * callback runs once, synchronously, even when the list is empty.
 */
package app.media2

import app.media3.ImageMediaFile
import app.media3.MediaSource
import app.media3.VideoMediaFile
import app.files.MediaFile
import app.files.child
import app.files.lastModified
import app.files.path
import java.util.Arrays

class WhatsAppMediaScanner {
    // Walks the children of the folder looking for a ".Statuses" folder; returns null when none is found.
    private fun findStatusesFolder(folder: MediaFile?): MediaFile? {
        // Each child replaces newFolder until a folder named ".statuses" is reached, after which
        // the remaining children are skipped; with children [WhatsApp, Other],
        // WhatsApp/Media/.Statuses is kept and Other is ignored.
        folder?.let {
            var newFolder: MediaFile = it
            val content = it.listFiles()
            for (current in content) {
                var candidate = current
                if (newFolder.name?.lowercase() != ".statuses") {
                    candidate = if (candidate.name?.lowercase()?.contains("whatsapp") == true) {
                        candidate.child("Media")?.child(".Statuses") ?: candidate
                    } else {
                        candidate.child(".Statuses") ?: candidate
                    }
                    newFolder = candidate
                }
            }
            println("newFolder.name ${newFolder.name}")
            return if (newFolder.name?.lowercase() != ".statuses") null else newFolder
        }
        // Reached only when folder is null, so this returns null.
        return folder
    }

    private fun collectFromMainFolder(mainFolder: MediaFile?): MutableList<MediaSource> {
        val mediaList: MutableList<MediaSource> = mutableListOf()
        println("Folder ${mainFolder?.path}")
        mainFolder?.run {
            val children = this.listFiles()
            if (children.isNotEmpty()){
                for (child in children){
                    // This match is case-sensitive, so only names containing lowercase "whatsapp"
                    // are collected.
                    if (child.name?.contains("whatsapp") == true) {
                        mediaList.addAll(collectFromFolder(child))
                    }
                }
            }
        }
        return mediaList
    }

    private fun collectFromFolder(folder: MediaFile): List<MediaSource> {
        // A folder whose string form already contains ".statuses" is listed directly; any other
        // folder is first searched for a .Statuses folder, and a null result lists nothing.
        return if (folder.toString().lowercase().contains(".statuses")) {
            listMediaFiles(folder)
        } else {
            listMediaFiles(findStatusesFolder(folder))
        }
    }

    fun findAllMedia(onMediaFound: (List<MediaSource>) -> Unit, baseFolder: MediaFile?) {
        val children = baseFolder?.listFiles()
        val whatsappFolders: MutableList<MediaFile> = mutableListOf()
        if (children != null) {
            if (children.isNotEmpty()) {
                for (folder in children){
                    if (folder.isDirectory) {
                        if (folder.name?.lowercase()?.contains("whatsapp") == true) {
                            whatsappFolders.add(folder)
                        }
                    }
                }
            }
        }

        val mediaList: MutableList<MediaSource> = mutableListOf()
        for (folder in whatsappFolders){
            mediaList.addAll(collectFromFolder(folder))
        }
        // A null at either step makes collectFromMainFolder add nothing.
        val mainFolder = baseFolder?.child("Android")?.child("media")
        mediaList.addAll(collectFromMainFolder(mainFolder))
        onMediaFound(mediaList)
    }

    @Suppress("unchecked")
    private fun listMediaFiles(folder: MediaFile?): List<MediaSource> {
        folder?.run {
            val mediaList = mutableListOf<MediaSource>()
            val children = this.listFiles()
            if(children.isNotEmpty()){
                // Below API 24 the children keep the order returned by listFiles.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Arrays.sort(children, ByDateComparator())
                }
                for (child in children){
                    // Children with a null type, or a type containing neither "image" nor "video",
                    // are dropped.
                    val type = child.type?.lowercase()
                    if (type?.contains("image") == true) {
                        mediaList.add(ImageMediaFile(child))
                    } else if (type?.contains("video") == true) {
                        mediaList.add(VideoMediaFile(child))
                    }

                }
            }
            return mediaList
        } ?: run { return emptyList() }
    }

    // Newest files first.
    class ByDateComparator : Comparator<MediaFile> {
        override fun compare(o1: MediaFile, o2: MediaFile): Int {
            // With o1 at 100 and o2 at 200, this returns a positive value, so the newer o2 sorts
            // first.
            return (o2.lastModified.compareTo(o1.lastModified))
        }
    }

}
