/*
 * Finds the statuses through a stored document tree URI. loadMedia scans that tree only while a
 * persisted permission for that exact URI is still held. Otherwise it shows a message whose action
 * launches ACTION_OPEN_DOCUMENT_TREE, opened at the statuses folder. The picker's result is meant
 * for loadMediaFromUri, which stores the URI, marks the folder valid and scans. Scanning runs the
 * status loader on a new thread; if it throws, the error is saved, the folder is marked invalid
 * and the user is sent back to the picker. One shared instance comes from getInstance.
 */
package app.status

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResultLauncher
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import app.dialog.DialogHelper
import app.function.BinaryFunction
import app.media3.MediaSource
import app.storage.StoragePrefs
import quadelin.com.savewhatsappstatus.R

/**
 * Loads the statuses from Android 11 on, where the app reads them through a document tree that
 * the user picks once and whose permission is persisted.
 */
class MediaSaverAndroid11 private constructor() {

    /**
     * Scans the stored folder when its permission is still held; otherwise says why and opens the
     * folder picker, whose result comes back to loadMediaFromUri.
     */
    fun loadMedia(
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
        onMedia: (List<MediaSource>, Boolean) -> Unit,
        onStarted: () -> Unit
    ) {
        // A stored string that is null or empty counts as no folder at all.
        val folder = StoragePrefs().getFolderUri(activity)?.takeIf { it.isNotEmpty() }?.toUri()
        // Checking the persisted grants means that a saved URI whose permission was revoked, or
        // never persisted, leads back to the picker.
        if (folder != null && activity.contentResolver.persistedUriPermissions.any { it.uri == folder }) {
            onStarted()
            scan(activity, folder, onMedia, launcher)
        } else {
            DialogHelper().showMessage(activity, activity.getString(R.string.select_statuses_folder_message)) {
                openPicker(launcher)
            }
        }
    }

    fun loadMediaFromUri(
        activity: Activity,
        uri: Uri,
        onMedia: (List<MediaSource>, Boolean) -> Unit,
        onStarted: () -> Unit,
        launcher: ActivityResultLauncher<Intent>
    ) {
        val prefs = StoragePrefs()
        prefs.saveFolderUri(activity, uri.toString())
        // The folder is marked valid before the scan; the scan's catch block sets it back to
        // invalid if loading throws.
        prefs.saveFolderStatus(activity, true, "")
        onStarted()
        scan(activity, uri, onMedia, launcher)
    }

    private fun scan(
        activity: Activity,
        uri: Uri,
        onMedia: (List<MediaSource>, Boolean) -> Unit,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // onMedia is called from this worker thread, not from the caller's thread, and the failure
        // message is also requested from it.
        Thread {
            try {
                // Adapts the Kotlin lambda to the BinaryFunction interface that loadStatuses
                // takes.
                val callback = object : BinaryFunction<List<MediaSource>, Boolean, Unit> {
                    override fun invoke(p1: List<MediaSource>, p2: Boolean) = onMedia(p1, p2)
                }
                WhatsAppStatusLoader().loadStatuses(activity, callback, DocumentFile.fromTreeUri(activity, uri))
            } catch (e: Exception) {
                // The tree holds no .Statuses folder: the user picks another one.
                StoragePrefs().saveFolderStatus(activity, false, e.message ?: "")
                DialogHelper().showMessage(activity, activity.getString(R.string.media_path_empty_message)) {
                    openPicker(launcher)
                }
            }
        }.start()
    }

    private fun openPicker(launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE, STATUSES))
        launcher.launch(intent)
    }

    companion object {
        private const val EXTERNAL_STORAGE = "com.android.externalstorage.documents"
        private const val STATUSES = "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
        private val instance = MediaSaverAndroid11()

        fun getInstance(): MediaSaverAndroid11 = instance
    }
}
