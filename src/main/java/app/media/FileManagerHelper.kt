/*
 * Deletes, temporarily stages and saves status media through the content resolver, each on the IO
 * dispatcher and wrapped in Result. Both save paths insert a MediaStore row first, then copy the
 * source bytes into it in 1024-byte chunks, and delete the row when the copy throws. saveTempMedia
 * also appends each staged uri to the "URIS" string set in the "APP" preferences.
 */
package app.media

import android.app.Activity
import android.content.ContentValues
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import app.files.MediaFile
import app.files.isSaved
import app.files.mimeType
import app.status.WhatsAppStatusLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import quadelin.com.savewhatsappstatus.R
import java.io.File
import java.io.IOException
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileManagerHelper {


    /**
     * Always returns Success(true): each file's failure is caught and printed inside runCatching,
     * so one failing deletion does not stop the rest, and null or empty input deletes nothing.
     */
    suspend fun dropMedia(files: List<MediaFile>?, activity: Activity?): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!files.isNullOrEmpty())
            for (file in files) {
                runCatching {
                    if(file.isSaved) {
                        // A null activity skips the delete silently; the java.io.File branch
                        // requires a file-scheme uri, and any other scheme throws into
                        // runCatching.
                        if (SDK_INT >= Build.VERSION_CODES.R && file.uri.toString().startsWith("content://")) {
                            activity?.contentResolver?.let { DocumentsContract.deleteDocument(it, file.uri) }
                        } else {
                            File(URI.create(file.uri.toString())).delete()
                        }

                        if (SDK_INT >= Build.VERSION_CODES.R) {
                            // The cache is matched by file name only, so with duplicate names the
                            // first match is deleted, and it is removed from cachedItems only when
                            // its file is non-null.
                            WhatsAppStatusLoader.cachedItems
                                .find { it.file?.name == file.name }
                                ?.let { status ->
                                    status.file?.let { cachedFile ->
                                        activity?.contentResolver?.let { DocumentsContract.deleteDocument(it, cachedFile.uri) }
                                        WhatsAppStatusLoader.cachedItems.remove(status)
                                    }
                                }
                        }
                    }
                }.onFailure { e->
                    e.printStackTrace()
                }

            }

        Result.Success(true)
    }

    suspend fun saveTempMedia(
        activity: FragmentActivity?,
        file: MediaFile?
    ): Result<Uri?> = withContext(Dispatchers.IO) {

        if (activity != null && file != null) {
            // For a folder name Status this yields Download/Status_TMP.
            val path = "%s/%s".format(Environment.DIRECTORY_DOWNLOADS, activity.getString(R.string.media_folder_name) + "_TMP")

            val values = ContentValues()
            // A file named a.jpg is staged as estado_a.jpg.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "%s_%s".format("estado",file.name))
            values.put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType)

            val uri = insertIntoMediaStore(values, path, activity, file)

            // Success can still carry null when the insert or the copy failed.
            Result.Success(uri)

        } else {
            if (activity != null)
                Result.Error(Exception(activity.getString(R.string.cannot_prepare_file)))
            else
                Result.Error(Exception(""))
        }

    }

    private fun insertIntoMediaStore(values: ContentValues, relativePath: String, activity: FragmentActivity, file: MediaFile): Uri? {
        // From Q the row goes into Downloads under the relative path; earlier, the collection is
        // picked by MIME type, so image types go to Images and anything else, including a null
        // type, goes to Video.
        val uri = if (SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            if(!file.mimeType.isNullOrEmpty() && file.mimeType!!.startsWith("image"))
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        val uriSaved = activity.contentResolver.insert(uri, values)

        if(uriSaved !=null) {
            try {
                val fileStream = activity.contentResolver.openInputStream(file.uri)

                val out = activity.contentResolver.openOutputStream(uriSaved)!!
                val buf = ByteArray(1024)
                var len: Int = 0
                // Both streams are closed when the copy ends, also when it fails.
                out.use { fileStream?.use {
                    // The loop ends when read returns -1 or 0; a null input stream copies nothing
                    // and leaves the empty row in place.
                    while (fileStream.read(buf).also { len = it } > 0) {
                        out.write(buf, 0, len)
                    }
                } }

            } catch (e: IOException) {
                e.printStackTrace()
                // A failed copy leaves no partial entry behind and hands on no uri.
                activity.contentResolver.delete(uriSaved, null, null)
                return null
            }
        } else return null

        // The uri is recorded only after a successful copy.
        val sharedPreferences: SharedPreferences = activity.getSharedPreferences("APP",MODE_PRIVATE)

        // A fresh set is filled rather than editing the one getStringSet returns, since that
        // instance must not be modified; a uri already stored is not duplicated.
        val uris = kotlin.collections.LinkedHashSet<String>()

        sharedPreferences.getStringSet("URIS",null)?.let { uris.addAll(it) }

        uris.add(uriSaved.toString())

        val editor = sharedPreferences.edit()
        editor.putStringSet("URIS", uris)
        // apply writes asynchronously, so a crash right after may lose this entry.
        editor.apply()


        return uriSaved
    }


    suspend fun saveMedia(
        activity: FragmentActivity?,
        files: List<MediaFile>?
    ): Result<Boolean> = withContext(Dispatchers.IO) {

        // A null activity or empty list skips all work and still returns Success(true).
        if (activity != null && !files.isNullOrEmpty()) {

            for (file in files) {

                val path = if (file.mimeType != null && file.mimeType!!.startsWith("image")) "%s/%s".format(
                    Environment.DIRECTORY_PICTURES, activity.getString(R.string.media_folder_name))
                else "%s/%s".format(Environment.DIRECTORY_MOVIES, activity.getString(R.string.media_folder_name))



                val values = ContentValues()
                // The pattern gives day, month, two-digit year, 12-hour hour, minutes and seconds,
                // so 15:04:05 and 03:04:05 on the same day both produce 030405 and differ only by
                // name collision.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "%s_%s_%s".format("estado", SimpleDateFormat("ddMMyyhhmmss", Locale("es", "uy")).format(
                    Date()), file.name))
                values.put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType)

                // Before Q no relative path is set, so the row lands in the collection's default
                // location.
                if (SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                }
                // Unlike the staging path, the collection here is chosen by MIME type on every
                // version.
                val uri = if (file.mimeType != null && file.mimeType!!.startsWith("image"))
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

                val uriSaved = activity.contentResolver.insert(uri, values)

                // When insert returns null the file is skipped with no error reported.
                if(uriSaved !=null) {
                    try {
                        val fileStream = activity.contentResolver.openInputStream(file.uri)

                        val out = activity.contentResolver.openOutputStream(uriSaved)!!
                        val buf = ByteArray(1024)
                        var len: Int = 0
                        out.use { fileStream?.use {
                            while (fileStream.read(buf).also { len = it } > 0) {
                                out.write(buf, 0, len)
                            }
                        } }

                    } catch (e: Throwable) {
                        // Any Throwable ends the whole loop: files saved before it stay, and later
                        // files are not attempted.
                        e.printStackTrace()
                        // A failed copy removes its partial entry and is reported as an error.
                        activity.contentResolver.delete(uriSaved, null, null)
                        return@withContext Result.Error(Exception(e))
                    }
                }
            }
        }

        Result.Success(true)
    }


}
