/*
 * Runs a waterfall of interstitial ads for one FragmentActivity over an ordered list of entries,
 * each an AdMob interstitial, an AdMob native ad shown full screen, or an in-house promotion.
 * setAdData stores the settings and loads the first entry. A failed load moves straight on when
 * the next entry is in-house, and otherwise waits a random countdown before trying the next one.
 * showInterstitialAd checks a time gap kept in SharedPreferences and shows whatever the current
 * entry has loaded; once the ad or launched screen closes, it clears state, reloads from the first
 * entry and calls the caller back. currentAd marks the position, one slot per ad kind holds the
 * loaded ad, and the companion flag is shared by all instances.
 */
package com.dalrotix.lib.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.NativeAdPool
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdModel.AllAds.Ad
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.data.model.InterstitialAdType
import com.dalrotix.lib.data.model.LevelCompleteAdType
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.extensions.toJsonList
import com.dalrotix.lib.ui.activities.GridActivityForAllGameList
import com.dalrotix.lib.ui.activities.LandscapeActivityForLandscapeGame
import com.dalrotix.lib.ui.activities.LandscapeActivityForPortraitGame
import com.dalrotix.lib.ui.activities.LandscapeActivityForPortraitGame2
import com.dalrotix.lib.ui.activities.NativeAdActivity
import com.dalrotix.lib.ui.activities.PortraitActivityForGameBanner
import com.dalrotix.lib.ui.activities.PortraitActivityForLandscapeGame
import com.dalrotix.lib.ui.activities.PortraitActivityForPortraitGame
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import java.util.Locale
import kotlin.reflect.KClass

/**
 * Build it while the activity is still being created: the init block registers an activity result
 * launcher, and androidx only allows that before the activity reaches STARTED.
 */
class InterstitialAdHelper(private val activity: FragmentActivity) {

    /**
     * Non-null, de-duplicated entries in waterfall order; positions are found with indexOf, so
     * each entry has to occur once for advancing to work.
     */
    private var ads = listOf<Ad>()
    private var admobInterstitialAd: InterstitialAd? = null
    private var admobNativeAd: NativeAd? = null
    private var inHouseInterstitialAd: AppDetail? = null
    private var allInHouseApps = listOf<AppDetail>()
    /**
     * Seconds passed to the in-house screens; 5 when the config gives none.
     */
    private var closeButtonTimer = 5
    /**
     * Minimum gap between shows in seconds, checked by canShowAd; 0 turns the gap off.
     */
    private var interstitialThreshold = 0
    /**
     * Entry being loaded or shown; null means the next loadNextAd starts over at the first entry.
     */
    private var currentAd: Ad? = null
    /**
     * Bounds for the random value passed to CountdownTimerHelper before a retry; 0..0 until
     * setAdData runs.
     */
    private var requestThresholdRange = 0..0
    /**
     * Caller's continuation from the latest showInterstitialAd, run after the ad or screen is
     * dismissed.
     */
    private var callback: (() -> Unit)? = null
    private var resultLauncher: ActivityResultLauncher<Intent>? = null

    private var thresholdTimerHelper: CountdownTimerHelper? = null

    /**
     * Runs when an in-house screen or NativeAdActivity returns, whatever its result code: it
     * restarts the waterfall before resuming the caller, so a fresh ad is already loading.
     */
    init {
        resultLauncher = getSafe(activity)?.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            resetAndLoadAd()
            callback?.invoke()
        }
    }

    fun setAdData(
        interstitialAd: AdModel.AllAds.InterstitialAd,
        allInHouseApps: List<AppDetail>,
        interstitialThreshold: Int?,
        requestThresholdRange: IntRange
    ) {
        // A null list keeps the entries from an earlier call instead of clearing them.
        interstitialAd.ads?.let { ads = it.filterNotNull() }
        // distinct compares by equals; duplicates would make indexOf return the first copy every
        // time, so advancing would loop.
        ads = ads.distinct()
        this.allInHouseApps = allInHouseApps
        this.requestThresholdRange = requestThresholdRange
        this.interstitialThreshold = interstitialThreshold ?: 0
        this.closeButtonTimer = interstitialAd.interstitialCloseTimer ?: 5
        loadNextAd()
    }

    /**
     * With no current entry it picks the first, otherwise the one after it. Past the last entry
     * onDestroy clears currentAd, so the following loadAd matches no type and loading stops until
     * resetAndLoadAd runs from showInterstitialAd. An entry no longer in the list (index -1) is
     * loaded again as it is, and an empty list loads nothing.
     */
    private fun loadNextAd() {
        Log.d("loadNextAd() called")
        if (ads.isNotEmpty()) {
            val currIndex = ads.indexOf(currentAd)
            if (currentAd == null) {
                currentAd = ads.first()
            } else if (currIndex != -1) {
                val nextIndex = currIndex + 1
                if (nextIndex < ads.size) {
                    currentAd = ads[nextIndex]
                } else {
                    onDestroy()
                }
            }
            loadAd()
        }
    }

    /**
     * Posted to the UI thread, so it also works when reached from the countdown's finish callback.
     * Each ad kind has an interstitial name and a level-complete name that load the same way; a
     * null or unknown type loads nothing.
     */
    private fun loadAd() {
        Log.d("loadAd() called")
        getSafe(activity)?.runOnUiThread {
            val adType = currentAd?.adType
            when {
                adType == InterstitialAdType.interstitial.toString()
                        || adType == LevelCompleteAdType.levelCompleted.toString() -> {
                    // A missing unit id becomes an empty string rather than skipping the request.
                    loadNormalInterstitial(currentAd?.adUnitId.orEmpty())
                }

                adType == InterstitialAdType.nativeInterstitial.toString()
                        || adType == LevelCompleteAdType.nativeLevelCompleted.toString() -> {
                    loadNativeInterstitial(currentAd?.adUnitId.orEmpty())
                }

                adType == InterstitialAdType.inHouseInterstitial.toString()
                        || adType == LevelCompleteAdType.inHouseLevelCompleted.toString() -> {
                    loadInHouseInterstitial()
                }
            }
        }
    }

    private fun loadNormalInterstitial(adUnitId: String) {
        Log.d("loadNormalInterstitial() called with: adUnitId = $adUnitId")
        // No request is made for a finishing or destroyed activity; then neither load callback
        // runs, so no retry is scheduled.
        if (!activity.isFinishing && !activity.isDestroyed) {
            InterstitialAd.load(
                activity, adUnitId,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        val index = ads.indexOf(currentAd)
                        val message = String.format(
                            Locale.getDefault(),
                            "onAdFailedToLoad Interstitial message: (%s), index: (%d)", loadAdError.message, index
                        )
                        Log.e(TAG, message)
                        onAdFailedToLoad()
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        super.onAdLoaded(interstitialAd)
                        val index = ads.indexOf(currentAd)
                        Log.e(TAG, "Admob ads: Interstitial onAdLoaded for index: $index")
                        // The loaded ad stays here until onDestroy or resetAndLoadAd clears it;
                        // showInterstitialAd only checks it for null.
                        admobInterstitialAd = interstitialAd
                    }
                }
            )
        }
    }

    /**
     * Shared by both AdMob load failures; decides whether the waterfall advances now or after the
     * countdown.
     */
    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called")
        if (isNextAdInHouse()) {
            loadNextAd()
        } else {
            startTimerForThreshold()
        }
    }

    /**
     * True when the entry after the current one is in-house, or when the current one is the last,
     * so those cases advance at once. Example: with [interstitial, inHouseInterstitial] a failure
     * at index 0 gives true; with [interstitial, nativeInterstitial] it gives false and the
     * countdown runs first. A current entry not in the list gives false.
     */
    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called")
        val currIndex = ads.indexOf(currentAd)
        if (currIndex != -1) {
            val nextIndex = currIndex + 1
            return if (nextIndex < ads.size) {
                ads[nextIndex].adType == InterstitialAdType.inHouseInterstitial.toString()
                        || ads[nextIndex].adType == LevelCompleteAdType.inHouseLevelCompleted.toString()
            } else {
                true
            }
        }
        return false
    }

    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called")
        // The helper is created once and reused. Each failure restarts it with a fresh random
        // value, e.g. a range of 10..30 may give 17, and when it finishes, loadNextAd moves to the
        // next entry.
        if (thresholdTimerHelper == null) {
            thresholdTimerHelper = CountdownTimerHelper(
                "NextInterstitialAdRequest",
                object : CountdownTimerHelper.TimerListener {
                    override fun onTimerFinished() {
                        Log.d("MainActivity", "Timer callback triggered!")
                        loadNextAd()
                    }
                }
            )
        }
        // showInterstitialAd reads isRunning to avoid a second request while this countdown is
        // pending.
        thresholdTimerHelper?.startTimer(requestThresholdRange.random())
    }

    private fun loadNativeInterstitial(adUnitId: String) {
        Log.d("loadNativeInterstitial() called with: adUnitId = $adUnitId")
        if (!activity.isFinishing && !activity.isDestroyed) {
            // The pool object is not kept in a field; the outcome arrives through the listener,
            // which either stores the ad or joins the shared failure path.
            NativeAdPool(
                activity,
                adUnitId,
                object : NativeAdPool.OnPoolRefreshedListener {
                    override fun onPoolRefreshed(nativeAd: NativeAd) {
                        val index = ads.indexOf(currentAd)
                        Log.d(TAG, "NativeAd: onAdLoaded() called for index: $index")
                        admobNativeAd = nativeAd
                    }

                    override fun onAdFailedToLoad(message: String) {
                        val index = ads.indexOf(currentAd)
                        Log.d(
                            TAG,
                            "onAdFailedToLoad() NativeAd message: $message, index: $index"
                        )
                        onAdFailedToLoad()
                    }
                }
            ).loadNativeAd()
        }
    }

    private fun loadInHouseInterstitial() {
        Log.d("loadInHouseInterstitial() called")
        // The entry's app ids, which select rows of allInHouseApps by id.
        val inHouseAdIds = currentAd?.apps.orEmpty().filterNotNull()
        // Both early returns leave inHouseInterstitialAd null without calling onAdFailedToLoad, so
        // the waterfall stays on this entry and a later show falls back to the caller's callback.
        if (inHouseAdIds.isEmpty()) {
            Log.e(TAG, "loadInHouseInterstitial: No Ad IDs returned for the in house ad type.")
            return
        }
        val inHouseAdList = allInHouseApps.filter { inHouseAdIds.contains(it.id) }
        if (inHouseAdList.isEmpty()) {
            Log.e(
                TAG,
                "loadInHouseInterstitial: No Ad IDs of in house type matched with appDetails array."
            )
            return
        }
        // One matching app is picked at random per load; its images are cached only while the
        // activity is alive.
        inHouseInterstitialAd = inHouseAdList.random()
        if (!activity.isFinishing && !activity.isDestroyed) {
            inHouseInterstitialAd?.preloadImagesInCache(activity)
        }
    }

    /**
     * The callback is stored first because the dismissal and result paths read the field later. If
     * the activity is finishing or destroyed, nothing happens, not even the callback. When the
     * current entry's ad is not ready, the match falls through to the shared fallback at the end.
     */
    fun showInterstitialAd(callBack: () -> Unit) {
        Log.d("showInterstitialAd() called")
        callback = callBack
        if (!activity.isFinishing && !activity.isDestroyed) {
            // canShowAd also records the time when it says yes, so the gap counts from this
            // attempt even if no ad turns out to be loaded.
            if (!canShowAd()) {
                isInterstitialShown = false
                callBack()
                return
            }

            val type = currentAd?.adType
            when {
                type == InterstitialAdType.interstitial.toString()
                        || type == LevelCompleteAdType.levelCompleted.toString() -> {
                    if (admobInterstitialAd != null) {
                        isInterstitialShown = true
                        // Set before show so that dismissal, or a failure to show, reloads from
                        // the first ad and then resumes the caller.
                        admobInterstitialAd?.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent()
                                    resetAndLoadAd()
                                    callback?.invoke()
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    super.onAdFailedToShowFullScreenContent(adError)
                                    isInterstitialShown = false
                                    resetAndLoadAd()
                                    callback?.invoke()
                                }
                            }
                        admobInterstitialAd?.show(activity)
                        return
                    }
                }

                type == InterstitialAdType.nativeInterstitial.toString()
                        || type == LevelCompleteAdType.nativeLevelCompleted.toString() -> {
                    if (admobNativeAd != null) {
                        isInterstitialShown = true
                        (activity.application as? BaseApplication)?.nativeAd = admobNativeAd
                        val orientation = activity.resources.configuration.orientation
                        val intent = Intent(activity, NativeAdActivity::class.java)
                        intent.putExtra("orientation", orientation)
                        resultLauncher?.launch(intent)
                        return
                    }
                }

                type == InterstitialAdType.inHouseInterstitial.toString()
                        || type == LevelCompleteAdType.inHouseLevelCompleted.toString() -> {
                    if (inHouseInterstitialAd != null) {
                        isInterstitialShown = true
                        val orientation = activity.resources.configuration.orientation
                        // Candidate screens depend on the device and the game orientation
                        val activitiesClasses = mutableListOf<KClass<out Activity>>()
                        // Portrait gives 2 or 3 candidates and landscape gives 1 to 3, depending
                        // on whether gameOrientation matches either constant; any other device
                        // orientation leaves the list empty.
                        when (orientation) {
                            Configuration.ORIENTATION_PORTRAIT -> {
                                when {
                                    inHouseInterstitialAd?.gameOrientation == Constant.landscape -> {
                                        activitiesClasses.add(PortraitActivityForLandscapeGame::class)
                                    }

                                    inHouseInterstitialAd?.gameOrientation == Constant.portrait -> {
                                        activitiesClasses.add(PortraitActivityForPortraitGame::class)
                                    }
                                }
                                activitiesClasses.add(PortraitActivityForGameBanner::class)
                                activitiesClasses.add(GridActivityForAllGameList::class)
                            }

                            Configuration.ORIENTATION_LANDSCAPE -> {
                                when {
                                    inHouseInterstitialAd?.gameOrientation == Constant.landscape -> {
                                        activitiesClasses.add(LandscapeActivityForLandscapeGame::class)
                                    }

                                    inHouseInterstitialAd?.gameOrientation == Constant.portrait -> {
                                        activitiesClasses.add(LandscapeActivityForPortraitGame::class)
                                        activitiesClasses.add(LandscapeActivityForPortraitGame2::class)
                                    }
                                }
                                activitiesClasses.add(GridActivityForAllGameList::class)
                            }
                        }
                        if (activitiesClasses.isNotEmpty()) {
                            // Each candidate is equally likely; e.g. a portrait device with a
                            // landscape game picks among three screens.
                            val intentClass = activitiesClasses.random()
                            val intent = Intent(activity, intentClass.java)
                            // The grid gets every in-house app as JSON, while the other screens
                            // get only the chosen app's JSON.
                            if (intentClass == GridActivityForAllGameList::class) {
                                val convertedList = allInHouseApps.toJsonList()
                                intent.putExtra("KEY_GAMES_TO_SHOW", convertedList)
                            } else {
                                val jsonString = inHouseInterstitialAd?.let {
                                    Gson().toJson(it, AppDetail::class.java).formatJson(4)
                                }
                                intent.putExtra("KEY_GAME_TO_SHOW", jsonString)
                            }
                            intent.putExtra("KEY_CLOSE_BUTTON_TIMER", closeButtonTimer)
                            intent.putExtra("orientation", orientation)
                            resultLauncher?.launch(intent)
                            return
                        }
                        // Reached only for an orientation that is neither portrait nor landscape:
                        // the caller resumes with isInterstitialShown still true, and no reload
                        // starts.
                        callback?.invoke()
                        return
                    }
                }
            }

            // Fallback when the current entry has nothing loaded: resume the caller at once, then
            // restart the waterfall from the first entry unless a running countdown will continue
            // it.
            isInterstitialShown = false
            callback?.invoke()
            Log.e("showInterstitialAd: Ad in unavailable")
            if (thresholdTimerHelper?.isRunning == true) {
                Log.e("showInterstitialAd: Next request will be triggered automatically after threshold timer completes")
            } else {
                Log.e("showInterstitialAd: Requesting interstitial ad")
                resetAndLoadAd()
            }
        }
    }

    /**
     * Uses a preferences file named after the package, where -1 means no show recorded. Example: a
     * threshold of 30 gives 30000 ms; if the last show was 12000 ms ago, it returns false and logs
     * 18 seconds left. Returns false for a finishing or destroyed activity.
     */
    private fun canShowAd(): Boolean {
        Log.d("canShowAd() called")
        if (!activity.isFinishing && !activity.isDestroyed) {
            val sharedPreferences = activity.getSharedPreferences(
                activity.packageName, Context.MODE_PRIVATE
            )
            val currentTimeMillis = System.currentTimeMillis()
            val intervalMillis = interstitialThreshold * 1000L
            val lastAdShownTime =
                sharedPreferences.getLong("last_ad_shown_time", -1L)
            if (lastAdShownTime != -1L) {
                if (currentTimeMillis - lastAdShownTime < intervalMillis) {
                    Log.e("Ad not shown. Try again in ${(intervalMillis - (currentTimeMillis - lastAdShownTime)) / 1000} seconds.")
                    return false
                }
            }
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putLong("last_ad_shown_time", currentTimeMillis)
            editor.apply()
            return true
        }
        return false
    }

    private fun resetAndLoadAd() {
        Log.d("resetAndLoadAd() called")
        // Clearing currentAd first is what makes loadNextAd start from the first entry instead of
        // advancing.
        onDestroy()
        loadNextAd()
    }

    /**
     * Drops every loaded ad and the position and stops the countdown, but keeps the entry list,
     * settings, callback and launcher, so setAdData or resetAndLoadAd can start again. It also
     * serves as the internal reset step.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        admobInterstitialAd = null
        admobNativeAd = null
        inHouseInterstitialAd = null
        currentAd = null
        thresholdTimerHelper?.stopTimer()
    }

    companion object {
        private const val TAG = "InterstitialAdHelper"

        /**
         * Shared by every instance: true once an ad or screen is launched, and set false only on
         * the skip, show-failure and not-ready paths, so it stays true after a normal dismissal.
         */
        var isInterstitialShown = false
    }
}
