// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
// serves: the types and members this library calls, and no more. No ads are fetched: a request
// fails when its ad unit id is empty or the device has no active network, and succeeds otherwise.
// Every result is delivered later on the main looper, never inside the call that asked.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    var requestConfiguration = RequestConfiguration.Builder().build()
        private set

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = listOf<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>?) = apply { this.testDeviceIds = testDeviceIds.orEmpty() }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * The SDK works out the height from the device's screen. This stub gives 90 for widths of
         * 728 or more and 50 otherwise, so a width of 360 gives 360 by 50.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, if (width >= 728) 90 else 50)
    }
}

open class AdError(val code: Int, val message: String) {
    override fun toString() = "${javaClass.simpleName}(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

class RewardItem(val amount: Int, val type: String) {
    override fun toString() = "RewardItem(amount=$amount, type=$type)"
}

/**
 * A loaded full-screen ad. Showing it reports shown, then the reward (when a listener is given),
 * then dismissed; it fails to show once the activity is gone.
 */
abstract class FullScreenAd internal constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * The SDK waits for the user to watch and close the ad, and takes the reward from the ad
     * unit's settings. This stub runs shown, reward and dismissed in one task, and the reward
     * always has amount 1 and the ad unit id as its type.
     */
    protected fun present(activity: Activity, rewardListener: OnUserEarnedRewardListener?) {
        Handler(Looper.getMainLooper()).post {
            val callback = fullScreenContentCallback
            if (activity.isFinishing || activity.isDestroyed) {
                callback?.onAdFailedToShowFullScreenContent(AdError(0, "The activity is gone"))
            } else {
                Log.d("MobileAds", "Showing ${javaClass.simpleName} for $adUnitId")
                callback?.onAdShowedFullScreenContent()
                rewardListener?.onUserEarnedReward(RewardItem(1, adUnitId))
                callback?.onAdDismissedFullScreenContent()
            }
        }
    }
}

/**
 * Answers a request for adUnitId later on the main looper.
 */
internal fun deliverLoad(context: Context, adUnitId: String, onFailed: (LoadAdError) -> Unit, onLoaded: () -> Unit) {
    @Suppress("DEPRECATION")
    val online = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
    val error = when {
        adUnitId.isEmpty() -> LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "The ad unit id is empty")
        !online -> LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "No active network")
        else -> null
    }
    Handler(Looper.getMainLooper()).post { if (error == null) onLoaded() else onFailed(error) }
}

internal fun <AdT> deliverLoad(context: Context, adUnitId: String, callback: AdLoadCallback<AdT>, make: () -> AdT) =
    deliverLoad(context, adUnitId, callback::onAdFailedToLoad) { callback.onAdLoaded(make()) }
