/*
 * Loads one interstitial ad on construction and shows it from a background thread once loading
 * settles, unless an ad-free deadline is still running. The load callbacks write interstitialAd
 * and loadFailed, and the thread started by startShowAdThread polls them, hence @Volatile. The
 * onAdLoaded callback runs when a load fails, when a load succeeds while the activity is alive,
 * and when showing fails, so callers get a signal either way. After dismissal, a fallback unit id
 * leads through a snackbar and a choice dialog to an AdPreloader rewarded ad, whose reward sets
 * ADS_TIME and skips interstitials for 24 hours.
 */
package ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import app.dialog.DialogHelper
import app.storage.StoragePrefs
import java.util.Date

class InterstitialAdHelper(private val activity: Activity, private val mainAdUnitId: String, private val fallbackAdUnitId: String?, private val anchorView: View?, private val onAdLoaded: () -> Unit) {

    private var adRequest: AdRequest? = null
    @Volatile
    private var interstitialAd: InterstitialAd? = null
    @Volatile
    private var loadFailed = false

    init {
        // The completion listener is empty, and loading starts right away without waiting for
        // initialization to finish.
        MobileAds.initialize(activity) { }
        loadInterstitial()
    }

    private fun showInterstitial() {
        // Despite its name, this only attaches the display callbacks; the actual show happens in
        // showInterstitialOnUi.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(javaClass.name, "Ad was dismissed.")
                fallbackAdUnitId?.let {
                    showSnackbar(it)
                }

            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(javaClass.name, "Ad failed to show.")
                onAdLoaded()
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(javaClass.name, "Ad showed fullscreen content.")
                // Cleared once displayed so the same ad object is not shown twice.
                interstitialAd = null
            }
        }
    }


    private fun loadInterstitial() {
        adRequest = AdRequest.Builder().build()
        if (adRequest != null) {
            InterstitialAd.load(activity, mainAdUnitId, adRequest!!,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            Log.i(javaClass.name, adError.message)
                            interstitialAd = null
                            loadFailed = true
                            // This is a zero-argument call, so it resolves to the constructor
                            // callback rather than this object's onAdLoaded(ad) override.
                            onAdLoaded()
                        }

                        override fun onAdLoaded(ad: InterstitialAd) {
                            interstitialAd = ad
                            Log.i(javaClass.name, "onAdLoaded")
                            // If the activity is already destroyed, the ad is still stored, but
                            // neither the display callbacks nor onAdLoaded run.
                            if (!activity.isDestroyed) {
                                // Activity is still alive
                                showInterstitial()
                                onAdLoaded()
                            }
                        }
                    })
        } else {
            onAdLoaded()
        }
    }


    private fun preloadAd(adUnitId: String) {
        AdPreloader(activity, adUnitId)
    }

    private fun showInterstitialOnUi() {
        interstitialAd?.show(activity)
    }

    /**
     * Blocks its own thread, polling every 2 seconds until an ad has loaded, the load has failed or
     * the activity is destroyed, so it must not run on the main thread.
     */
    private fun waitAndShowAd() {
        while (true) {
            // Exits as soon as an ad is ready, loading has failed, or the activity is gone;
            // otherwise it sleeps 2 seconds and checks again.
            if (interstitialAd != null || loadFailed || activity.isDestroyed)
                break
            println("El intersticial es nulo ${interstitialAd == null}")
            if (interstitialAd == null) // 2 seconds wait
                Thread.sleep(2000)
        }
        println("Mostrando publicidad " + StoragePrefs().shouldShowAds(activity))
        if (StoragePrefs().shouldShowAds(activity)) {
            val currentTime = Date().time
            val pref = activity.getSharedPreferences("APP", Context.MODE_PRIVATE)
            val endTime = pref.getLong("ADS_TIME", 0)
            // A value of 0 means no deadline was stored. A reward deadline of now + 86,400,000
            // makes this false, so the ad is skipped for a day.
            if (endTime == 0L || endTime <= currentTime) {
                // Reset the stored ad-free end time
                val editor = pref.edit()
                editor.putLong("ADS_TIME", 0)
                editor.apply()
                if (interstitialAd != null) {
                    // The ad must be shown on the UI thread, but this code runs on the polling
                    // thread.
                    activity.runOnUiThread { showInterstitialOnUi() }
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.")
                }
            }
        }
    }

    private fun showRemoveAdsDialog(adUnitId: String) {
        DialogHelper().showChoice(activity, activity.getString(R.string.remove_ads_24hs_message)) { preloadAd(adUnitId) }
    }


    private fun showSnackbar(adUnitId: String) {
        val view = anchorView ?: activity.window.decorView
        // setDuration(6000) comes after LENGTH_LONG and so sets the snackbar to six seconds.
        Snackbar.make(view, activity.getString(R.string.ad_snackbar_message), Snackbar.LENGTH_LONG).setAction("Sí") { v -> onSnackbarAction(adUnitId, v) }.setDuration(6000).show()
    }


    private fun onSnackbarAction(adUnitId: String, view: View) {
        showRemoveAdsDialog(adUnitId)
    }


    fun startShowAdThread() {
        // No thread is started for a destroyed activity, so no ad will show.
        if (activity.isDestroyed) return
        val adThread = Thread { this.waitAndShowAd() }
        adThread.start()
    }

}
