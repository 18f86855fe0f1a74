/*
 * Tests how the main screen finds and loads statuses: through a picked document tree stored with a
 * persisted grant, through a cache of earlier copies, through the legacy path of a file URI and
 * the storage permission, and through its dialogs when a folder has no statuses. It also covers
 * the grid's video marks, selection and multi-share, its pull to reload, the removal of temporary
 * share copies, and FileManagerHelper.dropMedia. Storage trees are served by
 * ExternalStorageDocuments over a temporary folder. Some steps are reached by reflection, through
 * MainActivity's presenter and SwipeRefreshLayout's listener, and tests wait with
 * AppFlow.idleUntil for asynchronous loads.
 */
package quadelin.com.savewhatsappstatus

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.activity.result.ActivityResult
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import app.media.FileManagerHelper
import app.media.MediaAdapter
import app.presenter.MainPresenterContract
import app.storage.StoragePrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quadelin.com.savewhatsappstatus.galleryActivity.GalleryActivity
import quadelin.com.savewhatsappstatus.mainActivity.MainActivity
import stubs.documents.ExternalStorageDocuments
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The application context serves the cache directory, the content resolver and preferences
     * where no activity exists yet.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun presenter(activity: Activity) =
        MainActivity::class.java.getDeclaredField("presenter").apply { isAccessible = true }.get(activity) as MainPresenterContract

    private fun recycler(activity: Activity) = activity.findViewById<RecyclerView>(R.id.main_media_grid)

    private fun holder(activity: Activity, position: Int) =
        recycler(activity).findViewHolderForAdapterPosition(position) as MediaAdapter.MediaViewHolder

    @Test
    fun pickedTreeIsPersistedAndAStoredFolderIsScannedDirectly() {
        val main = AppFlow.startOn(AppFlow.storage(folder.root))
        val picked = ExternalStorageDocuments.treeUri(AppFlow.STATUSES)
        // The picked tree URI must be stored, and its read grant must be persisted so later
        // launches can scan without the picker.
        assertEquals(picked.toString(), StoragePrefs().getFolderUri(main))
        assertTrue(main.contentResolver.persistedUriPermissions.any { it.uri == picked && it.isReadPermission })

        // A stale cached copy is dropped; a fresh one is shown first and merged by name.
        val cache = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!
        // 2 × 86 400 000 ms makes the cached new.jpg two days old.
        File(cache, "new.jpg").setLastModified(System.currentTimeMillis() - 2 * 86_400_000L)
        File(cache, "older.jpg").writeBytes(byteArrayOf(1))

        val again = AppFlow.launch()
        // Four entries result: older.jpg, clip.mp4 and old.jpg from the cache, plus new.jpg from
        // the tree; names present in both sources appear only once.
        AppFlow.idleUntil { AppFlow.gridNames(again).size == 4 }
        // A stored folder is scanned without the picker dialog.
        assertFalse(AppFlow.latestDialog()?.isShowing == true)
        val media = AppFlow.grid(again)!!.mediaList
        assertEquals(setOf("older.jpg", "clip.mp4", "old.jpg"), media.take(3).map { it.file?.name }.toSet())
        // Cached entries come first as file URIs; the stale name is read from the tree as a
        // content URI.
        assertTrue(media.take(3).all { it.file!!.uri.scheme == "file" })
        assertEquals("new.jpg", media[3].file?.name)
        assertEquals("content", media[3].file!!.uri.scheme)
    }

    @Test
    fun aTreeWithoutStatusesSaysSoAndOffersThePickerAgain() {
        ExternalStorageDocuments.register(folder.root)
        // The messaging folder exists but holds no statuses, so a pick of Android/media finds
        // nothing to show.
        File(folder.root, "Android/media/com.whatsapp/WhatsApp").mkdirs()
        val main = AppFlow.launch()
        AppFlow.pickFolder(main, "Android/media")
        AppFlow.idleUntil { shadowOf(AppFlow.latestDialog()).message.toString() == main.getString(R.string.media_path_empty_message) }
        AppFlow.clickDialog()
        // Confirming the message must launch the tree picker again.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aRootScanSkipsAMessagingFolderWithoutStatuses() {
        // A second messaging folder with no statuses sits beside the real one, and the scan must
        // still reach the real statuses.
        File(AppFlow.storage(folder.root), "Android/media/com.whatsapp.w4b").mkdirs()
        val main = AppFlow.startOn(folder.root, "Android/media")
        assertEquals(listOf("new.jpg", "clip.mp4", "old.jpg"), AppFlow.gridNames(main))
    }

    @Test
    fun legacyPathScansTheStoredFolderOnceStorageMayBeRead() {
        val main = AppFlow.launch()
        // A file URI stands for a folder picked on the legacy path.
        StoragePrefs().saveFolderUri(main, AppFlow.storage(folder.root).toURI().toString())
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Even a cancelled result leads to a scan once a folder is stored and the permission is
        // granted.
        presenter(main).onResultAndroid6(ActivityResult(Activity.RESULT_CANCELED, null))
        AppFlow.idleUntil { AppFlow.gridNames(main).size == 3 }
        assertEquals(listOf("new.jpg", "clip.mp4", "old.jpg"), AppFlow.gridNames(main))
    }

    @Test
    fun legacyPathAsksForTheStoragePermissionAndItsResultReloads() {
        val main = AppFlow.launch()
        presenter(main).onResultAndroid6(ActivityResult(Activity.RESULT_CANCELED, null))
        AppFlow.idleUntil { shadowOf(AppFlow.latestDialog()).message.toString() == main.getString(R.string.allow_permission_message) }
        AppFlow.clickDialog()
        val request = shadowOf(main).lastRequestedPermission
        // The request must use code 9997, the same code fed back in the result below.
        assertEquals(9997, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        main.onRequestPermissionsResult(9997, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The reload takes this SDK's path, which offers the folder picker.
        AppFlow.idleUntil { shadowOf(AppFlow.latestDialog()).message.toString() == main.getString(R.string.select_statuses_folder_message) }
    }

    @Test
    fun legacyPathOpensTheSettingsWhoseResultRetries() {
        val main = AppFlow.launch()
        // With a rationale due, the app must send the user to the app's settings instead of asking
        // again.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        presenter(main).onResultAndroid6(ActivityResult(Activity.RESULT_CANCELED, null))
        AppFlow.idleUntil { shadowOf(AppFlow.latestDialog()).message.toString() == main.getString(R.string.permission_config_message) }
        AppFlow.clickDialog()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        StoragePrefs().saveFolderUri(main, AppFlow.storage(folder.root).toURI().toString())
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Coming back from settings retries, and now finds both the folder and the permission.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        AppFlow.idleUntil { AppFlow.gridNames(main).size == 3 }
    }

    @Test
    fun gridMarksVideosSelectsAllSharesTheSelectionAndReloadsOnAPull() {
        val main = AppFlow.startOn(AppFlow.storage(folder.root))
        // Waits for the three items and for the last holder to be laid out, so holder() cannot
        // fail.
        AppFlow.idleUntil { AppFlow.gridNames(main).size == 3 && recycler(main).findViewHolderForAdapterPosition(2) != null }
        // The icon is set after the bind, so the test waits for it; position 1 is clip.mp4, and
        // image items keep it hidden.
        AppFlow.idleUntil { holder(main, 1).videoIcon.visibility == View.VISIBLE }
        assertEquals(View.GONE, holder(main, 0).videoIcon.visibility)

        val share = main.findViewById<Button>(R.id.main_share_btn)
        // Share stays hidden until something is selected.
        assertEquals(View.GONE, share.visibility)
        main.findViewById<CheckBox>(R.id.main_select_all).performClick()
        AppFlow.idleUntil { share.visibility == View.VISIBLE && holder(main, 2).checkBox.isChecked }
        share.performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
            send.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        assertEquals(AppFlow.grid(main)!!.mediaList.map { it.file!!.uri }.toSet(),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())
        // Sharing clears the selection and hides the button again.
        assertEquals(View.GONE, share.visibility)

        holder(main, 0).background.performClick()
        val gallery = shadowOf(main).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, gallery.component?.className)
        // The position extra is keyed by the string resource R.string.position, and "MEDIA"
        // carries all three URIs.
        assertEquals(0, gallery.getIntExtra(main.getString(R.string.position), -1))
        assertEquals(3, gallery.getParcelableArrayListExtra<Uri>("MEDIA")!!.size)

        // A pull reloads: a status that arrived since shows up.
        File(folder.root, AppFlow.STATUSES + "/newest.jpg").writeBytes(byteArrayOf(1))
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.main_swipe_refresh)
        // There is no real pull gesture here, so the private listener is read by reflection and
        // called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppFlow.idleUntil { "newest.jpg" in AppFlow.gridNames(main) }
    }

    /** Lets the grid's worker threads post their binds, and runs them. */
    private fun settle() = repeat(5) {
        // Sleeping gives the worker threads real time to run, and idling then runs the binds they
        // posted to the main looper.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }

    @Test
    fun checksFollowUncheckingSharingAndRebinding() {
        val main = AppFlow.startOn(AppFlow.storage(folder.root))
        // Waits until the last item's background has its click listener, which shows the bind has
        // finished.
        AppFlow.idleUntil { AppFlow.gridNames(main).size == 3 && recycler(main).findViewHolderForAdapterPosition(2)?.itemView?.findViewById<View>(R.id.media_layout_background)?.hasOnClickListeners() == true }
        val grid = AppFlow.grid(main)!!
        holder(main, 1).checkBox.performClick()
        holder(main, 1).checkBox.performClick()
        // Checking and unchecking an item and then rebinding it must show it unchecked.
        grid.notifyItemChanged(1)
        settle()
        assertFalse(holder(main, 1).checkBox.isChecked)

        holder(main, 1).checkBox.performClick()
        holder(main, 2).checkBox.performClick()
        main.findViewById<Button>(R.id.main_share_btn).performClick()
        // Sharing must clear every check.
        AppFlow.idleUntil(5) { !holder(main, 1).checkBox.isChecked && !holder(main, 2).checkBox.isChecked }

        // A holder that has no position yet is attached as it is.
        grid.onViewAttachedToWindow(grid.onCreateViewHolder(recycler(main), 0))
    }

    @Test
    fun temporaryShareCopiesAreDeletedWhenTheGridShows() {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "estado_tmp.jpg") }
        val copy = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        // The copy is recorded under "URIS" in the "APP" preferences, as the gallery records its
        // temporary copies.
        context.getSharedPreferences("APP", Context.MODE_PRIVATE).edit().putStringSet("URIS", setOf(copy.toString())).apply()
        val main = AppFlow.launch()
        AppFlow.idleUntil { context.getSharedPreferences("APP", Context.MODE_PRIVATE).getStringSet("URIS", null)!!.isEmpty() }
        // Exactly the recorded copy is deleted, and nothing else.
        assertEquals(listOf(copy), shadowOf(main.contentResolver).deletedUris)
    }

    @Test
    fun dropMediaDeletesOnlyTheSavedFiles() {
        val saved = folder.newFile("estado_1.jpg")
        val other = folder.newFile("status.jpg")
        ExternalStorageDocuments.register(AppFlow.storage(folder.root))
        val tree = DocumentFile.fromTreeUri(context, ExternalStorageDocuments.treeUri(AppFlow.STATUSES))!!
        // A file named like a saved status placed inside the tree checks deletion through a
        // document URI as well.
        File(folder.root, AppFlow.STATUSES + "/estado_2.jpg").writeBytes(byteArrayOf(1))
        val savedDocument = tree.findFile("estado_2.jpg")!!
        // The activity is only built, not created; dropMedia only needs it as an argument.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // dropMedia suspends, so runBlocking waits for it to finish.
        runBlocking {
            FileManagerHelper().dropMedia(listOf(DocumentFile.fromFile(saved), DocumentFile.fromFile(other), savedDocument, tree.findFile("new.jpg")!!), activity)
        }
        // Only names starting with estado_ are deleted, both plain files and tree documents; the
        // others remain.
        assertFalse(saved.exists())
        assertTrue(other.exists())
        assertFalse(File(folder.root, AppFlow.STATUSES + "/estado_2.jpg").exists())
        assertTrue(File(folder.root, AppFlow.STATUSES + "/new.jpg").exists())
    }
}
