/*
 * Feeds a ViewPager2 with an endless ring of story pages. Until media arrive, every position shows
 * one shared loading page. After a two-second delay, a background thread either takes the given
 * list (API 30+) or asks FileFinder (older versions). setMedia then rotates the list to begin at
 * startIndex, prepends a "keep sliding" page, and notifies the pager on the UI thread. Once media
 * is set, positions wrap modulo its size.
 */
package app.stories

import android.annotation.SuppressLint
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.fragments.LoadingDisplay
import app.fragments.LoadingFragment
import app.fragments.MediaViewerFragment
import app.gallery.IGalleryActivity
import app.media2.FileFinder
import app.media3.ImageMediaFile
import app.media3.MediaSource
import app.media3.VideoMediaFile
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import quadelin.com.savewhatsappstatus.R
import quadelin.com.savewhatsappstatus.galleryActivity.GalleryActivity

class StoriesPagerAdapter(private val activity: FragmentActivity,
                          private val startIndex: Int,
                          list: List<MediaSource>?)
    : FragmentStateAdapter(activity) {

    /**
     * This is the page returned while media is empty; it is kept as LoadingDisplay so that
     * setMedia can update its text.
     */
    private val loadingFragment: LoadingDisplay

    var media: List<MediaSource> = emptyList()
        private set

    private val galleryActivity: IGalleryActivity

    init {

        loadingFragment = LoadingFragment.newInstance(activity.getString(R.string.loading_stories_message), false)

        // The cast throws unless the host is a GalleryActivity.
        galleryActivity = activity as GalleryActivity

        /**
         * Espera dos segundos antes de cargar los medios.
         */
        Thread {

            Thread.sleep(2000)

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                activity.runOnUiThread {

                    // A null list leaves media empty, so the loading page stays.
                    if (list != null) setMedia(list)

                }

            } else{

                // On older versions the constructor's list is ignored and media come from
                // FileFinder instead.
                loadMedia()

            }
        }.start()

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun loadMedia(){

        try {

            FileFinder.getInstance().loadMedia(activity,
                null,
                {newMedia ->

                    setMedia(newMedia)

                },
                {

                })

        } catch(e: java.lang.Exception){

            /**
             * Se informa sobre la causa del error a Crashlytics
             * */
            e.printStackTrace()

            Firebase.crashlytics.recordException(e)

        }

    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setMedia(list: List<MediaSource>){


        println(startIndex)

        // Rotates a copy of the list so the item at startIndex comes first. startIndex must be in
        // 0..list.size, or subList throws. Example: [a,b,c,d] with startIndex 2 becomes [c,d,a,b].
        val rotated = list
            .subList(startIndex, list.size).toMutableList()

        if (startIndex > 0){

            rotated.addAll(rotated.size, list.subList(0, startIndex))

        }

        // A LoadingFragment can be stored here because it is itself a MediaSource. Example:
        // [a,b,c,d] with startIndex 2 becomes [L,c,d,a,b].
        rotated.add(0, LoadingFragment.newInstance(activity.getString(R.string.keep_sliding), true))


        media = rotated

        activity.runOnUiThread {

            notifyDataSetChanged()

            loadingFragment.showMessage(activity.getString(R.string.loaded_stories_message))

        }
    }

    override fun createFragment(position: Int): Fragment {

        println("Position {position}")

        if (media.isNotEmpty()) {
            // With the five items above, position 7 maps to index 2, which is d.
            val item = media[position % (media.size)]

            when(item){

                is LoadingFragment ->{

                    // The same fragment instance is returned each time this index comes round
                    // again.
                    return item

                }
                is VideoMediaFile -> {

                    return MediaViewerFragment.newInstance(item.file)

                }
                is ImageMediaFile -> {

                    return MediaViewerFragment.newInstance(item.file)

                }

            }
        }

        return loadingFragment as Fragment
    }

    override fun getItemCount(): Int {
        // Int.MAX_VALUE makes the pager look endless, and 1 leaves room only for the loading page.
        return if (media.isNotEmpty())
            Int.MAX_VALUE else 1
    }

    override fun getItemId(position: Int): Long {
        // IDs repeat every media.size positions, so all pages at one list index share an ID.
        return if (media.isNotEmpty()) (position % media.size).toLong() else 0
    }

    /**
     * Retorna la posición central del ViewPager desplazada por el [index] indicado.
     *
     */
    fun centerPosition(index: Int = 0) : Int {
        // Example: Int.MAX_VALUE / 2 is 1073741823, so index 3 gives 1073741826.
        return index + (Int.MAX_VALUE / 2)
    }

}
