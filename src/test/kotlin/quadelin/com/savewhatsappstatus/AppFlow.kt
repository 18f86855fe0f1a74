package quadelin.com.savewhatsappstatus

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.media.MediaAdapter
import app.stories.StoriesPagerAdapter
import quadelin.com.savewhatsappstatus.galleryActivity.GalleryActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import quadelin.com.savewhatsappstatus.mainActivity.MainActivity
import quadelin.com.savewhatsappstatus.splashActivity.SplashScreenActivity
import stubs.documents.ExternalStorageDocuments
import java.io.File
import java.time.Duration

/** Drives the app as a user does: from the launcher to the home grid, answering the folder picker. */
object AppFlow {
    const val STATUSES = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"

    /** A storage root holding a statuses folder: two images and a video of different ages, and a text file. */
    fun storage(root: File): File {
        val statuses = File(root, STATUSES).apply { mkdirs() }
        listOf("old.jpg" to 3, "clip.mp4" to 2, "new.jpg" to 1, "notes.txt" to 0).forEach { (name, hoursAgo) ->
            File(statuses, name).apply {
                writeBytes("bytes of $name".toByteArray())
                setLastModified(System.currentTimeMillis() - hoursAgo * 3_600_000L)
            }
        }
        return root
    }

    /** Runs the main looper until [done] holds, letting the app's worker threads post to it. */
    fun idleUntil(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun clickDialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
        latestDialog()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the app from SplashScreenActivity and follows it to MainActivity's home screen. */
    fun launch(): MainActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idleUntil { grid(main) != null }
        return main
    }

    /** Confirms the dialog that leads to the folder picker, unless told otherwise, and answers the picker with the tree of [relativePath]. */
    fun pickFolder(activity: Activity, relativePath: String, confirm: Boolean = true) {
        if (confirm) {
            idleUntil { latestDialog()?.isShowing == true }
            clickDialog()
        }
        val picker = shadowOf(activity).nextStartedActivityForResult
        check(picker.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE)
        val data = Intent().setData(ExternalStorageDocuments.treeUri(relativePath))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
    }

    /** Starts the app on [root] served as the primary storage and picks [relativePath]; waits until [shown] holds, by default until the grid fills. */
    fun startOn(root: File, relativePath: String = STATUSES, seconds: Long = 20,
                shown: (MainActivity) -> Boolean = { gridNames(it).isNotEmpty() }): MainActivity {
        ExternalStorageDocuments.register(root)
        val main = launch()
        pickFolder(main, relativePath)
        idleUntil(seconds) { shown(main) }
        return main
    }

    /** Starts the app on the statuses of [root], taps the grid item at [position] and opens the gallery it asks for. */
    fun openGallery(root: File, position: Int): GalleryActivity {
        val main = startOn(storage(root))
        val recycler = main.findViewById<RecyclerView>(R.id.main_media_grid)
        idleUntil { (recycler.findViewHolderForAdapterPosition(position) as MediaAdapter.MediaViewHolder?)?.background?.hasOnClickListeners() == true }
        (recycler.findViewHolderForAdapterPosition(position) as MediaAdapter.MediaViewHolder).background.performClick()
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { pagerAdapter(gallery).media.isNotEmpty() }
        return gallery
    }

    fun pagerAdapter(gallery: GalleryActivity) =
        gallery.findViewById<ViewPager2>(R.id.gallery_viewpager).adapter as StoriesPagerAdapter

    fun grid(activity: Activity): MediaAdapter? =
        activity.findViewById<RecyclerView?>(R.id.main_media_grid)?.adapter as MediaAdapter?

    fun gridNames(activity: Activity): List<String?> = grid(activity)?.mediaList?.map { it.file?.name }.orEmpty()
}
