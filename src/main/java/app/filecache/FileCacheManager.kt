/*
 * Keeps a short-lived cache of images and videos in the app's external pictures directory.
 * loadCachedMedia deletes files last modified over a day earlier and wraps each remaining image or
 * video as an ImageMediaFile or VideoMediaFile by MIME type. saveMedia copies each source's
 * content, read through the activity's content resolver, into that directory under the source's
 * file name. Both share cacheDir and create it when missing, and saveMedia blocks the calling
 * thread until every copy finishes.
 */
package app.filecache

import android.app.Activity
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import app.media3.ImageMediaFile
import app.media3.MediaSource
import app.media3.VideoMediaFile
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date

class FileCacheManager(val activity: Activity) {
    /**
     * Null when shared external storage is unavailable; loading then returns an empty list.
     */
    private val cacheDir =
        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    fun loadCachedMedia(): List<MediaSource> {
        val cachedMedia = ArrayList<MediaSource>()

        // A missing directory is created and nothing is returned on this call, since it can hold
        // no files yet.
        if (cacheDir == null || !cacheDir.exists()) {
            cacheDir?.mkdirs()
        } else {
            val files = cacheDir.listFiles()
            if (files != null && files.isNotEmpty()) {
                Log.i(FileCacheManager::class.java.name, "Cache ${files.size}")
                for (file in files) {

                    val currentDate = Date()
                    // The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms before now; a file
                    // modified 25 hours ago falls below it and is removed.
                    val oneDayAgo = currentDate.time - (24 * 60 * 60 * 1000)

                    if (file.lastModified() < oneDayAgo) {
                        try {
                            file.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Expired files are skipped even when deletion fails, so they are never
                        // returned.
                        continue
                    }
                    Log.i(FileCacheManager::class.java.name, "Cache, agregando: ${file.name}")

                    val media = DocumentFile.fromFile(file)
                    if ((media.type?.lowercase()
                            ?.contains("image") == true) || media.type?.lowercase()?.contains("video") == true
                    ) {
                        // A type such as image/jpeg gives an ImageMediaFile and video/mp4 a
                        // VideoMediaFile; a null or other type is left out.
                        if (media.type?.lowercase()?.contains("image") == true) {
                            cachedMedia.add(ImageMediaFile(media))
                        } else {
                            cachedMedia.add(VideoMediaFile(media))
                        }
                    }

                }
            }
        }

        return cachedMedia
    }

    fun saveMedia(mediaList: List<MediaSource>) = runBlocking {
        if (cacheDir != null && !cacheDir.exists()) cacheDir.mkdirs()

        if (mediaList.isNotEmpty()) {
            var outputStream: FileOutputStream
            for (media in mediaList) {
                var inputStream: InputStream? = null
                val newFile = File(cacheDir?.absolutePath + "/" + media.file?.name)
                // Files are matched by name only, so a source whose name is already cached is not
                // copied again.
                if (!newFile.exists()) {
                    try {
                        newFile.createNewFile()
                        inputStream = media.file?.uri?.let { activity.contentResolver.openInputStream(it) }
                        outputStream = FileOutputStream(newFile)

                        // Copies in 1 KB chunks until read returns no more bytes.
                        val buffer = ByteArray(1024)
                        var bytesRead: Int
                        // If no input stream could be opened, the newly created file stays empty.
                        // Both streams are closed when the copy ends, also when it fails.
                        outputStream.use { inputStream?.use { input ->
                            while (input.read(buffer).also { bytesRead = it } > 0) {
                                outputStream.write(buffer, 0, bytesRead)
                            }
                        } }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A partial copy is removed, so the next save copies the file again.
                        newFile.delete()
                    }
                }
            }
        }
    }
}
