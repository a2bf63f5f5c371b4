/*
 * Robolectric tests of banner rotation, in-house banners and the box dialog. Each test serves an
 * AllAds config through AdTestBase.start, then watches the log and the delivered banners.
 */
package com.dalrotix.lib

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.data.model.AdModel.AllAds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BannerBoxTest : AdTestBase() {
    /**
     * Minimum and maximum thresholds of 5 fix the wait between banner requests at 5 seconds, which
     * the timings below rely on.
     */
    private fun bannerAds(vararg ads: AllAds.Ad) =
        AllAds(bannerAd = AllAds.BannerAd(ads.toList(), 5), minRequestThreshold = 5, maxRequestThreshold = 5)

    @Test
    fun failedBannerWaitsTheThresholdBeforeTheNextNetworkBanner() {
        // An empty ad unit id makes the first banner fail to load.
        start(bannerAds(ad("banner", ""), ad("banner", "second")))
        waitUntil { logged("onAdFailedToLoad Banner") }
        // At 4 seconds the threshold hasn't passed, so nothing is delivered; 2 more seconds, 6 in
        // all, cross it.
        advance(4)
        assertTrue(banners.isEmpty())
        advance(2)
        waitUntil { banners.isNotEmpty() }
        assertEquals("second", (banners.single() as AdView).adUnitId)
    }

    @Test
    fun nativeBannerIsHandedOnFilled() {
        start(bannerAds(ad("nativeBanner", "nb-unit")))
        waitUntil { banners.isNotEmpty() }
        val view = banners.single() as NativeAdView
        // The headline is the test ad's text carrying the unit id; the test ad has no icon, so its
        // icon view is hidden.
        assertEquals("Test ad: nb-unit", (view.headlineView as TextView).text)
        assertEquals(View.GONE, view.iconView!!.visibility)
    }

    @Test
    fun inHouseBannerFollowsAFailureAtOnceOpensTheStoreAndRefreshes() {
        // The in-house banner for app 1 follows the failed network banner without any threshold
        // wait.
        start(bannerAds(ad("banner", ""), ad("inHouseBanner", apps = listOf(1))))
        waitUntil { banners.isNotEmpty() }
        assertTrue(logged("logEvent: adImp {adType=inHouseBanner"))
        val banner = banners.single()
        activity.setContentView(banner)
        // One second lets the attached view lay out, so a grid has children; the click then goes
        // to the first grid item when the banner is a RecyclerView, otherwise to the banner
        // itself.
        advance(1)
        ((banner as? RecyclerView)?.getChildAt(0) ?: banner).performClick()
        assertTrue(logged("logEvent: adClk {adType=inHouseBanner"))
        val store = shadowOf(activity).nextStartedActivity.dataString!!
        // The referrer is encoded, so its = and & appear as %3D and %26.
        assertTrue(store, store.startsWith("market://details?id=com.games.puzzle&referrer=utm_source%3D${activity.packageName}%26utm_medium%3Dinhouse"))

        // hideBanner and showBanner change the visibility of the same delivered view.
        adManager.hideBanner()
        assertEquals(View.GONE, banner.visibility)
        adManager.showBanner()
        assertEquals(View.VISIBLE, banner.visibility)
        // After the 5-second refresh, a second banner is delivered.
        advance(5)
        waitUntil { banners.size == 2 }
    }

    /**
     * Opens the box dialog and checks that the banner is hidden while it shows and visible again
     * after a button closes it. It returns the dialog's ad area along with the result passed to
     * the callback.
     */
    private fun showBoxDialog(positive: Boolean): Pair<LinearLayout, Boolean?> {
        // Waits for the first banner so that its visibility can be checked.
        waitUntil { initializations == 1 && banners.isNotEmpty() }
        var result: Boolean? = null
        adManager.showBoxDialog { result = it }
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, banners.single().visibility)
        val adLayout = dialog.findViewById<LinearLayout>(R.id.adLayout)
        dialog.findViewById<View>(if (positive) R.id.btnPositive else R.id.btnNegative).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, banners.single().visibility)
        return adLayout to result
    }

    @Test
    fun boxDialogShowsTheLoadedNetworkAd() {
        start(bannerAds(ad("banner", "b")).copy(boxAd = AllAds.BoxAd(listOf(ad("box", "box-unit")))))
        waitUntil { logged("BoxAd onAdLoaded") }
        val (adLayout, result) = showBoxDialog(positive = true)
        // The loaded box ad is the first child of the ad area.
        assertEquals("box-unit", (adLayout.getChildAt(0) as AdView).adUnitId)
        assertEquals(true, result)
    }

    @Test
    fun boxDialogShowsTheInHouseAd() {
        start(bannerAds(ad("banner", "b")).copy(boxAd = AllAds.BoxAd(listOf(ad("inHouseBox", apps = listOf(2))))))
        val (adLayout, result) = showBoxDialog(positive = false)
        // The in-house box adds exactly one view, for app 2.
        assertEquals(1, adLayout.childCount)
        assertTrue(logged("logEvent: adImp {adType=inHouseBox"))
        assertEquals(false, result)
    }

    @Test
    fun boxDialogWithoutALoadedAdHasNoAdArea() {
        // An empty unit id makes the box load fail, so the dialog hides its ad area but still
        // reports the button that was tapped.
        start(bannerAds(ad("banner", "b")).copy(boxAd = AllAds.BoxAd(listOf(ad("box", "")))))
        waitUntil { logged("onAdFailedToLoad BoxAd") }
        val (adLayout, result) = showBoxDialog(positive = true)
        assertEquals(View.GONE, adLayout.visibility)
        assertEquals(true, result)
    }
}
