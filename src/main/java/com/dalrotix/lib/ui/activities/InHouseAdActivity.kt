/*
 * Shows one promoted app, or a grid of several, full screen as an in-house interstitial, built
 * from JSON extras of the starting intent. onCreate picks the layout by whether KEY_GAMES_TO_SHOW
 * is present, hides the close button until a CountdownTimerHelper fires, and logs an impression.
 * Every install tap goes through openStore, which logs a click and then opens the store page. The
 * timer is kept in a field so onDestroy can stop it. Concrete screens are empty subclasses whose
 * simple names label the analytics events and the store referrer.
 */
package com.dalrotix.lib.ui.activities

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.R
import com.dalrotix.lib.data.adapter.BannerIconAdAdapter
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.data.model.InterstitialAdType
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.gone
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.extensions.visible
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * An in-house interstitial screen: the app of KEY_GAME_TO_SHOW, or every app of
 * KEY_GAMES_TO_SHOW in a grid. The close button shows after KEY_CLOSE_BUTTON_TIMER seconds, and
 * the screen keeps the orientation it was opened in.
 */
abstract class InHouseAdActivity : AppCompatActivity() {
    private val adType = InterstitialAdType.inHouseInterstitial.toString()
    /**
     * adLayout is the runtime subclass's simple name, so each subclass reports its own layout in
     * both the impression event and the click event.
     */
    private val params by lazy { mapOf("adType" to adType, "adLayout" to javaClass.simpleName) }
    private var closeTimer: CountdownTimerHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, which matches neither orientation constant, so keepOrientation
        // leaves the requested orientation unchanged.
        keepOrientation(intent.getIntExtra("orientation", 0))
        val games = intent.getStringExtra("KEY_GAMES_TO_SHOW")
        if (games != null) {
            setContentView(R.layout.activity_grid_all_games)
            // The TypeToken keeps the element type, so Gson builds AppDetail objects rather than
            // untyped maps; each grid item hands a package name to openStore.
            val apps: List<AppDetail> = Gson().fromJson(games, object : TypeToken<List<AppDetail>>() {}.type)
            findViewById<RecyclerView>(R.id.rvGames).adapter = BannerIconAdAdapter(apps) { openStore(it) }
        } else {
            setContentView(R.layout.activity_in_house_ad)
            val app = Gson().fromJson(intent.getStringExtra("KEY_GAME_TO_SHOW"), AppDetail::class.java)
            findViewById<ImageView>(R.id.ivAppIcon).load(app.appIconUrl.orEmpty())
            findViewById<TextView>(R.id.tvAppTitle).text = app.name
            findViewById<TextView>(R.id.tvAppDescription).text = app.shortDescription
            findViewById<Button>(R.id.btnInstall).apply {
                applyTint(app.primaryColor)
                setOnClickListener { openStore(app.packageName.orEmpty()) }
            }
        }
        val close = findViewById<View>(R.id.btnClose)
        // The button starts hidden, and only the timer's finish callback below shows it again.
        close.gone()
        close.setOnClickListener { finish() }
        // The listener captures the close view, which is why onDestroy stops the timer; an absent
        // extra passes 0 as the delay.
        closeTimer = CountdownTimerHelper("InHouseAdClose", object : CountdownTimerHelper.TimerListener {
            override fun onTimerFinished() = close.visible()
        }).apply { startTimer(intent.getIntExtra("KEY_CLOSE_BUTTON_TIMER", 0)) }
        AnalyticsManager.logEvent(this, "adImp", params)
    }

    /**
     * Logs the click before leaving the screen, then opens the store with this screen's ad type
     * and subclass name as the referrer campaign.
     */
    private fun openStore(packageName: String) {
        AnalyticsManager.logEvent(this, "adClk", params)
        Utils.openAppInPlayStore(this, packageName, adType, javaClass.simpleName)
    }

    override fun onDestroy() {
        // Stops the countdown so its finish callback doesn't run after the screen is gone.
        closeTimer?.stopTimer()
        super.onDestroy()
    }
}

/**
 * Locks the screen to the orientation (a Configuration.ORIENTATION_ value) it was opened in.
 */
internal fun AppCompatActivity.keepOrientation(orientation: Int) {
    // The sensor variants still let the device turn between the two landscape, or the two
    // portrait, directions while the axis stays locked.
    requestedOrientation = when (orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else -> requestedOrientation
    }
}

/**
 * Each subclass gives the same screen a distinct class, so its simple name becomes the adLayout in
 * analytics and the campaign in the store referrer.
 */
class PortraitActivityForLandscapeGame : InHouseAdActivity()

class PortraitActivityForPortraitGame : InHouseAdActivity()

class PortraitActivityForGameBanner : InHouseAdActivity()

class LandscapeActivityForLandscapeGame : InHouseAdActivity()

class LandscapeActivityForPortraitGame : InHouseAdActivity()

class LandscapeActivityForPortraitGame2 : InHouseAdActivity()

class GridActivityForAllGameList : InHouseAdActivity()
