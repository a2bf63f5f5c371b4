// Stand-in for the Google Mobile Ads SDK's native ad and its view (see ../Ads.kt and ../AdView.kt).
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd internal constructor(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
    val starRating: Double?,
) {
    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }

    fun destroy() {}
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var starRatingView: View? = null
    private var nativeAd: NativeAd? = null

    /**
     * Only keeps the ad, unlike the SDK, which also registers the asset views for impressions and
     * clicks.
     */
    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
    }

    fun destroy() {
        nativeAd = null
    }
}
