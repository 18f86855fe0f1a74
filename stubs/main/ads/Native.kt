// Stand-in for Google Mobile Ads' native ads (see MobileAds.kt): a placeholder native ad.
package com.google.android.gms.ads.nativead

class NativeAd {
    var destroyed = false
        private set

    fun destroy() {
        destroyed = true
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
