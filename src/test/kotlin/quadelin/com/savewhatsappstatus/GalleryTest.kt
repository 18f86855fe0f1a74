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
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun pager(gallery: GalleryActivity) = gallery.findViewById<ViewPager2>(R.id.gallery_viewpager)

    private fun status(name: String) = File(folder.root, AppFlow.STATUSES + "/" + name)

    /** Swipes to the next page as a finger would. */
    private fun swipe(gallery: GalleryActivity) {
        val pager = pager(gallery)
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.6f)
        pager.endFakeDrag()
        AppFlow.idleUntil { pager.scrollState == ViewPager2.SCROLL_STATE_IDLE }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    private fun shownPage(gallery: GalleryActivity): View =
        gallery.supportFragmentManager.fragments.first { it.isResumed && it !is LoadingFragment && it.view != null }.requireView()

    @Test
    fun galleryLoopsFromTheTappedItemAndShowsItsDateAndViewer() {
        val gallery = AppFlow.openGallery(folder.root, 1)
        val media = AppFlow.pagerAdapter(gallery).media
        assertTrue(media[0] is LoadingFragment)
        assertEquals(listOf("clip.mp4", "old.jpg", "new.jpg"), media.drop(1).map { it.file?.name })
        assertEquals(Int.MAX_VALUE, AppFlow.pagerAdapter(gallery).itemCount)
        assertEquals(0, pager(gallery).currentItem)
        val loading = gallery.supportFragmentManager.fragments.filterIsInstance<LoadingFragment>().first { it.view != null }
        assertEquals(gallery.getString(R.string.loaded_stories_message),
            loading.requireView().findViewById<TextView>(R.id.loading_media_message).text.toString())

        swipe(gallery)
        assertEquals(1, pager(gallery).currentItem)
        val modified = Date(status("clip.mp4").lastModified())
        assertEquals(DateFormat.getDateInstance().format(modified), gallery.findViewById<TextView>(R.id.image_creation_date).text)
        val topBar = gallery.findViewById<View>(R.id.gallery_top_bar)
        assertEquals(-200f, topBar.translationY)

        val page = shownPage(gallery)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.video_gallery_frame).visibility)
        val play = page.findViewById<ImageView>(R.id.playIconVideo)
        play.performClick()
        assertTrue(page.findViewById<VideoView>(R.id.video).isPlaying)
        assertEquals(View.GONE, play.visibility)

        swipe(gallery)
        val image = shownPage(gallery)
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.image_gallery_frame).visibility)
        image.findViewById<SubsamplingScaleImageView>(R.id.photo).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(0f, topBar.translationY)
    }

    @Test
    fun saveCopiesTheShownStatusIntoPicturesThroughMediaStore() {
        val gallery = AppFlow.openGallery(folder.root, 0)
        swipe(gallery)
        val resolver = shadowOf(gallery.contentResolver)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)
        gallery.findViewById<View>(R.id.gallery_save_btn).performClick()
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/" + gallery.getString(R.string.media_folder_name), insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("estado_"))
        assertArrayEquals(status("new.jpg").readBytes(), saved.toByteArray())
        assertEquals(gallery.getString(R.string.file_save_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareAndEditHandOnATemporaryCopyThatIsDeletedOnResume() {
        val gallery = AppFlow.openGallery(folder.root, 2)
        swipe(gallery)
        val resolver = shadowOf(gallery.contentResolver)
        val copy = ByteArrayOutputStream()
        val copyUri = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1")
        resolver.registerOutputStream(copyUri, copy)
        gallery.findViewById<View>(R.id.gallery_share_btn).performClick()
        val share = shadowOf(gallery).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(copyUri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("image/jpeg", share.type)
        assertArrayEquals(status("old.jpg").readBytes(), copy.toByteArray())
        assertEquals("Download/" + gallery.getString(R.string.media_folder_name) + "_TMP",
            resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        gallery.findViewById<View>(R.id.gallery_edit_btn).performClick()
        val edit = shadowOf(gallery).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val editUri = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/2")
        assertEquals(Intent.ACTION_VIEW, edit.action)
        assertEquals(editUri, edit.data)
        assertEquals(editUri, edit.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))

        val prefs = gallery.getSharedPreferences("APP", Context.MODE_PRIVATE)
        assertEquals(setOf(copyUri.toString(), editUri.toString()), prefs.getStringSet("URIS", null))
        val controller = Robolectric.buildActivity(GalleryActivity::class.java, gallery.intent)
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
        Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)
        mapOf(R.id.gallery_save_btn to R.string.file_save_error, R.id.gallery_share_btn to R.string.cannot_prepare_file_for_share,
            R.id.gallery_edit_btn to R.string.cannot_prepare_file_for_edit).forEach { (button, message) ->
            gallery.findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(gallery.getString(message), ShadowToast.getTextOfLatestToast())
        }
    }
}
