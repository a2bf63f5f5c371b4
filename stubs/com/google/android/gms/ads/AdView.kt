// Stand-in for the Google Mobile Ads SDK's banner view and native ad loader (see Ads.kt): a
// loaded banner shows a line naming its ad unit id; a loaded native ad's texts come from its
// request, and it has no images.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(adRequest: AdRequest) = deliverLoad(context, adUnitId, { adListener?.onAdFailedToLoad(it) }) {
        removeAllViews()
        addView(TextView(context).apply { text = "Test ad: $adUnitId" })
        minimumHeight = ((adSize?.height ?: 0) * resources.displayMetrics.density).toInt()
        adListener?.onAdLoaded()
    }

    /**
     * Does nothing here, unlike the SDK's AdView, whose pause and resume stop and restart the ad's
     * extra processing, such as refresh.
     */
    fun pause() {}

    fun resume() {}

    fun destroy() {
        removeAllViews()
        adListener = null
    }
}

class AdLoader private constructor(private val builder: Builder) {
    fun loadAd(adRequest: AdRequest) {
        val context = builder.context
        deliverLoad(context, builder.adUnitId, { builder.adListener?.onAdFailedToLoad(it) }) {
            builder.onNativeAdLoaded?.onNativeAdLoaded(
                NativeAd("Test ad: ${builder.adUnitId}", "Shown in ${context.packageName}", "Open", null, null)
            )
        }
    }

    class Builder(internal val context: Context, internal val adUnitId: String) {
        internal var onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener? = null
        internal var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onNativeAdLoaded = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun build() = AdLoader(this)
    }
}
