/*
 * Helpers for opening a store page with an install referrer and for sizing adaptive banners.
 */
package com.dalrotix.lib.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.gms.ads.AdSize

object Utils {
    /**
     * Opens packageName's store page with a referrer that tells the promoted app's
     * InstallReferrerHelper this app sent the install from an in-house ad.
     */
    fun openAppInPlayStore(activity: Activity, packageName: String, adType: String, adLayout: String) {
        // The whole referrer is URL-encoded so that its & and = stay inside one query parameter;
        // the campaign is adType_adLayout, for example inHouseBanner_SimpleBanner.
        val referrer = Uri.encode("utm_source=${activity.packageName}&utm_medium=inhouse&utm_campaign=${adType}_$adLayout")
        val query = "details?id=$packageName&referrer=$referrer"
        // When no store app can handle the market URI, ActivityNotFoundException sends the same
        // query to the web store page.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$query")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$query")))
        }
    }

    /**
     * The anchored adaptive banner size for the screen's width in dp.
     */
    fun getAdaptiveAdSize(activity: Activity): AdSize {
        val metrics = activity.resources.displayMetrics
        // Pixels divided by density gives dp; for example, 1080 px at density 3.0 is 360 dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (metrics.widthPixels / metrics.density).toInt())
    }
}
