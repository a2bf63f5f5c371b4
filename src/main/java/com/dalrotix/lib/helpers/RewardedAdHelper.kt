/*
 * showRewardedAd stores the identifier and callback, puts up the loading dialog and starts
 * loadNextAd, which moves one entry down the list per failure. The first rewarded entry that loads
 * is shown. Every ending, whether the ad was shown, failed to show or the entries ran out, goes
 * through invokeCallback. currentAd is the only cursor and invokeCallback resets it, so each call
 * starts at the first entry.
 */
package com.dalrotix.lib.helpers

import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.R
import com.dalrotix.lib.data.model.AdModel.AllAds.Ad
import com.dalrotix.lib.data.model.AdModel.AllAds.RewardAd
import com.dalrotix.lib.data.model.RewardedAdType
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.ui.dialogs.FullScreenDialog
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Loads the rewarded ads in list order while a loading dialog is up, shows the first that loads,
 * and tells the caller whether the reward was earned. In-house entries give no reward.
 */
class RewardedAdHelper(private val activity: FragmentActivity, rewardAd: RewardAd) {
    private val ads: List<Ad> = rewardAd.ads?.filterNotNull().orEmpty().distinct()
    private var currentAd: Ad? = null
    private var loadingDialog: FullScreenDialog? = null
    private var callback: ((String, Boolean) -> Unit)? = null
    /**
     * Handed back unchanged as the callback's first argument.
     */
    private var rewardIdentifier = ""

    fun showRewardedAd(rewardIdentifier: String, callback: (String, Boolean) -> Unit) {
        Log.d("showRewardedAd() called with: rewardIdentifier = $rewardIdentifier")
        this.rewardIdentifier = rewardIdentifier
        this.callback = callback
        // When the activity is finishing or destroyed, no dialog or load starts and the callback
        // is not called.
        if (!activity.isFinishing && !activity.isDestroyed) {
            loadingDialog = FullScreenDialog(activity, R.layout.activity_loading).apply { show() }
            loadNextAd()
        }
    }

    private fun loadNextAd() {
        // Example: with [A rewarded, B inHouseRewarded], A failing moves to B, whose type ends the
        // run with false.
        val index = ads.indexOf(currentAd) + 1
        if (index >= ads.size) return invokeCallback(false)
        currentAd = ads[index]
        // When getSafe returns null the step is dropped and no callback follows.
        getSafe(activity)?.runOnUiThread {
            when (currentAd?.adType) {
                // Any type other than rewarded, unknown ones included, ends the run at once with
                // no reward.
                RewardedAdType.rewarded.toString() -> loadRewarded(currentAd?.adUnitId.orEmpty())
                else -> invokeCallback(false)
            }
        }
    }

    private fun loadRewarded(adUnitId: String) {
        Log.d("loadRewarded() called with: adUnitId = $adUnitId")
        RewardedAd.load(activity, adUnitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                Log.e(TAG, "Admob ads: Rewarded onAdLoaded for index: ${ads.indexOf(currentAd)}")
                showLoadedAd(ad)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e(TAG, "onAdFailedToLoad Rewarded message: (${loadAdError.message}), index: (${ads.indexOf(currentAd)})")
                loadNextAd()
            }
        })
    }

    private fun showLoadedAd(ad: RewardedAd) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Set by the show call's reward listener before dismissal, and read when the ad is
        // dismissed or fails to show.
        var isRewardEarned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) = invokeCallback(isRewardEarned)

            override fun onAdDismissedFullScreenContent() = invokeCallback(isRewardEarned)
        }
        ad.show(activity) { isRewardEarned = true }
    }

    private fun invokeCallback(isRewardEarned: Boolean) {
        Log.d("invokeCallback() called with: isRewardEarned = $isRewardEarned")
        // The dialog goes first, then the cursor is reset, then the callback runs, so a new
        // showRewardedAd from the callback starts clean.
        loadingDialog?.dismiss()
        onDestroy()
        callback?.invoke(rewardIdentifier, isRewardEarned)
    }

    fun onDestroy() {
        currentAd = null
    }

    companion object {
        private const val TAG = "RewardedAdHelper"
    }
}
