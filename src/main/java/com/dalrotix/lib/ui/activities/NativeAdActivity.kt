/*
 * Displays the native ad that BaseApplication holds in a full-screen NativeAdView, and releases
 * that ad when the screen is destroyed. The ad is read once in onCreate and kept in a field, so
 * onDestroy can destroy it and clear the application's reference.
 */
package com.dalrotix.lib.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.R
import com.dalrotix.lib.extensions.gone
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Shows the application's native ad full screen until the user closes it.
 */
class NativeAdActivity : AppCompatActivity() {
    private var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepOrientation(intent.getIntExtra("orientation", 0))
        // Without a BaseApplication or a loaded ad, the screen finishes at once, before any layout
        // is set, and nativeAd stays null.
        val ad = (application as? BaseApplication)?.nativeAd ?: return finish()
        nativeAd = ad
        setContentView(R.layout.activity_native_ad)
        val adView = findViewById<NativeAdView>(R.id.nativeAdView)
        adView.headlineView = findViewById<TextView>(R.id.primary).apply { text = ad.headline }
        // Body, call to action, icon and rating are optional; when one is null, its view is
        // hidden.
        adView.bodyView = findViewById<TextView>(R.id.secondary).apply { ad.body?.let { text = it } ?: gone() }
        adView.callToActionView = findViewById<Button>(R.id.cta).apply { ad.callToAction?.let { text = it } ?: gone() }
        adView.iconView = findViewById<ImageView>(R.id.icon).apply { ad.icon?.let { setImageDrawable(it.drawable) } ?: gone() }
        adView.starRatingView = findViewById<RatingBar>(R.id.ratingBar).apply { ad.starRating?.let { rating = it.toFloat() } ?: gone() }
        // Called only after every asset view has been assigned to the NativeAdView.
        adView.setNativeAd(ad)
        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        // The application's reference is cleared only while it still points to this ad, so a newer
        // ad stored in the meantime survives.
        nativeAd?.destroy()
        (application as? BaseApplication)?.takeIf { it.nativeAd == nativeAd }?.nativeAd = null
        super.onDestroy()
    }
}
