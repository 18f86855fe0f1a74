package app.fragments

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import app.gallery.IGalleryActivity
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import quadelin.com.savewhatsappstatus.R
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.net.URI

/**
 * Un Fragment que permite visualizar un recurso multimedia
 * previamente especificado.
 *
 * */

class MediaViewerFragment: Fragment() {

    private var videoView: VideoView? = null
    private var playButton: ImageView? = null

    private var wasPlaying: Boolean = false

    /**
     * Read from this fragment's arguments when the view is built, so a fragment that the system
     * recreates shows its own file too. A failure here is caught and logged by onViewCreated.
     */
    private val mediaFile: DocumentFile by lazy {
        val uri = requireArguments().getParcelable<Uri>("MEDIA")!!
        if (uri.scheme == "file") DocumentFile.fromFile(File(URI.create(uri.toString())))
        else DocumentFile.fromSingleUri(requireContext(), uri)!!
    }

    /**
     * Referencia a la actividad de Galería que contiene este Fragment.
     */
    private val galleryActivity: IGalleryActivity
        get() = requireActivity() as IGalleryActivity

    companion object{

        fun newInstance(file: DocumentFile): MediaViewerFragment {

            val fragment = MediaViewerFragment()

            /**
             * Permite acceder al medio recibido a mostrar.
             *
             */
            fragment.arguments = Bundle().apply { putParcelable("MEDIA", file.uri) }

            return fragment

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.gallery_fragment_layout, container, false)

    }

    override fun onPause() {

        super.onPause()

        // Pausing on leave shows the play button again, so the user can resume.
        if (videoView?.isPlaying == true && videoView?.canPause() == true){

            videoView?.pause()

            playButton?.visibility = View.VISIBLE

        }

    }

    override fun onStart() {

        super.onStart()

        /**
         * Si el video ya se había reproducido y ahora no está en reproducción,
         * se muestra de nuevo el botón de play.
         * */
        if (wasPlaying && videoView?.isPlaying == false){

            playButton?.visibility= View.VISIBLE

        }

        try {

            /**
             * Colocamos por defecto el tiempo de reproducción en 1 segundo para
             * mostrar un frame al momento del Fragment estar a la vista.
             * */
            videoView?.seekTo(1000)

        } catch (e: Exception){
            /**
             * Sigilosamente ignoramos esta excepción, pues no tiene mayor efecto.
             * */
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val videoFrame: View = view.findViewById(R.id.video_gallery_frame)

        val imageFrame: View = view.findViewById(R.id.image_gallery_frame)


        try {

            // If the type contains neither "image" nor "video", both frames keep their layout state.
            if (mediaFile.type?.contains("image") == true){

                videoFrame.visibility = View.GONE

                imageFrame.visibility = View.VISIBLE

                val imageView: SubsamplingScaleImageView = view.findViewById(R.id.photo)

                imageView.setImage(ImageSource.uri(mediaFile.uri))

                imageView.setOnClickListener {

                    // Tapping an image reports false to the activity.
                    galleryActivity.onPlaybackChanged(false)

                }

            }

            if (mediaFile.type?.contains("video") == true){

                videoFrame.visibility = View.VISIBLE

                imageFrame.visibility = View.GONE

                videoView = view.findViewById(R.id.video)

                videoView?.setVideoURI(mediaFile.uri)

                videoView?.setOnPreparedListener { mp ->

                    mp.isLooping = true

                }

                try {

                    /**
                     * Colocamos por defecto el tiempo de reproducción en 1 segundo para
                     * mostrar un frame al momento del Fragment estar a la vista.
                     * */
                    videoView?.seekTo(1000)

                } catch (e: java.lang.Exception){
                    e.printStackTrace()
                }

                playButton = view.findViewById(R.id.playIconVideo)

                // Tapping the button or the video does the same thing.
                playButton?.setOnClickListener { togglePlayback(playButton, videoView) }

                videoView?.setOnClickListener { togglePlayback(playButton, videoView) }



            }

        } catch (e: Exception){

            Log.e(MediaViewerFragment::class.java.name, "Error al intentar mostrar recurso", e)

        }


    }

    /**
     * Un toggle para el botón de play del video.
     * */
    private fun togglePlayback(playIcon: ImageView?, video: VideoView?) : Boolean{

        if (video != null){

            if(!video.isPlaying){

                try {

                    // The first start begins from zero; later ones resume where the video paused.
                    if (!wasPlaying) video.seekTo(0)

                } catch (e: Exception){


                }

                wasPlaying = true

                video.start()

                if (playIcon != null) playIcon.visibility = View.GONE

            }

            else if (video.isPlaying && video.canPause()){

                video.pause()

                if (playIcon != null) playIcon.visibility = View.VISIBLE

            }

        }

        // Reports null when there is no video view. It runs on every tap, even when nothing
        // changed.
        galleryActivity.onPlaybackChanged(video?.isPlaying)

        // Always returns true.
        return true

    }

}
