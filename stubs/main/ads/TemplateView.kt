// Stand-in for Google's native ad template view (not served by the registries here): a frame that
// shows the word "Anuncio" once a native ad is set.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var nativeAd: NativeAd? = null
        private set

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
        removeAllViews()
        addView(TextView(context).apply { text = "Anuncio" })
    }
}
