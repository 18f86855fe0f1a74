/*
 * Shows a swipeable pager of media passed in as URIs under the "MEDIA" intent extra, and lets the
 * user share, edit or save the item on screen. Each URI is opened as a DocumentFile and wrapped as
 * an ImageMediaFile or VideoMediaFile, then handed to a StoriesPagerAdapter. Every action finds
 * the current item by taking the pager position modulo the media count. The top and bottom bars
 * slide in and out according to the barsHidden flag, which is driven by scroll-state changes and
 * playback callbacks. On each resume, content URIs stored under "URIS" in the "APP" preferences
 * are deleted and the set is cleared.
 */
package quadelin.com.savewhatsappstatus.galleryActivity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.viewpager2.widget.ViewPager2
import app.fragments.LoadingFragment
import app.gallery.IGalleryActivity
import app.media.FileManagerHelper
import app.media.Result
import app.media3.ImageMediaFile
import app.media3.VideoMediaFile
import app.stories.StoriesPagerAdapter
import kotlinx.coroutines.runBlocking
import quadelin.com.savewhatsappstatus.R
import java.io.File
import java.net.URI
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class GalleryActivity : AppCompatActivity(),
    IGalleryActivity,
    View.OnClickListener {

    /**
     * Read from the intent extra keyed by the R.string.position string and passed to the adapter;
     * stays 0 when that extra is absent.
     */
    private var initialPosition = 0

    /**
     * Starts true; hideBars sets it to true and showBars sets it to false. onPlaybackChanged and
     * updateImageInfo check it before animating, so the bars are never animated twice in the same
     * direction.
     */
    private var barsHidden = true
    private lateinit var viewPager: ViewPager2
    private lateinit var bottomBar: LinearLayout
    private lateinit var topBar: LinearLayout
    private lateinit var imageCreationDate: TextView
    private lateinit var imageCreationHour: TextView
    /**
     * Every action maps the pager position into its media list with currentItem modulo media.size;
     * for example, currentItem 7 with 3 items picks index 1.
     */
    private lateinit var circularPagerAdapter: StoriesPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.gallery_activity_layout)

        if (intent.hasExtra(getString(R.string.position))) {
            initialPosition = intent.getIntExtra(getString(R.string.position), 0)
        }

        // Stays null when the "MEDIA" extra is missing, and files then ends up null as well.
        var mediaUris: ArrayList<Uri>? = null

        if (intent.hasExtra("MEDIA")) {
            mediaUris = intent.getParcelableArrayListExtra<Uri>("MEDIA")
        }

        viewPager = findViewById(R.id.gallery_viewpager)
        bottomBar = findViewById(R.id.gallery_bottom_bar)
        topBar = findViewById(R.id.gallery_top_bar)
        imageCreationDate = findViewById(R.id.image_creation_date)
        imageCreationHour = findViewById(R.id.image_creation_hour)

        findViewById<ImageButton>(R.id.gallery_back_btn)?.setOnClickListener {
            onBackButtonClicked(it)
        }

        findViewById<ImageButton>(R.id.gallery_share_btn)?.setOnClickListener(this)
        findViewById<ImageButton>(R.id.gallery_edit_btn)?.setOnClickListener(this)
        findViewById<ImageButton>(R.id.gallery_save_btn)?.setOnClickListener(this)

        // Media files are built only on API 30 (R) and above; on older versions the adapter
        // receives null.
        val files = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mediaUris?.map {

                println(it)

                val mediaFile: DocumentFile?

                if (it.toString().startsWith("file://")) {
                    mediaFile = DocumentFile.fromFile(File(URI.create(it.toString())))
                } else {
                    mediaFile = DocumentFile.fromSingleUri(this, it)
                }

                println("tipo ${mediaFile?.type}")

                // A MIME type containing "image" gives an ImageMediaFile; any other type,
                // including a null type, gives a VideoMediaFile.
                val isImage = mediaFile?.type?.contains("image") == true
                // A null DocumentFile yields null here, which filterNotNull drops; wrappers whose
                // file is null are removed by the next filter.
                mediaFile?.let { if (isImage) ImageMediaFile(it) else VideoMediaFile(it) }
            }?.filterNotNull()?.filter { it.file != null }
        } else {
            null
        }

        circularPagerAdapter = StoriesPagerAdapter(
            this,
            initialPosition,
            files
        )

        viewPager.adapter = circularPagerAdapter
        // Jumps straight to the adapter's centerPosition, with false meaning no scroll animation.
        val startPosition = circularPagerAdapter.centerPosition()
        viewPager.setCurrentItem(startPosition, false)

        // Only scroll-state changes are observed, so the date and bar updates happen on drag start
        // and on settling, not on each page selection.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                updateImageInfo(circularPagerAdapter.media.isNotEmpty(), state)
            }
        })
    }

    private fun onBackButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onPlaybackChanged(isPlaying: Boolean?) {
        // Bars are shown only when they are hidden and playback is not running (false or null).
        // When they are already visible, any callback hides them; when they are hidden and
        // isPlaying is true, nothing happens.
        if (barsHidden && isPlaying != true) {
            showBars()
        } else if (!barsHidden) {
            hideBars()
        }
    }

    private fun updateImageInfo(
        hasMedia: Boolean,
        state: Int
    ) {


        val mediaSource = if (circularPagerAdapter.media.isNotEmpty()) {
            // This modulo runs only when the list is non-empty, so there is no division by zero.
            circularPagerAdapter.media[viewPager.currentItem % circularPagerAdapter.media.size]
        } else {
            null
        }

        // Starting a drag shows the bars; settling to idle, or landing on a LoadingFragment item,
        // hides them.
        if (hasMedia && state == ViewPager2.SCROLL_STATE_DRAGGING && barsHidden) {
            showBars()
        } else if ((state == ViewPager2.SCROLL_STATE_IDLE || mediaSource is LoadingFragment) && !barsHidden) {
            hideBars()
        }

        // The date and hour are cleared when there is no media.
        if (!hasMedia || circularPagerAdapter.media.isEmpty()) {
            imageCreationDate.text = ""
            imageCreationHour.text = ""
            return
        } else {

            // An item with a null file leaves the previously shown date and hour in place.
            mediaSource?.file?.let {
                val date = Date(it.lastModified())
                val formatter = DateFormat.getDateInstance()
                val calendar = GregorianCalendar.getInstance()
                calendar.time = date
                imageCreationDate.text = formatter.format(date)
                // Only the minutes are zero-padded: 9 h 5 min shows as 9:05, and the hour is never
                // padded.
                imageCreationHour.text = String.format("%s:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE))
            }
        }
    }

    private fun saveMedia() {
        // The copy runs on its own thread, so a large file does not hold up the screen.
        Thread { runBlocking {
            // The same modulo mapping as in updateImageInfo picks the item on screen; an item with
            // no file, or no media yet, does nothing.
            if (circularPagerAdapter.media.isEmpty()) return@runBlocking
            val file =
                circularPagerAdapter.media[viewPager.currentItem % circularPagerAdapter.media.size].file
                    ?: return@runBlocking

            // A non-Success result or any exception shows file_save_error. Because this block runs
            // off the main thread, each toast is posted through runOnUiThread.
            try {

                // The helper takes a list, so the single file is wrapped in one.
                val result = FileManagerHelper().saveMedia(this@GalleryActivity, listOf(file))

                when (result) {
                    is Result.Success<*> -> {
                        runOnUiThread {
                            Toast.makeText(this@GalleryActivity, getString(R.string.file_save_success), Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> {
                        runOnUiThread {
                            Toast.makeText(this@GalleryActivity, getString(R.string.file_save_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@GalleryActivity, getString(R.string.file_save_error), Toast.LENGTH_SHORT).show()
                }
            }
        } }.start()
    }

    private fun shareMedia() {
        // Unlike saveMedia, this runs on the calling thread, which is why its toasts are shown
        // directly.
        runBlocking {
            if (circularPagerAdapter.media.isEmpty()) return@runBlocking
            val file =
                circularPagerAdapter.media[viewPager.currentItem % circularPagerAdapter.media.size].file
                    ?: return@runBlocking

            try {

                // The Success data is read as the Uri to send; a null Uri, a failure result or an
                // exception all end in the cannot_prepare_file_for_share toast.
                val result = FileManagerHelper().saveTempMedia(this@GalleryActivity, file)

                when (result) {
                    is Result.Success<*> -> {
                        val contentUri = result.data as Uri?
                        contentUri?.let { uri ->
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.setDataAndType(uri, file.type)
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            // The read grant lets the chosen app open the URI. Assigning flags
                            // replaces any flags set earlier.
                            shareIntent.flags =
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            startActivity(
                                Intent.createChooser(shareIntent, getString(R.string.share_content))
                            )
                        } ?: run {
                            Toast.makeText(this@GalleryActivity, getString(R.string.cannot_prepare_file_for_share), Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> {
                        Toast.makeText(this@GalleryActivity, getString(R.string.cannot_prepare_file_for_share), Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@GalleryActivity, getString(R.string.cannot_prepare_file_for_share), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun editFile() {
        // Follows the same steps as shareMedia, but uses ACTION_VIEW and its own
        // cannot_prepare_file_for_edit message.
        runBlocking {
            if (circularPagerAdapter.media.isEmpty()) return@runBlocking
            val file =
                circularPagerAdapter.media[viewPager.currentItem % circularPagerAdapter.media.size].file
                    ?: return@runBlocking

            try {

                val result = FileManagerHelper().saveTempMedia(this@GalleryActivity, file)

                when (result) {
                    is Result.Success<*> -> {
                        val contentUri = result.data as Uri?
                        contentUri?.let { uri ->
                            val editIntent = Intent(Intent.ACTION_VIEW)
                            // EXTRA_OUTPUT points at the same URI that is passed as the data.
                            editIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            editIntent.setDataAndType(uri, file.type)
                            editIntent.flags =
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            startActivity(
                                Intent.createChooser(editIntent, getString(R.string.share_content))
                            )
                        } ?: run {
                            Toast.makeText(this@GalleryActivity, getString(R.string.cannot_prepare_file_for_edit), Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> {
                        Toast.makeText(this@GalleryActivity, getString(R.string.cannot_prepare_file_for_edit), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@GalleryActivity, getString(R.string.cannot_prepare_file_for_edit), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun hideBars() {
        // Moves the top bar up 200 px and the bottom bar down 200 px together over 200 ms;
        // showBars plays the reverse. Both start from fixed values, so hiding bars that are
        // already hidden would make them jump back to 0 first, which the barsHidden checks avoid.
        val topAnimation = ObjectAnimator.ofFloat(topBar, "translationY", 0F, -200F)
        val bottomAnimation = ObjectAnimator.ofFloat(bottomBar, "translationY", 0F, 200F)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 200
        animatorSet.play(topAnimation).with(bottomAnimation)

        animatorSet.start()
        // The flag changes as soon as the animation starts, not when it ends.
        barsHidden = true
    }

    private fun showBars() {
        val topAnimation = ObjectAnimator.ofFloat(topBar, "translationY", -200F, 0F)
        val bottomAnimation = ObjectAnimator.ofFloat(bottomBar, "translationY", 200F, 0F)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 200
        animatorSet.play(topAnimation).with(bottomAnimation)

        animatorSet.start()
        barsHidden = false
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onClick(view: View?) {
        // Clicks from any other view are ignored; the back button has its own listener.
        when (view?.id) {
            R.id.gallery_share_btn -> {
                shareMedia()
            }

            R.id.gallery_edit_btn -> {
                editFile()
            }

            R.id.gallery_save_btn -> {
                saveMedia()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val sharedPreferences = getSharedPreferences("APP", Context.MODE_PRIVATE)

        // A missing "URIS" set skips the cleanup entirely, and nothing is written back.
        sharedPreferences.getStringSet("URIS", null)?.let {

            it.forEach { uriString ->

                try {
                    // Each delete is wrapped on its own, so one failing URI does not stop the rest
                    // from being deleted.
                    contentResolver.delete(uriString.toUri(), null, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // An empty set is written back so the same URIs are not deleted again on the next
            // resume.
            val edit = sharedPreferences.edit()
            edit.putStringSet("URIS", HashSet())

            edit.apply()
        }
    }
}
