/*
 * Finds WhatsApp status images and videos and reports them through a two-argument callback.
 * loadStatuses first sends the cached list with true, then scans: a path containing both com. and
 * whatsapp goes straight to loadFolder, and any other path goes through collectFromRoot.
 * loadFolder lists a .Statuses folder directly or finds one with resolveStatusFolder.
 * mergeAndNotify adds new items to the cached list, sends it with false, and that list is then
 * saved.
 */
package app.status

import android.app.Activity
import android.util.Log
import app.filecache.FileCacheManager
import app.function.BinaryFunction
import app.files.MediaFile
import app.files.child
import app.files.lastModified
import app.files.path
import app.media3.ImageMediaFile
import app.media3.MediaSource
import app.media3.VideoMediaFile

class WhatsAppStatusLoader {

    companion object {
        /**
         * Replaced in mergeAndNotify with the latest non-empty scan result, not the merged list;
         * the companion shares it across all instances.
         */
        internal var cachedItems: MutableList<MediaSource> = ArrayList()

        fun getCachedItems(): List<MediaSource> {
            return cachedItems
        }
    }

    // Steps through the folder's entries until a ".Statuses" folder is reached;
    // WhatsApp folders keep it under "Media".
    private fun resolveStatusFolder(folder: MediaFile?): MediaFile? {

        if (folder == null) return null
        var folderToCheck: MediaFile = folder

        // Entries are listed once from the starting folder, and each one replaces the candidate
        // until a candidate named .statuses is reached. Example: with entries a and WhatsApp,
        // where only WhatsApp/Media/.Statuses exists, a becomes the candidate first, then that
        // .Statuses folder.
        for (item in folderToCheck.listFiles()) {
            if (folderToCheck.name?.lowercase() != ".statuses") {
                if (item.name?.lowercase()?.contains("whatsapp") == true) {
                    folderToCheck = item.child("Media")?.child(".Statuses") ?: item
                } else {
                    folderToCheck = item.child(".Statuses") ?: item
                }
            }
        }

        if (folderToCheck.name?.lowercase() == ".statuses") {
            return folderToCheck
        } else {
            // Also reached for an empty folder, unless that folder is itself named .statuses.
            throw Exception("Ruta incorrecta")
        }
    }

    private fun collectFromRoot(mainFolder: MediaFile?): MutableList<MediaSource>{

        val items = mutableListOf<MediaSource>()
        var failure: Exception? = null

        if (mainFolder != null) {
            val list = mainFolder.listFiles()
            if (list.isNotEmpty()) {
                for (item in list){
                    // Only top-level entries whose name contains whatsapp, in any case, are
                    // scanned. One without a statuses folder fails the scan only when nothing
                    // else is found.
                    if (item.name?.lowercase()?.contains("whatsapp") == true) {
                        try {
                            this.loadFolder(item).forEach { item ->
                                items.add(item)
                            }
                        } catch (e: Exception) {
                            failure = e
                        }
                    }
                }
            }
        }
        // A failed entry's exception is thrown only when no entry produced items; of several
        // failures, the last is kept.
        if (items.isEmpty()) failure?.let { throw it }
        return items
    }

    private fun loadFolder(folder: MediaFile?): List<MediaSource> {
        Log.i(WhatsAppStatusLoader::class.java.name, folder?.name.toString())
        // A null folder gives the string null, so it goes to resolveStatusFolder, which returns
        // null; listMediaFiles then returns an empty list.
        if (folder.toString().lowercase().contains(".statuses")) {
            return listMediaFiles(folder)
        } else {
            return listMediaFiles(resolveStatusFolder(folder))
        }
    }

    // Lists the images and videos of the folder, newest first.
    private fun listMediaFiles(folder: MediaFile?): List<MediaSource> {

        if (folder != null) {
            val items = mutableListOf<MediaSource>()
            val list = folder.listFiles()
            if (list.isNotEmpty()) {
                list.sortWith(ModifiedDateComparator())
                for (item in list){
                    if (item.type?.lowercase()?.contains("image") == true) {
                        items.add(ImageMediaFile(item))
                    } else if(item.type?.lowercase()?.contains("video") == true) {
                        items.add(VideoMediaFile(item))
                    }
                }
            }
            return items
        }

        return listOf()
    }

    // Adds the found items whose file name is not yet in the cached list, then reports the result.
    private fun mergeAndNotify(
        callback: BinaryFunction<in List<MediaSource>, Boolean, Unit>,
        found: List<MediaSource>,
        cached: MutableList<MediaSource>){
        if (found.isNotEmpty()) {
            // An empty scan leaves both lists unchanged, but the callback still runs.
            cachedItems = found as MutableList<MediaSource>
            for (item in found) {
                if (cached.find { it.file?.name?.equals(item.file?.name) == true } == null) {
                    cached.add(item)
                }
            }
        }
        callback.invoke(cached, false)
    }

    fun loadStatuses(
        activity: Activity,
        onMediaFound: BinaryFunction<in List<MediaSource>, Boolean, Unit>,
        folder: MediaFile?
    ) {
        val fileCacheManager = FileCacheManager(activity)
        val list = fileCacheManager.loadCachedMedia()
        // The callback runs twice: first with the cached list and true, then from mergeAndNotify
        // with the merged list and false.
        onMediaFound.invoke(list, true)
        Log.i(WhatsAppStatusLoader::class.java.name, "Cache, encontrados: ".plus(list.size))

        if (folder?.path.toString().lowercase().contains("com.")) {
            if (folder?.path.toString().lowercase().contains("whatsapp")) {
                this.mergeAndNotify(onMediaFound, this.loadFolder(folder), list as MutableList<MediaSource>)
            } else {
                this.mergeAndNotify(onMediaFound, this.collectFromRoot(folder), list as MutableList<MediaSource>)
            }
        } else {
            this.mergeAndNotify(onMediaFound, this.collectFromRoot(folder), list as MutableList<MediaSource>)
        }

        // This is the list object merged in mergeAndNotify; an exception from the scan ends the
        // call before the save.
        fileCacheManager.saveMedia(list)

    }

    // Orders files by last modification time, newest first.
    class ModifiedDateComparator : Comparator<MediaFile> {
        override fun compare(o1: MediaFile, o2: MediaFile): Int {
            // Comparing o2 with o1 reverses the order: with times 200 and 100 the result is
            // negative for 200, so newer files sort first.
            return o2.lastModified.compareTo(o1.lastModified)
        }
    }

}
