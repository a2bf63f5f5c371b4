/*
 * Builds its whole screen in code: a vertical list of buttons, then a TextView for the latest
 * result, then a container for the banner. AdManager is created with an empty list and with
 * defaults that cover only banner and interstitial, and init is called only after the layout is
 * set. Every listener callback and button result goes through show, so the last outcome appears
 * both on screen and in the log.
 */
package com.dalrotix.example

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalrotix.lib.AdManager
import com.dalrotix.lib.DefaultAdConfig
import com.dalrotix.lib.data.model.AdModel.AllAds

/**
 * The host app's part: creates AdManager in onCreate, places the banner, and has one button per
 * AdManager call that shows what its callback returned.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any button exists, so click handlers and onDestroy can rely on
     * it.
     */
    private lateinit var adManager: AdManager
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val bannerContainer = FrameLayout(this)
        result = TextView(this)
        val defaultAdConfig = DefaultAdConfig(
            bannerAd = AllAds.BannerAd(listOf(AllAds.Ad("banner", "default-banner"))),
            interstitialAd = AllAds.InterstitialAd(listOf(AllAds.Ad("interstitial", "default-interstitial"))),
        )
        adManager = AdManager(this, emptyList(), defaultAdConfig, object : AdManager.AdListener {
            override fun onInitializationComplete() = show("onInitializationComplete")

            // addView throws if the view still has a parent, so the view is first detached from
            // any earlier container.
            override fun onBannerAdLoaded(view: View) {
                (view.parent as? ViewGroup)?.removeView(view)
                // A reloaded banner replaces the old one instead of stacking below it.
                bannerContainer.removeAllViews()
                bannerContainer.addView(view)
                show("Banner placed: ${view.javaClass.simpleName}")
            }
        })
        // Buttons are added in call order, which is also the order in which ExampleRun clicks
        // them.
        fun button(label: String, action: () -> Unit) =
            layout.addView(Button(this).apply { text = label; setOnClickListener { action() } })
        button("Box dialog") { adManager.showBoxDialog { show("showBoxDialog returned $it") } }
        button("Interstitial") { adManager.showInterstitialAds { show("showInterstitialAds returned") } }
        button("Level complete") { adManager.showLevelCompleteAds { show("showLevelCompleteAds returned") } }
        button("Rewarded") {
            adManager.showRewardedAds("coins") { key, earned -> show("showRewardedAds returned $key, $earned") }
        }
        button("Rewarded interstitial") {
            adManager.showRewardedInterstitialAds("lives") { key, earned -> show("showRewardedInterstitialAds returned $key, $earned") }
        }
        button("More apps") { adManager.showMoreApps() }
        layout.addView(result)
        layout.addView(bannerContainer)
        setContentView(layout)
        adManager.init()
    }

    private fun show(message: String) {
        result.text = message
        Log.i("Example", message)
    }

    override fun onDestroy() {
        adManager.destroy()
        super.onDestroy()
    }
}
