package app.storage

import android.content.Context

/**
 * The storage settings kept in the "APP" shared preferences: whether access to the statuses folder
 * was granted, the folder's URI, the last folder error and whether ads may show.
 */
class StoragePrefs {

    private fun prefs(context: Context) = context.getSharedPreferences("APP", Context.MODE_PRIVATE)

    fun hasStoragePermission(context: Context): Boolean = prefs(context).getBoolean(PERMISSION, false)

    /** Once access was recorded, the legacy loader scans without asking again. */
    fun isPermissionAsked(context: Context): Boolean = hasStoragePermission(context)

    fun resetStoragePermission(context: Context, permission: Boolean, folderUri: String) {
        prefs(context).edit().putBoolean(PERMISSION, permission).putString(FOLDER_URI, folderUri).apply()
    }

    fun getFolderUri(context: Context): String? = prefs(context).getString(FOLDER_URI, null)

    fun saveFolderUri(context: Context, folderUri: String) {
        prefs(context).edit().putString(FOLDER_URI, folderUri).apply()
    }

    fun saveFolderStatus(context: Context, valid: Boolean, error: String) {
        prefs(context).edit().putBoolean(PERMISSION, valid).putString(FOLDER_ERROR, error).apply()
    }

    fun shouldShowAds(context: Context): Boolean = prefs(context).getBoolean(SHOW_ADS, true)

    private companion object {
        const val PERMISSION = "PERMISSION"
        const val FOLDER_URI = "FOLDER_URI"
        const val FOLDER_ERROR = "FOLDER_ERROR"
        const val SHOW_ADS = "SHOW_ADS"
    }
}
