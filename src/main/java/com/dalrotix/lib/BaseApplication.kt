/*
 * Keeps state on the Application object, so screens and helpers share it without passing it
 * through intents.
 */
package com.dalrotix.lib

import android.app.Application
import com.google.android.gms.ads.nativead.NativeAd

/**
 * The host app's application class, or its parent. AdManager keeps the config's colours here, and
 * InterstitialAdHelper hands the native interstitial to NativeAdActivity through nativeAd.
 */
open class BaseApplication : Application() {
    var primaryColor: String? = null
    var secondaryColor: String? = null
    var nativeAd: NativeAd? = null
}
