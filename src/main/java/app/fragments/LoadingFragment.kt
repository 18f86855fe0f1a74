/*
 * Shows a loading status page made of a message, an optional progress spinner and a native ad
 * card. newInstance stores the message and a finished flag in the arguments, onCreate reads them
 * back, and onViewCreated binds them to the views and then requests ads. showMessage lets the
 * owner change the text and hide the spinner later, but it reaches the views only after
 * onViewCreated has run. The file property is always null, so the page can sit in a MediaSource
 * list beside real media.
 */
package app.fragments

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions
import quadelin.com.savewhatsappstatus.R
import androidx.documentfile.provider.DocumentFile

class LoadingFragment : Fragment, LoadingDisplay {

    /**
     * Mensaje de cuadro de texto con el mensaje a mostrar en esta instancia.
     * */
    private var message: String? = null
    /**
     * Stays true when there are no arguments, which hides the spinner.
     */
    private var loadingFinished: Boolean? = true

    private var messageView: TextView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Always null, because this page stands for no media file.
     */
    override val file: DocumentFile?
        get() = null

    private var adLoader: AdLoader? = null

    /**
     * Constuctor vacío requerido para el fragment.
     * */
    constructor()


    /**
     * Método estático que devuelve instancia de este fragmento con todos los atributos de configuración incluidos.
     * */
    companion object
    {

        fun newInstance(message: String, finished: Boolean): LoadingFragment {

            val fragment = LoadingFragment()

            val bundle = Bundle()

            bundle.putString("MESSAGE", message)

            bundle.putBoolean("LOADING_FINISHED", finished)

            fragment.arguments = bundle

            return fragment

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Arguments are absent only when the fragment was built with the empty constructor instead
        // of newInstance.
        arguments?.let{

            message = it.getString("MESSAGE")

            loadingFinished = it.getBoolean("LOADING_FINISHED")

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_ads, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        messageView = view.findViewById(R.id.loading_media_message)

        messageView?.text = message

        progressBar = view.findViewById(R.id.loading_media_pb)

        // newInstance(msg, false) shows the spinner, while passing true hides it from the start.
        progressBar?.visibility = if (loadingFinished == true) View.GONE else View.VISIBLE

        /**
         * Se carga un campo con publicidad.
         * */
        loadNativeAd(view)
    }

    private fun loadNativeAd(view: View){

        // A detached fragment has no activity, so no ads are requested.
        if (activity != null){

            val adLoaderBuilder = AdLoader.Builder(activity as Context, getString(R.string.ads_fragment_native_id))

            adLoaderBuilder.forNativeAd { nativeAd ->

                if (activity != null && activity!!.isDestroyed) {

                    // An ad arriving after the host activity is destroyed is released without
                    // being shown.
                    nativeAd.destroy()

                    return@forNativeAd
                }

                // The template is filled only once the loader has stopped loading. A callback
                // arriving before adLoader is assigned also passes; an ad arriving while it still
                // loads is destroyed.
                if (adLoader == null || !adLoader!!.isLoading) {

                    val adTemplateView : TemplateView = view.findViewById(R.id.nativeTemplateView)

                    adTemplateView.setNativeAd(nativeAd)

                    adTemplateView.visibility = View.VISIBLE

                    val animation = ObjectAnimator.ofFloat(adTemplateView,
                        "alpha",
                        0.0f,
                        1.0f)

                    // The fade-in lasts 500 ms on API 30 and above and 200 ms below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                        animation.duration = 500

                    } else{

                        animation.duration = 200

                    }

                    animation.start()

                } else nativeAd.destroy()

            }

            adLoaderBuilder.withAdListener(LoadFailureListener())

            adLoaderBuilder.withNativeAdOptions(NativeAdOptions.Builder().build())

            adLoader = adLoaderBuilder.build()

            if (adLoader != null){

                // Asks for up to three ads in one request; each ad that passes the isLoading check
                // goes into the same template view and replaces any earlier one.
                adLoader!!.loadAds(com.google.android.gms.ads.AdRequest.Builder().build(), 3)

            }

        }

    }

    override fun showMessage(message: String) {

        messageView?.text = message

        // The spinner is hidden whatever flag the page was created with.
        progressBar?.visibility = View.GONE

    }

    class LoadFailureListener : AdListener() {

        /**
         * Failures are only logged, and the ad template's visibility is left unchanged.
         */
        override fun onAdFailedToLoad(error: LoadAdError) {
            Log.e(LoadFailureListener::class.java.name, "No se pudo cargar la publicidad debido al error: ${error.message}")
        }

    }

}
