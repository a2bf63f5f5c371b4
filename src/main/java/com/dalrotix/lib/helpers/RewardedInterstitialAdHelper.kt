/*
 * Shows one rewarded interstitial ad on request by trying each configured ad entry in list order
 * until one loads. A call to showRewardedInterstitialAd stores the reward identifier and callback,
 * puts up a loading dialog and starts loadNextAd. That method picks the next entry after
 * currentAd, and loadAd then picks a loader by the entry's adType. A failed network load moves on
 * to the next entry, and a successful one is shown right away. Results reach the caller through
 * invokeCallback, which dismisses the dialog, resets the shared load and show state through
 * onDestroy, and passes back the identifier with whether a reward was earned.
 */
package com.dalrotix.lib.helpers

import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.R
import com.dalrotix.lib.data.model.AdModel.AllAds.Ad
import com.dalrotix.lib.data.model.AdModel.AllAds.RewardInterstitial
import com.dalrotix.lib.data.model.RewardedInterstitialAdType
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.ui.dialogs.FullScreenDialog
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.Locale

class RewardedInterstitialAdHelper(
    private val activity: FragmentActivity, rewardInterstitial: RewardInterstitial
) {

    /**
     * Null-free ad entries in configured order with duplicates removed; the position of currentAd
     * in this list decides which entry is tried next.
     */
    private var ads = listOf<Ad>()
    /**
     * Null means no entry has been tried yet, so the next loadNextAd starts from the first entry.
     */
    private var currentAd: Ad? = null
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null

    /**
     * Set while a network load is pending so that a second load is not started; it is cleared on
     * load success or failure and by onDestroy.
     */
    private var isRewardVideoLoading = false
    private var isRewardVideoShowing = false

    private var loadingDialog: FullScreenDialog? = null
    private var callback: ((String, Boolean) -> Unit)? = null
    /**
     * Handed back unchanged to the callback so the caller can tell which request a result belongs
     * to.
     */
    private var rewardIdentifier = ""

    init {
        rewardInterstitial.ads?.filterNotNull()?.also { ads = it }
        // distinct keeps the first of any equal entries, so a repeated entry is tried only once.
        ads = ads.distinct()
    }

    private fun loadNextAd() {
        Log.d("loadNextAd() called")
        if (ads.isNotEmpty()) {
            if (currentAd == null) {
                currentAd = ads.first()
            } else {
                // Example: with ads [A, B, C] and currentAd A, index 0 moves on to B; with
                // currentAd C, index 2 + 1 is not below 3, so the caller is told no reward was
                // earned.
                val index = ads.indexOf(currentAd)
                if (index != -1) {
                    if (index + 1 < ads.size) {
                        currentAd = ads[index + 1]
                    } else {
                        invokeCallback(false)
                    }
                }
            }
            loadAd()
        } else {
            invokeCallback(false)
        }
    }

    private fun loadAd() {
        Log.d("loadAd() called")
        getSafe(activity)?.runOnUiThread {
            val adType = currentAd?.adType
            // adType is compared with the enum constants' string forms; an entry matching neither
            // branch starts no load.
            if (adType == RewardedInterstitialAdType.rewardInterstitial.toString()) {
                loadNormalRewardedInterstitial(currentAd?.adUnitId ?: "")
            } else if (adType == RewardedInterstitialAdType.inHouseRewardInterstitial.toString()) {
                loadInHouseRewardedInterstitial()
            }
        }
    }

    private fun loadNormalRewardedInterstitial(adUnitId: String) {
        Log.d("loadNormalRewardedInterstitial() called")
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (isRewardVideoLoading) return
            isRewardVideoLoading = true
            val adRequest = AdRequest.Builder().build()
            RewardedInterstitialAd.load(
                activity, adUnitId, adRequest, object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                        val index = ads.indexOf(currentAd)
                        Log.e(TAG, "Admob ads: RewardedInterstitial onAdLoaded for index: $index")
                        rewardedInterstitialAd = ad
                        isRewardVideoLoading = false
                        // A load is only started after a show request, so a loaded ad is shown at
                        // once.
                        showLoadedRewardedInterstitialAd()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.e(TAG, "onAdFailedToLoad$loadAdError")
                        isRewardVideoLoading = false
                        val index = ads.indexOf(currentAd)
                        Log.e(
                            TAG,
                            String.format(
                                Locale.getDefault(),
                                "onAdFailedToLoad RewardedInterstitial message: (%s), index: (%d)",
                                loadAdError.message,
                                index
                            )
                        )
                        // A failed entry is skipped by advancing to the next one in the list.
                        loadNextAd()
                    }
                })
        }
    }

    private fun loadInHouseRewardedInterstitial() {
        Log.d("loadInHouseRewardedInterstitial() called")
        // In-house entries report no reward without loading anything.
        invokeCallback(false)
    }

    fun showRewardedInterstitialAd(
        rewardIdentifier: String,
        callback: (String, Boolean) -> Unit
    ) {
        Log.d("showRewardedInterstitialAd() called with: rewardIdentifier = $rewardIdentifier")
        this.rewardIdentifier = rewardIdentifier
        this.callback = callback
        if (!activity.isFinishing && !activity.isDestroyed) {
            // The dialog stays up through every retry until invokeCallback dismisses it.
            loadingDialog = FullScreenDialog(activity, R.layout.activity_loading).apply { show() }
            loadNextAd()
        }
    }

    private fun showLoadedRewardedInterstitialAd() {
        Log.d("showLoadedRewardedInterstitialAd() called")
        // Captured by the callbacks below: the reward listener sets it, and dismissal reports it,
        // so the result reflects whether the reward came before the ad closed.
        var isRewardEarned = false
        if (currentAd?.adType == RewardedInterstitialAdType.rewardInterstitial.toString() && rewardedInterstitialAd != null) {
            // An ad already on screen is not shown a second time.
            if (isRewardVideoShowing) {
                Log.d(TAG, "isRewardVideoShowing: true")
                return
            } else {
                rewardedInterstitialAd?.apply {
                    fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            Log.d("onAdFailedToShowFullScreenContent() called with: adError = $adError")
                            invokeCallback(isRewardEarned)
                        }

                        override fun onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent()
                            Log.d("onAdShowedFullScreenContent() called")
                            isRewardVideoShowing = true
                        }

                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            Log.d("onAdDismissedFullScreenContent() called")
                            invokeCallback(isRewardEarned)
                        }
                    }
                }
                if (!activity.isFinishing && !activity.isDestroyed) {
                    rewardedInterstitialAd?.show(activity) { rewardItem ->
                        Log.d("onUserEarnedReward() called with: rewardItem = $rewardItem")
                        isRewardEarned = true
                    }
                }
            }
        } else {
            // With no loaded ad of the network type, the caller is told no reward was earned.
            invokeCallback(isRewardEarned)
        }
    }

    private fun invokeCallback(isRewardEarned: Boolean) {
        Log.d("invokeCallback() called")
        loadingDialog?.dismiss()
        // State is reset before the callback runs, so a new request started from inside the
        // callback begins with currentAd null and both flags false.
        onDestroy()
        callback?.invoke(rewardIdentifier, isRewardEarned)
    }

    /**
     * Clears the ad and the load state, but leaves the dialog, callback and identifier as they
     * are.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        rewardedInterstitialAd = null
        isRewardVideoLoading = false
        isRewardVideoShowing = false
        currentAd = null
    }

    companion object {
        private const val TAG = "RewardedInterstitialAdHelper"
    }

}
