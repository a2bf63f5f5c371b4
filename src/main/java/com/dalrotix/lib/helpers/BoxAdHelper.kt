/*
 * Rotates through a configured list of box ads, keeping at most one ready view for a modal dialog
 * to show. Construction starts loading the first entry. An AdMob entry builds an AdView that waits
 * in pendingAdView and moves to adView once loaded, while an in-house entry inflates a local promo
 * layout straight into adView. A failed AdMob load moves on at once when the next entry is
 * in-house or the list is exhausted, and otherwise after a random delay from
 * requestThresholdRange. The host forwards onResume, onPause and onDestroy.
 */
package com.dalrotix.lib.helpers

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.BoxAdType
import com.dalrotix.lib.databinding.DialogBoxAdBinding
import com.dalrotix.lib.databinding.LayoutBoxAdBinding
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.extensions.gone
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale

class BoxAdHelper(
    private val activity: FragmentActivity,
    boxAd: AdModel.AllAds.BoxAd,
    private val allInHouseApps: List<AdModel.AppDetail>,
    private val requestThresholdRange: IntRange,
) {
    companion object {
        private const val TAG = "BoxAdHelper"
    }

    private var ads = emptyList<AdModel.AllAds.Ad>()
    private var currentAd: AdModel.AllAds.Ad? = null
    /**
     * Ready ad, either a loaded AdView or an inflated in-house root; while non-null, loadNextAd
     * does not advance.
     */
    private var adView: View? = null
    /**
     * AdView whose request has not reported back yet, kept so onDestroy can destroy it too.
     */
    private var pendingAdView: AdView? = null
    private var thresholdTimerHelper: CountdownTimerHelper? = null

    init {
        // Nulls and duplicates are dropped because positions are found with indexOf, which always
        // returns the first equal entry.
        ads = boxAd.ads?.filterNotNull().orEmpty().distinct()
        loadNextAd()
    }

    /**
     * Moves currentAd to the entry after the current one, or to ads[0] when none is set. Example:
     * with three entries and currentAd at index 1 it moves to index 2, and index 2 has no
     * successor.
     */
    private fun loadNextAd() {
        Log.d("loadNextAd() called")

        if (ads.isNotEmpty()) {
            currentAd?.let {
                val index = ads.indexOf(it)

                if (index != -1) {
                    if (adView != null) return

                    if (index + 1 < ads.size) {
                        currentAd = ads[index + 1]
                    } else {
                        // onDestroy clears currentAd, so the loadAd below matches no ad type and
                        // loads nothing; the next call starts again from ads[0].
                        onDestroy()
                    }
                }
            } ?: run {
                currentAd = ads[0]
            }

            loadAd()
        }
    }

    /**
     * Both loaders build views, so the work is posted to the UI thread; a null or unmatched adType
     * does nothing.
     */
    private fun loadAd() {
        Log.d("loadAd() called")

        getSafe(activity)?.runOnUiThread {
            when (currentAd?.adType) {
                BoxAdType.box.toString() -> loadNormalBox(currentAd?.adUnitId.orEmpty())
                BoxAdType.inHouseBox.toString() -> loadInHouseBox()
            }
        }
    }

    private fun loadNormalBox(adUnitId: String) {
        Log.d("loadNormalBox() called with: adUnitId = $adUnitId")

        if (activity.isFinishing || activity.isDestroyed) return

        AdView(activity).apply {
            pendingAdView = this
            setAdSize(AdSize.MEDIUM_RECTANGLE)
            this.adUnitId = adUnitId
            loadAd(AdRequest.Builder().build())
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    val index = ads.indexOf(currentAd)
                    Log.e(TAG, "Admob ads: BoxAd onAdLoaded for index: $index")
                    pendingAdView = null
                    this@BoxAdHelper.adView = this@apply
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    val index = ads.indexOf(currentAd)
                    Log.e(
                        TAG,
                        String.format(
                            Locale.getDefault(),
                            "onAdFailedToLoad BoxAd message: (%s), index: (%d)",
                            loadAdError.message,
                            index
                        )
                    )
                    pendingAdView = null
                    this@BoxAdHelper.onAdFailedToLoad()
                }
            }
        }
    }

    /**
     * Example: with box A then in-house B, a failure of A loads B at once; with box A then box C
     * it waits a random value from requestThresholdRange, say 7 from 5..10, before moving to C.
     */
    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called")

        if (isNextAdInHouse()) {
            loadNextAd()
        } else {
            startTimerForThreshold()
        }
    }

    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called")

        // Created on the first failure and reused afterwards; each failure draws a new random
        // delay.
        if (thresholdTimerHelper == null) {
            thresholdTimerHelper = CountdownTimerHelper("NextBoxAdRequest", object : CountdownTimerHelper.TimerListener {
                override fun onTimerFinished() {
                    Log.d("MainActivity", "Timer callback triggered!")
                    loadNextAd()
                }
            })
        }

        thresholdTimerHelper?.startTimer(requestThresholdRange.random())
    }

    /**
     * Also true when currentAd is the last entry; false when currentAd is null or not in the list.
     */
    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called")
        val index = ads.indexOf(currentAd)

        if (index != -1) {
            return if (index + 1 < ads.size) ads[index + 1].adType == BoxAdType.inHouseBox.toString() else true
        }

        return false
    }

    /**
     * Nothing is fetched over the network, so adView is ready when this returns. If the entry
     * lists no app IDs or none match allInHouseApps, adView stays null and the rotation only moves
     * again when a dismissed dialog resets it.
     */
    private fun loadInHouseBox() {
        Log.d("loadInHouseBox() called")

        if (activity.isFinishing || activity.isDestroyed) return

        val adIds = currentAd?.apps?.filterNotNull().orEmpty()

        if (adIds.isEmpty()) {
            Log.e(TAG, "loadInHouseBox: No Ad IDs returned for the in house ad type.")
            return
        }

        val appDetails = allInHouseApps.filter { it.id in adIds }

        if (appDetails.isEmpty()) {
            Log.e(TAG, "loadInHouseBox: No Ad IDs of in house type matched with appDetails array.")
            return
        }

        // One matching app is picked at random on each load.
        val appDetail = appDetails.random()
        val binding = LayoutBoxAdBinding.inflate(activity.layoutInflater, null, false)
        val extras = mapOf(
            "adType" to BoxAdType.inHouseBox.toString(),
            "adLayout" to "SimpleBoxBanner"
        )
        binding.btnInstall.applyTint(appDetail.primaryColor)
        binding.ivAppIcon.load(appDetail.appIconUrl.orEmpty())
        binding.tvAppTitle.text = appDetail.name
        binding.tvAppDescription.text = appDetail.shortDescription
        binding.root.setOnClickListener {
            if (activity.isFinishing || activity.isDestroyed) return@setOnClickListener

            AnalyticsManager.logEvent(activity, "adClk", extras)
            Utils.openAppInPlayStore(
                activity,
                appDetail.packageName.orEmpty(),
                BoxAdType.inHouseBox.toString(),
                "SimpleBoxBanner"
            )
        }

        adView = binding.root
    }

    /**
     * callback gets true for the positive button and false for the negative one, after the dialog
     * is dismissed.
     */
    fun showBoxDialog(callback: (onPositiveButtonClick: Boolean) -> Unit) {
        Log.d("showBoxDialog() called with: callback = $callback")

        if (activity.isFinishing || activity.isDestroyed) return

        val binding = DialogBoxAdBinding.inflate(activity.layoutInflater)
        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(false)
            .create()

        dialog.window?.let {
            // Window features have to be requested before the dialog shows its content, so this
            // runs before show().
            it.requestFeature(Window.FEATURE_NO_TITLE)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setDimAmount(0.9f)
        }

        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Detaching lets the view join the next dialog. In-house ads are single-use: onDestroy
        // clears currentAd, so loadNextAd restarts at ads[0]. A loaded AdMob view stays in adView
        // and is shown again next time.
        dialog.setOnDismissListener {
            removeAdViewFromLayout()

            if (isCurrentInHouseAd()) {
                onDestroy()
                loadNextAd()
            }
        }

        binding.btnPositive.setOnClickListener {
            dialog.dismiss()
            callback(true)
        }

        binding.btnNegative.setOnClickListener {
            dialog.dismiss()
            callback(false)
        }

        adView?.let {
            // A view can have only one parent, so it leaves any earlier dialog's layout first.
            removeAdViewFromLayout()
            binding.adLayout.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // Impressions are logged here only for in-house ads.
            if (isCurrentInHouseAd()) {
                val extras = mapOf(
                    "adType" to BoxAdType.inHouseBox.toString(),
                    "adLayout" to "SimpleBoxBanner"
                )
                AnalyticsManager.logEvent(activity, "adImp", extras)
            }
        } ?: binding.adLayout.gone()
    }

    private fun isCurrentInHouseAd(): Boolean {
        return currentAd?.adType == BoxAdType.inHouseBox.toString()
    }

    private fun removeAdViewFromLayout() {
        (adView?.parent as? ViewGroup)?.removeView(adView)
    }

    /**
     * Only an AdView gets lifecycle calls; the in-house view is a plain View.
     */
    fun onResume() {
        Log.d("onResume() called")
        (adView as? AdView)?.resume()
    }

    fun onPause() {
        Log.d("onPause() called")
        (adView as? AdView)?.pause()
    }

    /**
     * Also resets the rotation: clearing currentAd makes the next loadNextAd begin at ads[0], and
     * stopping the timer keeps a pending retry from firing.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        (adView as? AdView)?.destroy()
        adView = null
        pendingAdView?.destroy()
        pendingAdView = null
        currentAd = null
        thresholdTimerHelper?.stopTimer()
    }
}
