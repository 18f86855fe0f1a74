/*
 * Exercises the status gallery under Robolectric: the looping pager opened at a tapped item, its
 * date bar and its video and image viewers, and the save, share and edit buttons that copy the
 * shown status through MediaStore. Each test opens the gallery through AppFlow over a temporary
 * folder whose statuses directory the assertions expect to hold clip.mp4, old.jpg and new.jpg. The
 * tests then move the pager with fake drags and idle the main looper until the awaited toast or
 * state appears. A copy is checked by registering output streams on the shadow content resolver at
 * the MediaStore URIs its inserts are expected to return, or by installing a provider that refuses
 * every insert.
 */
package quadelin.com.savewhatsappstatus

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.viewpager2.widget.ViewPager2
import app.fragments.LoadingFragment
import app.fragments.MediaViewerFragment
import app.stories.StoriesPagerAdapter
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import quadelin.com.savewhatsappstatus.galleryActivity.GalleryActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * JUnit reads rules from public fields or getters, so the annotation targets the Kotlin
     * property's getter; each test gets a fresh folder that is deleted afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private fun pager(gallery: GalleryActivity) = gallery.findViewById<ViewPager2>(R.id.gallery_viewpager)

    /**
     * The original status file on disk, used to compare saved bytes and shown dates against the
     * source.
     */
    private fun status(name: String) = File(folder.root, AppFlow.STATUSES + "/" + name)

    /** Swipes to the next page as a finger would. */
    private fun swipe(gallery: GalleryActivity) {
        val pager = pager(gallery)
        pager.beginFakeDrag()
        // A negative offset drags the content left, toward the next page, by 0.6 of the pager's
        // width.
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        // Waits for the settling scroll to end so currentItem already names the new page.
        AppFlow.idleUntil { pager.scrollState == ViewPager2.SCROLL_STATE_IDLE }
        // Advances the looper clock a second so main-thread work posted with a delay has run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    /**
     * ViewPager2's fragment adapter resumes only the current page, so the one resumed page with a
     * view that is not the loading page is the viewer on screen; first throws if none is found.
     */
    private fun shownPage(gallery: GalleryActivity): View =
        gallery.supportFragmentManager.fragments.first { it.isResumed && it !is LoadingFragment && it.view != null }.requireView()

    @Test
    fun galleryLoopsFromTheTappedItemAndShowsItsDateAndViewer() {
        val gallery = AppFlow.openGallery(folder.root, 1)
        // Index 0 of the adapter's media is a LoadingFragment, and the statuses follow it,
        // starting with the tapped item.
        val media = AppFlow.pagerAdapter(gallery).media
        assertTrue(media[0] is LoadingFragment)
        assertEquals(listOf("clip.mp4", "old.jpg", "new.jpg"), media.drop(1).map { it.file?.name })
        // The adapter reports Int.MAX_VALUE pages, so swiping never reaches an end; the pager
        // still opens on page 0, the loading page.
        assertEquals(Int.MAX_VALUE, AppFlow.pagerAdapter(gallery).itemCount)
        assertEquals(0, pager(gallery).currentItem)
        val loading = gallery.supportFragmentManager.fragments.filterIsInstance<LoadingFragment>().first { it.view != null }
        assertEquals(gallery.getString(R.string.loaded_stories_message),
            loading.requireView().findViewById<TextView>(R.id.loading_media_message).text.toString())

        swipe(gallery)
        assertEquals(1, pager(gallery).currentItem)
        // The date bar must show the shown file's modification time, formatted with the default
        // locale's date format.
        val modified = Date(status("clip.mp4").lastModified())
        assertEquals(DateFormat.getDateInstance().format(modified), gallery.findViewById<TextView>(R.id.image_creation_date).text)
        val topBar = gallery.findViewById<View>(R.id.gallery_top_bar)
        // A translation of -200 means the top bar is moved 200 pixels up while a video page shows;
        // a tap on a photo later brings it back to 0.
        assertEquals(-200f, topBar.translationY)

        val page = shownPage(gallery)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.video_gallery_frame).visibility)
        val play = page.findViewById<ImageView>(R.id.playIconVideo)
        // Tapping play must start playback and hide the play icon.
        play.performClick()
        val video = page.findViewById<VideoView>(R.id.video)
        assertTrue(video.isPlaying)
        assertEquals(View.GONE, play.visibility)
        // A pause and a new tap on play resume where the video was.
        video.seekTo(3000)
        video.performClick()
        play.performClick()
        assertEquals(3000, video.currentPosition)

        // The second swipe lands on page 2, old.jpg, which uses the image frame instead of the
        // video frame.
        swipe(gallery)
        val image = shownPage(gallery)
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.image_gallery_frame).visibility)
        image.findViewById<SubsamplingScaleImageView>(R.id.photo).performClick()
        // The bar's return is checked only after a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(0f, topBar.translationY)

        // Viewers made one after another each show their own file.
        val adapter = AppFlow.pagerAdapter(gallery)
        val first = adapter.createFragment(1)
        val second = adapter.createFragment(2)
        // commitNow runs the transaction at once, so both fragments have views when the next lines
        // read them; item 1 is clip.mp4 and item 2 is old.jpg.
        gallery.supportFragmentManager.beginTransaction().add(first, "first").add(second, "second").commitNow()
        assertEquals(View.VISIBLE, first.requireView().findViewById<View>(R.id.video_gallery_frame).visibility)
        assertEquals(View.VISIBLE, second.requireView().findViewById<View>(R.id.image_gallery_frame).visibility)

        // Another pager over the same list rotates a copy of it.
        val list = media.drop(1)
        val other = StoriesPagerAdapter(gallery, 2, list)
        // The new adapter fills its media asynchronously, so the test waits for it.
        AppFlow.idleUntil { other.media.isNotEmpty() }
        // Position 2 rotates clip, old, new by two places: new, clip, old.
        assertEquals(listOf("new.jpg", "clip.mp4", "old.jpg"), other.media.drop(1).map { it.file?.name })
        // The caller's list keeps its order, so the rotation works on a copy.
        assertEquals(listOf("clip.mp4", "old.jpg", "new.jpg"), list.map { it.file?.name })
    }

    @Test
    fun buttonsDoNothingWhileNoMediaIsLoaded() {
        // Built without AppFlow's intent, so the gallery has no media to act on.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Work from the buttons may throw on another thread; a replaced default handler records
        // any such throw instead of losing it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            listOf(R.id.gallery_save_btn, R.id.gallery_share_btn, R.id.gallery_edit_btn).forEach {
                gallery.findViewById<View>(it).performClick()
            }
            // The sleep gives background work time to run; the idle then runs whatever it posted
            // back to the main thread.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Restored in finally so later tests keep the normal handler even if a click throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertNull(crash)
        // No share or edit screen may be started when there is nothing to act on.
        assertNull(shadowOf(gallery).nextStartedActivity)
    }

    @Test
    fun saveCopiesTheShownStatusIntoPicturesThroughMediaStore() {
        // From position 0 one swipe shows page 1, new.jpg, whose bytes the save must reproduce.
        val gallery = AppFlow.openGallery(folder.root, 0)
        swipe(gallery)
        val resolver = shadowOf(gallery.contentResolver)
        // The copy waits until the tap has returned: the screen is not held up by it.
        val tapReturned = CountDownLatch(1)
        var copiedAfterTheTap = false
        val saved = object : ByteArrayOutputStream() {
            // write blocks until the latch is released and records true, or returns false after a
            // 5-second timeout; a copy that ran inside performClick would still be waiting, since
            // countDown only runs after the click returns.
            override fun write(b: ByteArray, off: Int, len: Int) {
                copiedAfterTheTap = tapReturned.await(5, TimeUnit.SECONDS)
                super.write(b, off, len)
            }
        }
        // The shadow resolver appends an increasing id to each insert, so the first insert into
        // the images collection is expected at /1.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)
        gallery.findViewById<View>(R.id.gallery_save_btn).performClick()
        tapReturned.countDown()
        AppFlow.idleUntil { ShadowToast.getTextOfLatestToast() == gallery.getString(R.string.file_save_success) }
        assertTrue(copiedAfterTheTap)
        // single() also asserts that the save made exactly one insert.
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/" + gallery.getString(R.string.media_folder_name), insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("estado_"))
        assertArrayEquals(status("new.jpg").readBytes(), saved.toByteArray())
    }

    @Test
    fun shareAndEditHandOnATemporaryCopyThatIsDeletedOnResume() {
        // Position 2 rotates the grid so old.jpg opens first, and the swipe shows it.
        val gallery = AppFlow.openGallery(folder.root, 2)
        swipe(gallery)
        val resolver = shadowOf(gallery.contentResolver)
        val copy = ByteArrayOutputStream()
        // The share's copy is the first insert into Downloads, so it is expected at /1.
        val copyUri = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1")
        resolver.registerOutputStream(copyUri, copy)
        gallery.findViewById<View>(R.id.gallery_share_btn).performClick()
        // The started activity is a chooser; the send intent travels inside it as EXTRA_INTENT.
        val share = shadowOf(gallery).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(copyUri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("image/jpeg", share.type)
        assertArrayEquals(status("old.jpg").readBytes(), copy.toByteArray())
        assertEquals("Download/" + gallery.getString(R.string.media_folder_name) + "_TMP",
            resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        gallery.findViewById<View>(R.id.gallery_edit_btn).performClick()
        val edit = shadowOf(gallery).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The edit's copy is the second insert into Downloads, hence /2.
        val editUri = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/2")
        assertEquals(Intent.ACTION_VIEW, edit.action)
        assertEquals(editUri, edit.data)
        assertEquals(editUri, edit.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))

        val prefs = gallery.getSharedPreferences("APP", Context.MODE_PRIVATE)
        // Both temporary URIs must be recorded under "URIS" in the "APP" preferences so they can
        // be found and deleted later.
        assertEquals(setOf(copyUri.toString(), editUri.toString()), prefs.getStringSet("URIS", null))
        val controller = Robolectric.buildActivity(GalleryActivity::class.java, gallery.intent)
        // setup runs create, start and resume; the fresh gallery must delete every recorded copy
        // and empty the set.
        controller.setup()
        assertTrue(shadowOf(controller.get().contentResolver).deletedUris.containsAll(listOf(copyUri, editUri)))
        assertTrue(prefs.getStringSet("URIS", null)!!.isEmpty())
    }

    /** A media store that refuses every insert. */
    class RefusingMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = throw IllegalStateException("storage full")
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    @Test
    fun aRefusedCopyShowsTheErrorOfEachAction() {
        val gallery = AppFlow.openGallery(folder.root, 0)
        swipe(gallery)
        // Registered under MediaStore's authority, so the app's inserts reach this provider
        // instead of the shadow resolver's default handling.
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        // Buttons are tried one at a time because only the latest toast is checked; each must show
        // its own error message.
        mapOf(R.id.gallery_save_btn to R.string.file_save_error, R.id.gallery_share_btn to R.string.cannot_prepare_file_for_share,
            R.id.gallery_edit_btn to R.string.cannot_prepare_file_for_edit).forEach { (button, message) ->
            gallery.findViewById<View>(button).performClick()
            AppFlow.idleUntil { ShadowToast.getTextOfLatestToast() == gallery.getString(message) }
        }
    }

    @Test
    fun aFailedCopyShowsTheErrorOfEachActionAndLeavesNoEntry() {
        val gallery = AppFlow.openGallery(folder.root, 0)
        swipe(gallery)
        // Every copy fails as it writes, as on a full disk.
        val full = object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        // Save inserts into images, while share and edit insert into Downloads; streams at ids 1
        // to 3 in both collections cover each insert wherever the counter stands.
        listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Downloads.EXTERNAL_CONTENT_URI).forEach { collection ->
            (1..3).forEach { shadowOf(gallery.contentResolver).registerOutputStream(Uri.parse("$collection/$it"), full) }
        }
        mapOf(R.id.gallery_save_btn to R.string.file_save_error, R.id.gallery_share_btn to R.string.cannot_prepare_file_for_share,
            R.id.gallery_edit_btn to R.string.cannot_prepare_file_for_edit).forEach { (button, message) ->
            gallery.findViewById<View>(button).performClick()
            AppFlow.idleUntil { ShadowToast.getTextOfLatestToast() == gallery.getString(message) }
        }
        // Each of the three failed copies must delete the entry its insert made, leaving three
        // deletions.
        assertEquals(3, shadowOf(gallery.contentResolver).deletedUris.size)
    }
}
