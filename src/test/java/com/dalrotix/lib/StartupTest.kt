/*
 * Checks how the library starts: which config it uses, the notification request that comes first,
 * waiting for a network, the update dialog for a newer version, and what destroy releases. Going
 * offline is simulated by clearing the ConnectivityManager shadow's active network, which makes
 * the stubbed SDKs fail loads and consent updates. Reconnecting restores that network and calls
 * onAvailable on each registered callback. The started banner's ad unit id tells which config was
 * used.
 */
package com.dalrotix.lib

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalrotix.lib.data.model.AdModel.AllAds
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StartupTest : AdTestBase() {
    private val bannerAds = AllAds(bannerAd = AllAds.BannerAd(listOf(ad("banner", "server-banner"))))
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    /**
     * Waits for the one banner and returns its ad unit id; single fails if there is more than one.
     */
    private fun startedBanner(): String {
        waitUntil { initializations == 1 && banners.isNotEmpty() }
        return (banners.single() as AdView).adUnitId
    }

    @Test
    fun startsFromTheServersConfigAndSavesIt() {
        start(bannerAds)
        assertEquals("server-banner", startedBanner())
        // The server response is saved under previousApiResponse, in preferences named after the
        // package.
        val saved = activity.getSharedPreferences(activity.packageName, 0).getString("previousApiResponse", "")
        assertTrue(saved!!.contains("server-banner"))
    }

    @Test
    fun asksForNotificationsFirstAndStartsWhateverTheAnswer() {
        start(bannerAds, DefaultAdConfig(enablePushNotification = true))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Nothing starts until the permission answer comes, and a denial still lets start-up go
        // on.
        assertFalse(logged("initMonetization() called"))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("server-banner", startedBanner())
    }

    @Test
    fun fallsBackToTheSavedConfigElseTheDefault() {
        val defaultAdConfig = DefaultAdConfig(bannerAd = AllAds.BannerAd(listOf(ad("banner", "default-banner"))))
        // With nothing saved, the default's banner is used. A start with the server config saves
        // that config, so a later start with no server config uses the saved one over the default.
        start(null, defaultAdConfig)
        assertEquals("default-banner", startedBanner())
        start(bannerAds, defaultAdConfig)
        assertEquals("server-banner", startedBanner())
        start(null, defaultAdConfig)
        assertEquals("server-banner", startedBanner())
    }

    @Test
    fun waitsForTheConnectionWhenInternetIsRequired() {
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        start(bannerAds) { it.copy(internetRequired = true) }
        // Offline, the UMP stub fails consent, and the checks below show that this leaves a dialog
        // up and the SDK not yet started.
        waitUntil { logged("isConsentGiven: false") }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(0, initializations)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        assertEquals("server-banner", startedBanner())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun consentThatFailsOfflineIsGatheredAgainOnReconnect() {
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        start(bannerAds)
        waitUntil { logged("isConsentGiven: false") }
        // Here internetRequired is not set; consent that failed offline is asked for again on
        // reconnect, after which the banner appears.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        assertEquals("server-banner", startedBanner())
    }

    @Test
    fun newerVersionShowsTheUpdateDialogAndNoAds() {
        // A config version of 1000 brings up the update dialog in place of start-up.
        start(bannerAds) { it.copy(appVersion = 1000) }
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        // The update button opens the Play Store entry for this package, with more query
        // parameters after id.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("market://details?id=${activity.packageName}&"))
        assertTrue(dialog.isShowing)
        assertFalse(logged("setupHelpers() called"))
    }

    @Test
    fun destroyReleasesTheHelpersAndStopsListening() {
        start(bannerAds)
        val banner = banners.apply { waitUntil { isNotEmpty() } }.single() as AdView
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Counted first, so the check below shows that destroy removes exactly one process
        // lifecycle observer.
        val observers = process.observerCount
        adManager.destroy()
        assertEquals(0, banner.childCount)
        assertEquals(observers - 1, process.observerCount)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }
}
