/*
 * Checks rewarded, rewarded-interstitial and app-open ads against the stubbed SDK. In that SDK an
 * empty ad unit id fails to load, and a shown ad logs a line, then reports shown, reward and
 * dismissed in one main-looper task. Each test waits on the reward pair or on log counts, then
 * asserts on them.
 */
package com.dalrotix.lib

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalrotix.lib.data.model.AdModel.AllAds
import com.dalrotix.lib.helpers.InterstitialAdHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RewardedTest : AdTestBase() {
    private var reward: Pair<String?, Boolean>? = null

    @Test
    fun rewardedAdShownFromOnInitializationCompleteGivesTheReward() {
        onInitialized = { adManager.showRewardedAds("coins") { key, earned -> reward = key to earned } }
        start(AllAds(rewardAd = AllAds.RewardAd(listOf(ad("rewarded", "r-unit")))))
        waitUntil { reward != null }
        // True because the stub pays a reward whenever the activity is still alive when the ad is
        // shown.
        assertEquals("coins" to true, reward)
        assertTrue(logged("Showing RewardedAd for r-unit"))
    }

    @Test
    fun rewardedAdGivesNoRewardWhenEveryEntryFailsOrIsInHouse() {
        // The empty unit id makes the stub fail that entry as an invalid request.
        start(AllAds(rewardAd = AllAds.RewardAd(listOf(ad("rewarded", ""), ad("inHouseRewarded", apps = listOf(1))))))
        waitUntil { initializations == 1 }
        adManager.showRewardedAds("coins") { key, earned -> reward = key to earned }
        waitUntil { reward != null }
        // Even when no entry gives an ad, the callback still fires, with false as the earned flag.
        assertEquals("coins" to false, reward)
        assertTrue(logged("onAdFailedToLoad Rewarded"))
    }

    @Test
    fun rewardedInterstitialGivesTheRewardAndDismissesItsLoadingDialog() {
        val ads = AllAds.RewardInterstitial(listOf(ad("rewardInterstitial", "ri-unit")))
        start(AllAds(bannerAd = AllAds.BannerAd(listOf(ad("banner", "b"))), rewardInterstitial = ads))
        waitUntil { initializations == 1 && banners.isNotEmpty() }
        adManager.showRewardedInterstitialAds("lives") { key, earned -> reward = key to earned }
        // Read before the main looper runs the posted load, so the loading dialog is still up.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // The banner hides while the dialog shows and is made visible again once the reward is in.
        assertEquals(View.GONE, banners.single().visibility)
        waitUntil { reward != null }
        assertEquals("lives" to true, reward)
        assertFalse(loading.isShowing)
        assertEquals(View.VISIBLE, banners.single().visibility)
    }

    @Test
    fun appOpenAdShowsAtStartUpAndWhenTheAppReturns() {
        // Cleared first because, as the steps below show, a true flag makes the next return skip
        // the app-open ad.
        InterstitialAdHelper.isInterstitialShown = false
        start(AllAds(appOpenAd = AllAds.AppOpenAd(listOf(ad("appOpen", ""), ad("appOpen", "ao-unit")))))
        // Each show is followed by a new load, so loads run one ahead of shows: 2 to 1 here, 3 to
        // 2 later.
        waitUntil { initializations == 1 && logs("AppOpen onAdLoaded") == 2 }
        assertEquals(1, logs("Showing AppOpenAd for ao-unit"))

        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Stopping and then starting the process lifecycle stands for leaving the app and coming
        // back.
        fun foreground() {
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        InterstitialAdHelper.isInterstitialShown = true
        foreground()
        advance(1)
        assertFalse(InterstitialAdHelper.isInterstitialShown)
        assertEquals(1, logs("Showing AppOpenAd for ao-unit"))
        foreground()
        waitUntil { logs("Showing AppOpenAd for ao-unit") == 2 && logs("AppOpen onAdLoaded") == 3 }
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(1, initializations)
    }
}
