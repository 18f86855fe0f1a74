/*
 * Carries out the main screen's actions for an activity: it swaps fragments into one container,
 * starts share and store intents, and drives media loading. On Android R and later, loading goes
 * through MediaSaverAndroid11; below R, it goes through FileFinder. Found media is handed to the
 * MainFragment built by showMediaGrid. The volatile mediaLoaded flag is shared between load
 * callbacks and a background polling thread that shows hint toasts. Picker and permission results
 * come back in through onMediaTreePicked, retryMediaAccess and onRequestPermissionsResult, and
 * these start another load.
 */
package app.mainscreen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.firebase.ktx.Firebase
import app.crashlytics.getCrashlytics
import app.dialog.DialogHelper
import app.main.fragment.DirectMessageFragment
import app.main.fragment.MainFragment
import app.main.fragment.PrivacyPolicyFragment
import app.media2.FileFinder
import app.media3.ImageMediaFile
import app.media3.MediaSource
import app.media3.VideoMediaFile
import app.presenter.MainPresenter
import random.RandomBase
import app.status.MediaSaverAndroid11
import app.storage.StoragePrefs
import app.media.MediaItem
import app.text.toShareText
import quadelin.com.savewhatsappstatus.R
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.URI
import java.util.Timer
import kotlin.concurrent.timerTask

class MainViewController(
    private val activity: AppCompatActivity,
    private val presenter: MainPresenter,
    private val resultLauncherAndroid11: ActivityResultLauncher<Intent>,
    private val resultLauncherAndroid6: ActivityResultLauncher<Intent>
) : MainView {

    /**
     * Last fragment committed by this controller; the show methods compare against it so they skip
     * replacing a fragment with one of the same type.
     */
    private var currentFragment: Fragment? = null
    /**
     * Receives loaded media; it is only assigned in showMediaGrid, so media delivered before the
     * grid exists is dropped by the safe calls.
     */
    private var mediaFragment: MainFragment? = null
    /**
     * Written by load callbacks and read by the polling thread, so it is volatile to make the
     * change visible across threads.
     */
    @Volatile
    private var mediaLoaded = false

    private fun loadingMessage(): String {
        val messages = arrayOf(
            activity.getString(R.string.loading_media_message_1),
            activity.getString(R.string.loading_media_message_2),
            activity.getString(R.string.loading_media_message_3),
            activity.getString(R.string.loading_media_message_4),
            activity.getString(R.string.loading_media_message_5),
            activity.getString(R.string.loading_media_message_6)
        )
        // If the random index throws, the fourth message is used instead of failing the toast.
        return try {
            messages[RandomBase.Default.nextInt(0, messages.size)]
        } catch (e: Exception) {
            messages[3]
        }
    }

    /**
     * Only a non-append delivery marks loading finished, so appended batches don't stop the poll
     * loop early; below R the append flag is ignored.
     */
    private fun showMedia(media: List<MediaSource>, append: Boolean) {
        if (!append) mediaLoaded = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mediaFragment?.showMediaFromApi(media, append)
        } else {
            mediaFragment?.showMediaFromLegacy(media)
        }
    }

    /**
     * Each call with storage permission starts another polling thread.
     */
    private fun startWatchingStatuses() {
        val prefs = StoragePrefs()
        if (prefs.hasStoragePermission(activity)) {
            Thread { pollLoop() }.start()
        }
    }

    // Shows a loading hint every 15 seconds until the media has been loaded
    private fun pollLoop() {
        // The sleep comes before each check. For example, if loading ends at 20 s, the loop shows
        // a hint at 15 s, wakes at 30 s, sees the flag set and shows the ready toast; a load that
        // finishes before 15 s still waits until then.
        while (!mediaLoaded) {
            Thread.sleep(15_000L)
            if (!mediaLoaded) {
                // Toasts must be shown from the UI thread, so both toasts are posted there from
                // this worker thread.
                activity.runOnUiThread { showLoadingToast() }
            }
        }
        activity.runOnUiThread { showReadyToast() }
    }

    private fun showLoadingToast() {
        Toast.makeText(activity, loadingMessage(), Toast.LENGTH_SHORT).show()
    }

    private fun showReadyToast() {
        Toast.makeText(activity, activity.getString(R.string.ready), Toast.LENGTH_SHORT).show()
    }

    private fun launchCleanup() {
        Thread { deleteSavedUris() }.start()
    }

    /**
     * Deletes every URI stored under "URIS" in the "APP" preferences. A failed delete is logged
     * and skipped, then the set is replaced by an empty one. When the key is absent, nothing is
     * written.
     */
    private fun deleteSavedUris() {
        val prefs = activity.getSharedPreferences("APP", Context.MODE_PRIVATE)
        val uriSet = prefs.getStringSet("URIS", null)
        if (uriSet != null) {
            for (uriStr in uriSet) {
                try {
                    activity.contentResolver.delete(Uri.parse(uriStr), null, null)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            val editor = prefs.edit()
            editor.putStringSet("URIS", HashSet())
            editor.apply()
        }
    }

    override fun openDeveloperPage() {
        try {
            val url = activity.getString(R.string.developer_playstore_url)
            val storeIntent = Intent(Intent.ACTION_VIEW)
            storeIntent.data = Uri.parse(url)
            // Any exception while building or starting the chooser is caught and shown as a toast
            // instead of crashing.
            storeIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            activity.startActivity(Intent.createChooser(storeIntent, activity.getString(R.string.share_content)))
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.error_no_apps_for_open_urls_message), Toast.LENGTH_SHORT).show()
            Log.e(MainViewController::class.java.name, "Error: $e")
        }
    }

    override fun showDirectMessage() {
        Log.i("DirectMessage", "Opening activity")
        // Already showing direct messages, so nothing is replaced or recommitted.
        if (currentFragment is DirectMessageFragment) return
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        val fragment = DirectMessageFragment()
        transaction.setCustomAnimations(R.anim.fade_in_fragment_transaction, R.anim.fade_out_fragment_transaction)
        transaction.replace(R.id.main_animation_frame_layout, fragment)
        try {
            transaction.commit()
            currentFragment = fragment
        } catch (e: Exception) {
            Firebase.getCrashlytics().recordException(e)
            val timer = Timer("schedule", true)
            timer.schedule(timerTask { showDirectMessage() }, 2000L)
        }
    }

    override fun showPrivacyPolicy() {
        if (currentFragment is PrivacyPolicyFragment) return
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        val url = activity.getString(R.string.privacy_policy_url)
        val fragment = PrivacyPolicyFragment.newInstance(url)
        transaction.setCustomAnimations(R.anim.fade_in_fragment_transaction, R.anim.fade_out_fragment_transaction)
        transaction.replace(R.id.main_animation_frame_layout, fragment)
        transaction.commit()
        currentFragment = fragment
    }

    override fun showTutorial() {
        DialogHelper().showMediaPager(activity, listOf(
            MediaItem(R.drawable.tutorial_main_activity_1, activity.getString(R.string.open_whatsapp_tutorial_message)),
            MediaItem(R.drawable.tutorial_main_activity_2, activity.getString(R.string.see_your_friends_status_tutorial_message)),
            MediaItem(R.drawable.tutorial_main_activity_3, activity.getString(R.string.scroll_down_for_reload_tutorial_message))
        ))
    }

    override fun shareApp() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject_message))
            val text = activity.getString(R.string.share_description_message) + activity.getString(R.string.share_app_url)
            shareIntent.putExtra(Intent.EXTRA_TEXT, text.toShareText())
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_app_title)))
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.error_no_apps_for_share_text_message), Toast.LENGTH_SHORT).show()
            Log.e(MainViewController::class.java.name, "Error: $e")
        }
    }

    override fun resetConfiguration() {
        val dialog = DialogHelper()
        val message = activity.getString(R.string.reset_configuration_message)
        // The block runs only if the user accepts the choice dialog.
        dialog.showChoice(activity, message) {
            val prefs = StoragePrefs()
            prefs.resetStoragePermission(activity, false, "")
            // Clearing this defeats showMediaGrid's same-type guard, so a new MainFragment is
            // built even when the grid is already showing.
            currentFragment = null
            showMediaGrid()
        }
    }

    override fun loadMedia() {
        // Resetting the flag lets any poll loop started by this load keep showing hints until new
        // media arrives.
        mediaLoaded = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                MediaSaverAndroid11.getInstance().loadMedia(
                    activity,
                    resultLauncherAndroid11,
                    { files, append -> showMedia(files, append) },
                    { startWatchingStatuses() }
                )
            } else {
                FileFinder.getInstance().loadMedia(
                    activity,
                    resultLauncherAndroid6,
                    { files ->
                        mediaLoaded = true
                        mediaFragment?.showMediaFromLegacy(files)
                    },
                    { startWatchingStatuses() }
                )
            }
        } catch (e: Exception) {
            // Any exception from starting either loader is recorded and swallowed, so the screen
            // stays up with no media.
            Firebase.getCrashlytics().recordException(e)
            e.printStackTrace()
        }
    }

    override fun retryMediaAccess(activityResult: ActivityResult?) {
        // The legacy finder runs again only when the result is missing or its code is not
        // RESULT_OK.
        if (activityResult != null && activityResult.resultCode == Activity.RESULT_OK) {
            return
        }
        FileFinder.getInstance().loadMedia(
            activity, resultLauncherAndroid6,
            { files -> showMedia(files, false) },
            { startWatchingStatuses() }
        )
    }

    override fun onMediaTreePicked(result: ActivityResult?) {
        val resolver = activity.contentResolver
        // A null result, intent or URI ends the method without taking permission or loading.
        if (result != null) {
            val data = result.data
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    // Persists the read and write grants on the picked tree so they survive app restarts.
                    resolver.takePersistableUriPermission(uri, flags)
                    MediaSaverAndroid11.getInstance().loadMediaFromUri(
                        activity, uri,
                        { files, append -> showMedia(files, append) },
                        { startWatchingStatuses() },
                        resultLauncherAndroid11
                    )
                }
            }
        }
    }

    override fun showAppInfo() {
        val dialog = DialogHelper()
        val message = activity.getString(R.string.app_info_dialog_message)
        dialog.showConfirmation(activity, message, null)
    }

    override fun reloadMedia() {
        loadMedia()
    }

    override fun shareMedia(media: Map<String, MediaSource>?) {
        val uris: ArrayList<Uri>
        if (media != null) {
            // Entries with no file are dropped before URIs are built, so the list can be shorter
            // than the map.
            val filtered = media.filterValues { it.file != null }
            uris = ArrayList(filtered.size)
            for (entry in filtered.entries) {
                val source = entry.value
                val uri = when (source) {
                    is VideoMediaFile, is ImageMediaFile -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            !source.file?.uri.toString().startsWith("file://")
                        ) {
                            source.file?.uri!!
                        } else {
                            // The authority is the package name plus ".provider", so it has to
                            // match the provider declared with that authority.
                            FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.provider",
                                File(URI.create(source.file?.uri.toString()))
                            )
                        }
                    }
                    else -> throw Exception("Tipo no implementado")
                }
                uris.add(uri)
            }
        } else {
            uris = ArrayList(emptyList())
        }

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            type = when {
                media.orEmpty().values.all { it is ImageMediaFile } -> "image/*"
                media.orEmpty().values.all { it is VideoMediaFile } -> "video/*"
                else -> "*/*"
            }
            // The read grant travels with the intent, so only the chosen target can open the
            // files, and only for this share.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_content)))
    }

    override fun showToolbar() {
        activity.findViewById<View>(R.id.main_toolbar_view).visibility = View.VISIBLE
    }

    override fun showMediaGrid() {
        // If the grid is already current, this returns before launchCleanup, so stored URIs are
        // not deleted on this call.
        if (currentFragment is MainFragment) return
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        // The controller passes itself to the fragment, so the fragment can call back into this
        // view.
        mediaFragment = MainFragment.newInstance(this)
        transaction.setCustomAnimations(R.anim.fade_in_fragment_transaction, R.anim.fade_out_fragment_transaction)
        transaction.replace(R.id.main_animation_frame_layout, mediaFragment!!)
        try {
            transaction.commit()
            currentFragment = mediaFragment
        } catch (e: Exception) {
            // On a failed commit the method runs again after 2 s; cleanup below still runs for
            // this failed attempt and again on the retry.
            val timer = Timer("schedule", true)
            timer.schedule(timerTask { showMediaGrid() }, 2000)
        }
        // Deletion runs on its own thread, so it can overlap with the fragment transaction and
        // with media loading.
        launchCleanup()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Loading restarts for request code 9997 whenever WRITE_EXTERNAL_STORAGE was among the
        // requested permissions, without looking at grantResults.
        if (requestCode == 9997 && permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadMedia()
        }
    }
}
