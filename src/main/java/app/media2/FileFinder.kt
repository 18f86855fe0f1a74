package app.media2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.R
import app.dialog.DialogHelper
import app.media3.MediaSource
import app.files.MediaFile
import app.storage.StoragePrefs
import java.io.File
import java.net.URI

class FileFinder private constructor() {

    /*
    * Resolves the folder to scan (falling back to the parent of DCIM) and looks for the statuses in it.
    * If the scan fails, a message is shown whose callback starts loading the media again.
    */

    private fun searchMedia(
        context: Activity,
        onMediaFound: (List<MediaSource>) -> Unit,
        loadingStartedCallback: () -> Unit
    ) {
        var whatsappFolder: File? = null
        println("Buscando archivos")
        // URI.create or the File(URI) constructor throws on a malformed or non-file URI. In that
        // case the parent of DCIM is used and saved, so later scans start from it.
        try {
            val mediaFolderPath = StoragePrefs().getFolderUri(context)
            whatsappFolder = File(URI.create(mediaFolderPath))
        } catch (ex: Exception) {
            whatsappFolder =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile
            StoragePrefs().saveFolderUri(context, whatsappFolder?.toURI().toString())
        }
        // The folder is marked valid before scanning. The catch below resets it to false if the
        // scan throws.
        if (whatsappFolder != null) {
            StoragePrefs().saveFolderStatus(context, true, "")
        }

        val baseFolder = if (whatsappFolder != null)
            MediaFile.fromFile(whatsappFolder) else null

        try {
            WhatsAppMediaScanner().findAllMedia(onMediaFound, baseFolder)
        } catch (ex: Exception) {
            StoragePrefs().saveFolderStatus(context, false, "")
            val dialog = DialogHelper()
            // The retry reuses the launcher stored by the last loadMedia call and goes through the
            // permission check again on a new thread.
            dialog.showMessage(context, context.getString(R.string.media_path_empty_message)) {
                loadMedia(context, launcher, onMediaFound, loadingStartedCallback)
            }
        }
    }

    private var launcher: ActivityResultLauncher<Intent>? = null

    private fun checkPermissionAndLoad(
        context: Activity, fileFinder: FileFinder,
        loadingStartedCallback: () -> Unit,
        onMediaFound: (List<MediaSource>) -> Unit
    ) {
        val isAskingPermission = StoragePrefs().isPermissionAsked(context)
        // Scanning goes ahead when the permission was asked before, as recorded in StoragePrefs,
        // or when WRITE_EXTERNAL_STORAGE is already granted. Otherwise the user is prompted and
        // nothing is scanned on this call.
        if (!isAskingPermission && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val tag = "Permiso de escritura "
            val permissionText =
                tag + ContextCompat.checkSelfPermission(
                    context.applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            println(permissionText)
            val writePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                // Se verifica si el sistema general el mensaje para solicitar
                // permisos
                val showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                // Si se genero el mensaje, se podra mostrar un mensaje
                if (showRationale) {
                    fileFinder.showPermissionSettingsDialog(context)
                } else {
                    // De lo contrario, se debera solicitar directamente los
                    // permisos
                    val dialog = DialogHelper()
                    dialog.showConfirmation(
                        context,
                        context.getString(R.string.allow_permission_message)
                    ) {
                        // The outcome arrives in the activity's onRequestPermissionsResult under
                        // request code 9997, not in this class.
                        fileFinder.requestPermission(context)
                    }
                    Thread.yield()
                }
            }
        } else {
            // Runs on the worker thread started by loadMedia, before the scan begins.
            loadingStartedCallback()
            fileFinder.searchMedia(context, onMediaFound, loadingStartedCallback)
        }
    }

    private fun requestPermission(context: Activity) {
        context.requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            9997
        )
    }

    /*
    *
    * This method shows a dialog which explains why the app requires the user to grant the storage permission;
    * its callback opens the app's settings screen through the launcher.
    *
    * @param context
    *
    * */

    private fun showPermissionSettingsDialog(context: Activity) {
        val dialog = DialogHelper()
        dialog.showMessage(context, context.getString(R.string.permission_config_message)) {
            // With no launcher stored, dismissing the dialog does nothing.
            launcher?.let {
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", context.packageName, null)
                }
                it.launch(intent)
            }
        }
    }

    /**
     * loads the media statuses
     * @param context is a reference to the running activity
     * @param loadingStartedCallback is invoked when loading starts
     * @param launcher is a ActivityResultLauncher to handle activityResult of the called operations
     */

    fun loadMedia(
        context: Activity,
        launcher: ActivityResultLauncher<Intent>?,
        onMediaFound: (List<MediaSource>) -> Unit,
        loadingStartedCallback: () -> Unit
    ) {
        // The launcher is kept on the shared instance and replaced on every call. The settings
        // dialog and the retry callback read it later.
        this.launcher = launcher
        val fileFinder = this
        // The check and the scan run off the calling thread, so loadingStartedCallback and
        // onMediaFound are invoked from this background thread.
        Thread {
            checkPermissionAndLoad(context, fileFinder, loadingStartedCallback, onMediaFound)
        }.start()
    }

    companion object {
        private var instance: FileFinder? = null
        /*
        *
        * @return the shared instance of the FileFinder class
        */
        fun getInstance(): FileFinder {
            // Created on first use and reused for every later call.
            if (instance == null) {
                instance = FileFinder()
            }
            return instance!!
        }
    }

}
