/*
 * Inflates layout_native_banner and casts its root to NativeAdView. The asset views found below
 * therefore sit inside the NativeAdView that shows the ad.
 */
package com.dalrotix.lib.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.dalrotix.lib.R
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * View binding for layout_native_banner, written by hand in the shape the Android Gradle plugin
 * generates; its root is the NativeAdView.
 */
class LayoutNativeBannerBinding private constructor(val root: NativeAdView) {
    /**
     * Same object as root.
     */
    val nativeAdView: NativeAdView = root
    val primary: TextView = root.findViewById(R.id.primary)
    val secondary: TextView = root.findViewById(R.id.secondary)
    val cta: Button = root.findViewById(R.id.cta)
    val icon: ImageView = root.findViewById(R.id.icon)
    val ratingBar: RatingBar = root.findViewById(R.id.ratingBar)

    companion object {
        // The cast throws ClassCastException if the layout's root is not a NativeAdView; it runs
        // after the optional addView.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            LayoutNativeBannerBinding(inflater.inflate(R.layout.layout_native_banner, parent, false)
                .also { if (attachToParent) parent?.addView(it) } as NativeAdView)
    }
}
