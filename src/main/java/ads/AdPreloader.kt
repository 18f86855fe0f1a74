/*
 * Loads a rewarded ad for the given unit as soon as the object is constructed and shows it the
 * moment loading succeeds, so no separate show call is needed. Earning the reward writes an
 * ad-free deadline 24 hours ahead under ADS_TIME in the APP preferences, the same key
 * InterstitialAdHelper reads before showing interstitials.
 */
package ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import app.dialog.DialogHelper
import java.util.Date

class AdPreloader(private val activity: Activity, private val adUnitId: String) {
    private var rewardedAd: RewardedAd? = null


    private var adRequest: AdRequest? = null


    init {
        loadAd()
    }
    private fun setFullScreenCallback() {
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(javaClass.name, "Ad was dismissed.")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(javaClass.name, "Ad failed to show.")
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(javaClass.name, "Ad showed fullscreen content.")
                // Drops the shown ad so a later showAd call does nothing; another ad needs a new
                // AdPreloader.
                rewardedAd = null
            }
        }
    }


    private fun showAd() {
        // The lambda is the reward listener, so the deadline is saved only when the user earns the
        // reward, not merely when the ad is displayed.
        rewardedAd?.show(activity) { saveRemoveAdsTime() }
    }

    private fun saveRemoveAdsTime() {
        // 1000*60*60*24 is 86,400,000 ms, so a reward earned at time t stores t + 86,400,000.
        val adFreeUntil = Date().time + 1000 * 60 * 60 * 24
        val pref = activity.getSharedPreferences("APP", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putLong("ADS_TIME", adFreeUntil)
        editor.apply()
    }

    private fun loadAd() {
        adRequest = AdRequest.Builder().build()
        if (adRequest != null) {
            RewardedAd.load(activity, adUnitId, adRequest!!, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    setFullScreenCallback()
                    showAd()
                }
            })
        } else {
            DialogHelper().showMessage(activity, activity.getString(R.string.cannot_load_ads), null)
        }
    }

}
