/*
 * Rotates a configured list of banner ads, covering standard AdMob banners, AdMob native banners
 * and in-house app promotions, and hands each loaded view to the host through the callback.
 * Loading starts at construction. loadNextAd picks the ad, loadAd dispatches on its type string,
 * and every success goes through onAdLoaded, which records adView. Failures either move straight
 * to the next ad or wait a random delay from requestThresholdRange first. A shown in-house banner
 * starts a refresh timer that clears all state and restarts the rotation from the first ad. Hosts
 * forward onPause, onResume and onDestroy and can toggle visibility with hideBanner and
 * showBanner.
 */
package com.dalrotix.lib.helpers

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.NativeAdPool
import com.dalrotix.lib.data.adapter.BannerIconAdAdapter
import com.dalrotix.lib.data.model.AdModel.AllAds.Ad
import com.dalrotix.lib.data.model.AdModel.AllAds.BannerAd
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.data.model.BannerAdType
import com.dalrotix.lib.databinding.LayoutBannerAdBinding
import com.dalrotix.lib.databinding.LayoutBannerIconAdBinding
import com.dalrotix.lib.databinding.LayoutNativeBannerBinding
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.gone
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.extensions.visible
import com.dalrotix.lib.extensions.RecyclerViewExtensions
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Locale
import kotlin.random.Random

/**
 * The callback receives every successfully built ad view. The host is expected to place it in its
 * layout, because this class only detaches it again.
 */
class BannerAdHelper(
    private val activity: FragmentActivity,
    private val bannerAd: BannerAd,
    private val allInHouseApps: List<AppDetail>,
    private val requestThresholdRange: IntRange,
    private val callback: (View) -> Unit
) {
    companion object {
        private const val TAG = "BannerAdHelper"
    }

    /**
     * The rotation order; currentAd's position is found in this list with indexOf.
     */
    private var ads: List<Ad> = listOf()
    /**
     * When non-null, an ad is on screen and loadNextAd will not advance.
     */
    private var adView: View? = null
    /**
     * When null, the next loadNextAd restarts from the first ad.
     */
    private var currentAd: Ad? = null
    /**
     * Both timers are created lazily on first use and reused afterwards.
     */
    private var inHouseTimerHelper: CountdownTimerHelper? = null
    private var thresholdTimerHelper: CountdownTimerHelper? = null

    init {
        ads = bannerAd.ads?.filterNotNull() ?: emptyList()
        // With duplicates, indexOf would return the first equal entry, and advancing from it could
        // loop back to an earlier position.
        ads = ads.distinct()
        loadNextAd()
    }

    /**
     * Chooses the ad to show and then loads it. With ads [banner, native] and banner current after
     * a failure (adView null), index 0 < 1 selects native.
     */
    private fun loadNextAd() {
        Log.d("loadNextAd() called")
        // An empty configuration never loads anything and never starts a timer.
        if (ads.isEmpty()) return

        val current = currentAd
        if (current == null) {
            currentAd = ads.first()
        } else {
            val index = ads.indexOf(current)
            if (index != -1) {
                // An ad is already on screen, nothing to advance
                if (adView != null) return

                if (index < ads.size - 1) {
                    currentAd = ads[index + 1]
                } else {
                    // Past the last ad, onDestroy clears currentAd, so loadAd below matches no
                    // type and shows nothing. A later call starts again from the first ad.
                    onDestroy()
                }
            }
        }
        loadAd()
    }

    private fun loadAd() {
        Log.d("loadAd() called")
        // Views are inflated and ads requested on the main thread, whichever thread triggered the
        // rotation.
        getSafe(activity)?.runOnUiThread {
            // Dispatch compares the raw adType string with the enum names; any other value loads
            // nothing and schedules nothing.
            if (currentAd?.adType == BannerAdType.banner.toString()) {
                val adUnitId = currentAd?.adUnitId ?: ""
                loadNormalBanner(adUnitId)
            } else if (currentAd?.adType == BannerAdType.nativeBanner.toString()) {
                val adUnitId = currentAd?.adUnitId ?: ""
                loadNativeBanner(adUnitId)
            } else if (currentAd?.adType == BannerAdType.inHouseBanner.toString()) {
                loadInHouseBanner()
            }
        }
    }

    private fun loadNormalBanner(adUnitId: String) {
        Log.d("loadNormalBanner() called with: adUnitId = $adUnitId")
        if (activity.isFinishing || activity.isDestroyed) return
        // An adaptive-size banner is built fresh for each attempt.
        val bannerAdView = AdView(activity)
        bannerAdView.setAdSize(Utils.getAdaptiveAdSize(activity))
        bannerAdView.adUnitId = adUnitId
        val adRequest = AdRequest.Builder().build()
        bannerAdView.loadAd(adRequest)
        bannerAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                val index = ads.indexOf(currentAd)
                Log.e(TAG, "Admob ads: Banner onAdLoaded for index: $index")
                this@BannerAdHelper.onAdLoaded(bannerAdView)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                val index = ads.indexOf(currentAd)
                val error = String.format(
                    Locale.getDefault(),
                    "onAdFailedToLoad Banner message: (%s), index: (%d)",
                    loadAdError.message,
                    index
                )
                Log.e(TAG, error)
                // The failed view is destroyed here because it never reaches onAdLoaded, so
                // onDestroy would not see it.
                bannerAdView.destroy()
                this@BannerAdHelper.onAdFailedToLoad()
            }
        }
    }

    /**
     * Chooses how quickly to retry. If the next ad is in-house, it advances at once, because
     * in-house banners make no network request. Otherwise it waits out the threshold timer before
     * requesting the next network ad.
     */
    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called")
        if (isNextAdInHouse()) {
            loadNextAd()
        } else {
            startTimerForThreshold()
        }
    }

    // Also true when the current ad is the last one in the list
    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called")
        val index = ads.indexOf(currentAd)
        // An unknown current ad falls back to the delayed path.
        if (index == -1) return false
        if (index < ads.size - 1) {
            val nextAd = ads[index + 1]
            return nextAd.adType == BannerAdType.inHouseBanner.toString()
        }
        return true
    }

    private fun loadNativeBanner(adUnitId: String) {
        Log.d("loadNativeBanner() called with: adUnitId = $adUnitId")
        if (activity.isFinishing || activity.isDestroyed) return
        // A new pool is created for each native attempt; its listener routes success and failure
        // into the same paths the standard banner uses.
        val adLoader = NativeAdPool(
            activity,
            adUnitId,
            object : NativeAdPool.OnPoolRefreshedListener {
                override fun onPoolRefreshed(nativeAd: NativeAd) {
                    val index = ads.indexOf(currentAd)
                    Log.d(TAG, "NativeAd: onAdLoaded() called for index: $index")
                    // Nothing is shown if the activity died before the ad arrived.
                    populateNativeAdView(nativeAd)?.run {
                        onAdLoaded(this)
                    }
                }

                override fun onAdFailedToLoad(message: String) {
                    val index = ads.indexOf(currentAd)
                    Log.e(TAG, "onAdFailedToLoad() NativeAd message: $message, index: $index")
                    this@BannerAdHelper.onAdFailedToLoad()
                }
            }
        )

        adLoader.loadNativeAd()
    }

    /**
     * Builds the native layout and registers each asset view with the NativeAdView before
     * setNativeAd, so the ad can track those views.
     */
    private fun populateNativeAdView(nativeAd: NativeAd): NativeAdView? {
        if (activity.isFinishing || activity.isDestroyed) return null
        val binding = LayoutNativeBannerBinding.inflate(activity.layoutInflater)
        binding.nativeAdView.headlineView = binding.primary
        binding.nativeAdView.bodyView = binding.secondary
        binding.nativeAdView.callToActionView = binding.cta
        binding.nativeAdView.iconView = binding.icon
        binding.nativeAdView.starRatingView = binding.ratingBar

        binding.icon.clipToOutline = true
        binding.primary.text = nativeAd.headline

        // A missing body or call to action becomes INVISIBLE and keeps its space, while a missing
        // icon or rating becomes GONE and collapses.
        if (nativeAd.body == null) {
            binding.secondary.visibility = View.INVISIBLE
        } else {
            binding.secondary.text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            binding.cta.visibility = View.INVISIBLE
        } else {
            binding.cta.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            binding.icon.visibility = View.GONE
        } else {
            binding.icon.setImageDrawable(nativeAd.icon!!.drawable)
        }

        if (nativeAd.starRating == null) {
            binding.ratingBar.visibility = View.GONE
        } else {
            binding.ratingBar.rating = nativeAd.starRating!!.toFloat()
        }

        binding.nativeAdView.setNativeAd(nativeAd)

        return binding.root
    }

    /**
     * Resolves the current ad's app ids against allInHouseApps; ids with no match are ignored.
     */
    private fun loadInHouseBanner() {
        Log.d("loadInHouseBanner() called")
        val adIds = currentAd?.apps?.filterNotNull() ?: emptyList()
        // Both early returns show nothing and start no timer, so the rotation stops here until the
        // host acts.
        if (adIds.isEmpty()) {
            Log.e(TAG, "loadInHouseBanner: No Ad IDs returned for the in house ad type.")
            return
        }

        val filteredInHouseApps = allInHouseApps.filter { adIds.contains(it.id) }
        if (filteredInHouseApps.isEmpty()) {
            Log.e(TAG, "loadInHouseBanner: No Ad IDs of in house type matched with appDetails array.")
            return
        }

        // Each display picks one of the two layouts with equal chance.
        when (Random.nextInt(2)) {
            0 -> displayInHouseSimpleBanner(filteredInHouseApps)
            1 -> displayInHouseMultipleAdBanner(filteredInHouseApps)
        }
    }

    private fun displayInHouseSimpleBanner(filteredInHouseApps: List<AppDetail>) {
        Log.d("displayInHouseSimpleBanner() called")
        if (activity.isFinishing || activity.isDestroyed) return
        // Shows one random matching app; its Play Store link falls back to an empty package name
        // when none is set.
        val appDetail = filteredInHouseApps.random()
        val layoutName = "SimpleBanner"
        val adBinding = LayoutBannerAdBinding.inflate(activity.layoutInflater, null, false)
        val param = mapOf(
            "adType" to BannerAdType.inHouseBanner.toString(),
            "adLayout" to layoutName
        )

        adBinding.btnInstall.applyTint(appDetail.primaryColor)
        adBinding.ivAppIcon.load(appDetail.appIconUrl ?: "")
        adBinding.tvAppTitle.text = appDetail.name
        adBinding.tvAppDescription.text = appDetail.shortDescription
        // The click is checked against the activity state because it may fire long after display.
        adBinding.root.setOnClickListener {
            if (activity.isFinishing || activity.isDestroyed) return@setOnClickListener
            AnalyticsManager.logEvent(activity, "adClk", param)
            val packageName = appDetail.packageName ?: ""
            Utils.openAppInPlayStore(activity, packageName, BannerAdType.inHouseBanner.toString(), layoutName)
        }
        // The view is handed over before logging the impression and before the refresh timer
        // starts.
        onAdLoaded(adBinding.root)
        AnalyticsManager.logEvent(activity, "adImp", param)
        startTimerForInHouseAd()
    }

    /**
     * Shows every matching app in a shuffled, scrolling icon row, where each tap opens its own
     * target.
     */
    private fun displayInHouseMultipleAdBanner(filteredInHouseApps: List<AppDetail>) {
        Log.d("displayInHouseMultipleAdBanner() called")
        if (activity.isFinishing || activity.isDestroyed) return
        val layoutName = "MultipleIconBanner"
        val adBinding = LayoutBannerIconAdBinding.inflate(activity.layoutInflater, null, false)
        val param = mapOf(
            "adType" to BannerAdType.inHouseBanner.toString(),
            "adLayout" to layoutName
        )

        adBinding.rvBannerIconAd.adapter = BannerIconAdAdapter(filteredInHouseApps.shuffled()) {
            if (activity.isFinishing || activity.isDestroyed) return@BannerIconAdAdapter
            AnalyticsManager.logEvent(activity, "adClk", param)
            Utils.openAppInPlayStore(activity, it, BannerAdType.inHouseBanner.toString(), layoutName)
        }
        // addMarqueeEffect is an extension declared inside RecyclerViewExtensions, so it is only
        // reachable in this scope.
        with(RecyclerViewExtensions) {
            adBinding.rvBannerIconAd.addMarqueeEffect(true)
        }
        onAdLoaded(adBinding.root)
        AnalyticsManager.logEvent(activity, "adImp", param)
        startTimerForInHouseAd()
    }

    /**
     * Storing the view both exposes it to onDestroy and the visibility toggles and blocks
     * loadNextAd from advancing while it is shown.
     */
    private fun onAdLoaded(view: View) {
        Log.d("onAdLoaded() called")
        adView = view
        callback(view)
    }

    private fun startTimerForInHouseAd() {
        Log.d("startTimerForInHouseAd() called")
        if(inHouseTimerHelper == null) {
            inHouseTimerHelper = CountdownTimerHelper("BannerRefresh", object : CountdownTimerHelper.TimerListener {
                override fun onTimerFinished() {
                    Log.d("MainActivity", "Timer callback triggered!")
                    // Detaching must happen before onDestroy nulls adView, or the old view would
                    // stay in the host layout.
                    removeAdViewFromLayout()
                    onDestroy()
                    // Since onDestroy cleared currentAd, this restarts the rotation at the first
                    // ad rather than the next one.
                    loadNextAd()
                }
            })
        }

        // The refresh duration falls back to 30 when the configuration leaves it unset.
        inHouseTimerHelper?.startTimer(bannerAd.inHouseBannerAdRefresh ?: 30)
    }

    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called")
        if(thresholdTimerHelper == null) {
            thresholdTimerHelper = CountdownTimerHelper("NextBannerAdRequest", object : CountdownTimerHelper.TimerListener {
                override fun onTimerFinished() {
                    Log.d("MainActivity", "Timer callback triggered!")
                    loadNextAd()
                }
            })
        }

        // A new random delay is drawn on every start; with range 10..20, one failure may wait 14
        // and the next 11.
        thresholdTimerHelper?.startTimer(requestThresholdRange.random())
    }

    /**
     * Timers are paused before hiding so a refresh cannot swap ads while the banner is invisible.
     */
    fun hideBanner() {
        Log.d("hideBanner() called")
        onPause()
        (adView as? AdView)?.pause()
        adView?.gone()
    }

    fun showBanner() {
        Log.d("showBanner() called")
        onResume()
        (adView as? AdView)?.resume()
        adView?.visible()
    }

    /**
     * The host layout keeps the view until this removes it from its parent.
     */
    private fun removeAdViewFromLayout() {
        Log.d("removeAdViewFromLayout() called")
        (adView?.parent as? ViewGroup)?.removeView(adView)
    }

    fun onResume() {
        Log.d("onResume() called")
        inHouseTimerHelper?.resumeTimer()
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d("onPause() called")
        inHouseTimerHelper?.pauseTimer()
        thresholdTimerHelper?.pauseTimer()
    }

    /**
     * Releases the current SDK view, resets the rotation position and stops both timers. It does
     * not detach the view from its parent. The same method serves the host's teardown and the
     * in-house refresh.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        if (adView is AdView) {
            (adView as AdView).destroy()
        } else if (adView is NativeAdView) {
            (adView as NativeAdView).destroy()
        }
        adView = null
        currentAd = null
        inHouseTimerHelper?.stopTimer()
        thresholdTimerHelper?.stopTimer()
    }
}
