// Stand-in for Google Mobile Ads (not served by the registries here): the members the app calls,
// answering at once with placeholder ads so that the app's ad code runs. No network, no real ads.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

/** A full-screen placeholder ad: show() reports it shown, then dismissed. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun present(onShown: () -> Unit = {}) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        onShown()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}

class AdLoader private constructor(private val builder: Builder) {
    var isLoading = false
        private set

    /** Hands one placeholder native ad to the listener given to forNativeAd. */
    fun loadAds(request: AdRequest, maxNumberOfAds: Int) {
        builder.listener?.onNativeAdLoaded(NativeAd())
        builder.adListener?.onAdLoaded()
    }

    class Builder(context: Context, adUnitId: String) {
        internal var listener: NativeAd.OnNativeAdLoadedListener? = null
        internal var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(this)
    }
}
