/*
 * Wraps one AdLoader request: each loadNativeAd call builds a fresh loader and sends a single
 * request, and the listener is told either the ad or the error message.
 */
package com.dalrotix.lib

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Loads one native ad for adUnitId and hands it, or the failure's message, to the listener.
 */
class NativeAdPool(
    private val activity: Activity,
    private val adUnitId: String,
    private val listener: OnPoolRefreshedListener,
) {
    interface OnPoolRefreshedListener {
        fun onPoolRefreshed(nativeAd: NativeAd)
        fun onAdFailedToLoad(message: String)
    }

    /**
     * Nothing is kept between calls; calling again starts another request, and each request
     * reports to the same listener.
     */
    fun loadNativeAd() {
        AdLoader.Builder(activity, adUnitId)
            .forNativeAd { listener.onPoolRefreshed(it) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    listener.onAdFailedToLoad(loadAdError.message)
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}
