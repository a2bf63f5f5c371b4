/*
 * Tracks progress through the list with currentAd, a request in flight with isLoading, and a ready
 * ad with loadedAd. At start-up a loaded ad shows at once; later ones wait in loadedAd for
 * onResume. The callback field is nulled after its first call, so the loads that follow each
 * dismissal never invoke it.
 */
package com.dalrotix.lib.helpers

import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.data.model.AdModel.AllAds
import com.dalrotix.lib.data.model.AdModel.AllAds.Ad
import com.dalrotix.lib.data.model.AppOpenAdType
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Loads the app-open ads in list order and shows the first that loads at start-up. callback runs
 * once, when that ad is gone or every entry failed. Once an ad is gone the next one is loaded
 * without showing it, and onResume shows it when the app comes back.
 */
class AppOpenAdHelper(
    private val activity: FragmentActivity,
    appOpenAd: AllAds.AppOpenAd,
    private var callback: (() -> Unit)?,
) {
    /**
     * Nulls are dropped and equal entries merged, so indexOf gives each entry one position.
     */
    private val ads: List<Ad> = appOpenAd.ads?.filterNotNull().orEmpty().distinct()
    private var currentAd: Ad? = null
    private var loadedAd: AppOpenAd? = null
    private var isLoading = false

    init {
        loadNextAd(showWhenLoaded = true)
    }

    private fun loadNextAd(showWhenLoaded: Boolean) {
        // Example: with [A, B, C] and A failing, currentAd is A, so index 1 picks B; a null
        // currentAd gives index 0.
        val index = ads.indexOf(currentAd) + 1
        // Resetting currentAd here makes the next round start from the first entry.
        if (index >= ads.size || activity.isFinishing || activity.isDestroyed) {
            currentAd = null
            isLoading = false
            return onAdClosed()
        }
        val ad = ads[index]
        currentAd = ad
        // Other types are skipped without a request but still become currentAd, so the cursor
        // moves past them.
        if (ad.adType != AppOpenAdType.appOpen.toString()) return loadNextAd(showWhenLoaded)
        isLoading = true
        AppOpenAd.load(activity, ad.adUnitId.orEmpty(), AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(appOpenAd: AppOpenAd) {
                Log.e(TAG, "Admob ads: AppOpen onAdLoaded for index: ${ads.indexOf(currentAd)}")
                isLoading = false
                // Cleared on success, so the next load starts again at the top of the list.
                currentAd = null
                loadedAd = appOpenAd
                if (showWhenLoaded) showAd()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e(TAG, "onAdFailedToLoad AppOpen message: (${loadAdError.message}), index: (${ads.indexOf(currentAd)})")
                loadNextAd(showWhenLoaded)
            }
        })
    }

    private fun showAd() {
        val ad = loadedAd ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        // Cleared before showing, so onResume cannot show the same ad twice; a finishing activity
        // keeps the ad.
        loadedAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = onAdGone()

            override fun onAdFailedToShowFullScreenContent(adError: AdError) = onAdGone()
        }
        ad.show(activity)
    }

    /**
     * A failed show also counts as gone: the start-up callback fires, then the next ad is loaded
     * but not shown.
     */
    private fun onAdGone() {
        onAdClosed()
        loadNextAd(showWhenLoaded = false)
    }

    private fun onAdClosed() {
        callback?.invoke()
        callback = null
    }

    /**
     * The app came to the foreground: a loaded ad shows, else one is loaded for next time. Nothing
     * shows when the user is coming back from an interstitial.
     */
    fun onResume() {
        Log.d("onResume() called")
        // The flag is reset here, so only the first resume after an interstitial is skipped.
        if (InterstitialAdHelper.isInterstitialShown) {
            InterstitialAdHelper.isInterstitialShown = false
        } else if (loadedAd != null) {
            showAd()
        } else if (!isLoading) {
            loadNextAd(showWhenLoaded = false)
        }
    }

    fun onDestroy() {
        Log.d("onDestroy() called")
        loadedAd = null
    }

    companion object {
        private const val TAG = "AppOpenAdHelper"
    }
}
