/*
 * Robolectric tests of interstitial, native and in-house full-screen ads and of the more-apps
 * grid. openedScreen builds each screen the library starts for a result from the recorded intent.
 * close then hands RESULT_CANCELED back to the host, as the system would. The closed counter shows
 * when the show callback has run.
 */
package com.dalrotix.lib

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdModel.AllAds
import com.dalrotix.lib.helpers.InterstitialAdHelper
import com.dalrotix.lib.ui.activities.GridActivityForAllGameList
import com.dalrotix.lib.ui.activities.NativeAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class InterstitialTest : AdTestBase() {
    /**
     * Counts runs of the callback passed to showInterstitialAds and the similar show calls.
     */
    private var closed = 0
    private lateinit var started: Intent

    /**
     * threshold is null by default; the first test sets it to 60 to hold the next show.
     */
    private fun interstitialAds(vararg ads: AllAds.Ad, threshold: Int? = null) =
        AllAds(interstitialAd = AllAds.InterstitialAd(ads.toList(), threshold, 3))

    /** Builds the screen that the library started for a result. */
    private fun openedScreen(): Activity {
        started = shadowOf(activity).nextStartedActivityForResult.intent
        // The screen class comes from the intent's component, so one helper can build any of the
        // library's screens with that intent's extras.
        val screenClass = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(screenClass, started).setup().get()
    }

    /** Closes the screen and hands its result back, as the system does. */
    private fun close(screen: Activity) {
        screen.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(screen.isFinishing)
        // The assertions made after close rely on this result reaching the host.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun networkInterstitialShowsThenTheThresholdHoldsTheNext() {
        start(interstitialAds(ad("interstitial", "i-unit"), threshold = 60))
        waitUntil { logged("Interstitial onAdLoaded") }
        adManager.showInterstitialAds { closed++ }
        // The callback doesn't run synchronously; it is counted only once the ad has finished.
        assertEquals(0, closed)
        waitUntil { closed == 1 }
        assertTrue(logged("Showing InterstitialAd for i-unit"))
        // Within the 60-second threshold the second show is skipped and its callback runs at once,
        // which brings closed to 2.
        adManager.showInterstitialAds { closed++ }
        assertEquals(2, closed)
        assertTrue(logged("Ad not shown. Try again in"))
    }

    @Test
    fun networkInterstitialThatFailsToShowStillRunsTheCallback() {
        start(interstitialAds(ad("interstitial", "i-unit")))
        waitUntil { logged("Interstitial onAdLoaded") }
        adManager.showInterstitialAds { closed++ }
        // Finishing the host makes the show fail, yet the callback still runs and the shown flag
        // is reset.
        activity.finish()
        waitUntil { closed == 1 }
        assertFalse(InterstitialAdHelper.isInterstitialShown)
    }

    @Test
    fun nativeInterstitialOpensTheNativeAdScreen() {
        start(interstitialAds(ad("nativeInterstitial", "n-unit")))
        waitUntil { logged("NativeAd: onAdLoaded()") }
        adManager.showInterstitialAds { closed++ }
        val screen = openedScreen() as NativeAdActivity
        // The headline comes from the test ad; since that ad has no icon, the icon view is hidden.
        assertEquals("Test ad: n-unit", screen.findViewById<TextView>(R.id.primary).text)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.icon).visibility)
        close(screen)
        assertEquals(1, closed)
    }

    @Test
    fun inHouseInterstitialOpensAScreenForTheOrientations() {
        // App 1 is the portrait game, so the chosen screen is one of the portrait layouts or the
        // grid.
        start(interstitialAds(ad("inHouseInterstitial", apps = listOf(1))))
        waitUntil { initializations == 1 }
        adManager.showInterstitialAds { closed++ }
        val screen = openedScreen()
        val name = screen.javaClass.simpleName
        assertTrue(name, name in listOf("PortraitActivityForPortraitGame", "PortraitActivityForGameBanner", "GridActivityForAllGameList"))
        // The event's adLayout is the simple name of the chosen subclass.
        assertTrue(logged("logEvent: adImp {adType=inHouseInterstitial, adLayout=$name}"))
        val closeButton = screen.findViewById<View>(R.id.btnClose)
        assertEquals(View.GONE, closeButton.visibility)
        // Three seconds make the close button appear.
        advance(3)
        assertEquals(View.VISIBLE, closeButton.visibility)
        (screen.findViewById<RecyclerView?>(R.id.rvGames)?.getChildAt(0) ?: screen.findViewById(R.id.btnInstall)).performClick()
        // Whichever layout was chosen, its first install target opens app 1's store page.
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("market://details?id=com.games.puzzle&"))
        assertTrue(logged("logEvent: adClk {adType=inHouseInterstitial, adLayout=$name}"))
        close(screen)
        assertEquals(1, closed)
    }

    @Test
    fun withNothingLoadedTheCallbackRunsAndLoadingRestarts() {
        // An empty unit id makes every load fail.
        start(interstitialAds(ad("interstitial", "")))
        waitUntil { logged("onAdFailedToLoad Interstitial") }
        adManager.showInterstitialAds { closed++ }
        // With nothing loaded, the callback runs at once.
        assertEquals(1, closed)
        // A second failure log shows that loading started again after the show attempt.
        waitUntil { logs("onAdFailedToLoad Interstitial") == 2 }
    }

    @Test
    fun levelCompleteFallsThroughToItsInHouseEntryAtOnce() {
        val ads = listOf(ad("levelCompleted", ""), ad("inHouseLevelCompleted", apps = listOf(2)))
        // Thresholds of 60 seconds would hold a later request, yet the in-house entry loads right
        // after the failure.
        start(AllAds(levelCompleteAd = AllAds.InterstitialAd(ads, null, 0), minRequestThreshold = 60, maxRequestThreshold = 60))
        waitUntil { logged("loadInHouseInterstitial() called") }
        adManager.showLevelCompleteAds { closed++ }
        close(openedScreen())
        assertEquals(1, closed)
    }

    @Test
    fun moreAppsOpensTheGridOnlyWhenEnabled() {
        val bannerAds = AllAds(bannerAd = AllAds.BannerAd(listOf(ad("banner", "b"))))
        // Only this run enables moreApps, through the model builder.
        start(bannerAds) { it.copy(moreApps = AdModel.MoreApps(true)) }
        waitUntil { banners.isNotEmpty() }
        adManager.showMoreApps()
        // The banner is hidden while the grid is open and comes back once the grid closes.
        assertEquals(View.GONE, banners.single().visibility)
        val screen = openedScreen() as GridActivityForAllGameList
        // The grid lists both test apps.
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rvGames).adapter!!.itemCount)
        close(screen)
        assertEquals(View.VISIBLE, banners.single().visibility)

        // Restarting without the flag leaves moreApps off, so no screen starts and the banner
        // stays visible.
        start(bannerAds)
        waitUntil { banners.isNotEmpty() }
        adManager.showMoreApps()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(View.VISIBLE, banners.single().visibility)
    }
}
