/*
 * Tests InstallReferrerHelper against a fake store whose referrer service Robolectric binds to a
 * stub. In-house referrers reach the callback. Other referrers are stored in shared preferences
 * once and not queried again. Incomplete ones are neither stored nor remembered, so they are
 * queried on every fetch.
 */
package com.dalrotix.lib

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.helpers.InstallReferrerHelper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReferrerHelperTest {
    /**
     * setup runs the activity through create, start and resume.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private var queries = 0

    /** Installs a store whose referrer service answers with [referrer]. */
    private fun store(referrer: String) {
        val app = activity.application
        // The store package, its service and the bind intent filter must all exist for the
        // referrer client to find and bind the service.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            versionCode = 80837300
        })
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Each query through the stub adds one to queries and returns the same referrer bundle.
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle?) = Bundle().apply {
                queries++
                putString("install_referrer", referrer)
                // 100 s after the epoch is 00:01:40 UTC, and 3700 s is 01:01:40, as the first test
                // expects.
                putLong("referrer_click_timestamp_seconds", 100)
                putLong("install_begin_timestamp_seconds", 3700)
            }
        })
    }

    private fun fetch(): InstallReferrerData? {
        var data: InstallReferrerData? = null
        // Idling the main looper lets the service connection and the callback complete before data
        // is read.
        InstallReferrerHelper(activity).fetchReferrerDataIfAvailable { data = it }
        shadowOf(Looper.getMainLooper()).idle()
        return data
    }

    /**
     * Preferences named after the package hold the JSON of a non-in-house referrer under
     * referrer_data.
     */
    private fun stored() = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).getString("referrer_data", null)

    @Test
    fun inHouseReferrerReachesTheCallback() {
        store("utm_source=com.other.game&utm_medium=inhouse&utm_campaign=inHouseBanner_SimpleBanner")
        val data = fetch()!!
        assertEquals("com.other.game", data.utmSource)
        assertEquals("inhouse", data.utmMedium)
        assertEquals("inHouseBanner_SimpleBanner", data.utmCampaign)
        assertEquals("1970-01-01 00:01:40", data.referrerClickTimeUtc)
        assertEquals("1970-01-01 01:01:40", data.appInstallTimeUtc)
        assertTrue(data.appInstallTimeLocal.startsWith("1970-01-01"))
    }

    @Test
    fun otherReferrerIsStoredOnceAndNotCalledBack() {
        store("utm_source=google&utm_medium=cpc&utm_campaign=launch")
        assertNull(fetch())
        assertTrue(stored()!!.contains("\"utmCampaign\": \"launch\""))
        // The second fetch reads the stored value instead of querying the service, so queries
        // stays at 1.
        assertNull(fetch())
        assertEquals(1, queries)
    }

    @Test
    fun referrerMissingAFieldStoresNothing() {
        store("utm_source=com.other.game&utm_medium=inhouse")
        assertNull(fetch())
        assertNull(stored())
        // Since nothing was stored, this fetch queries the service again, bringing queries to 2.
        fetch()
        assertEquals(2, queries)
    }
}
