/*
 * Shared Robolectric setup for AdManager tests. start builds a host activity and creates AdManager
 * with a listener that records initializations and delivered banners. It then points remote config
 * at a local HTTP server serving an AdModel and calls init. Tests drive the main looper with
 * waitUntil or advance, and read results from the log through logs and logged. The server is
 * replaced on each serve and stopped after each test.
 */
package com.dalrotix.lib

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdModel.AllAds
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Starts AdManager in an activity's onCreate, as a host app does, against an ad-config server on
 * 127.0.0.1 that remote config points at.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AdTestBase {
    /**
     * Replaced on every start call; activity always reads the current controller's activity.
     */
    lateinit var controller: ActivityController<AppCompatActivity>
    val activity: AppCompatActivity get() = controller.get()
    lateinit var adManager: AdManager
    val banners = mutableListOf<View>()
    var initializations = 0
    /**
     * An extra hook run after each initialization callback; by default it does nothing.
     */
    var onInitialized = {}
    private var server: HttpServer? = null

    /**
     * Ids 1 and 2 are the values that the apps lists of ad entries refer to.
     */
    val apps = listOf(
        AppDetail(1, "Puzzle", "com.games.puzzle", "", "Blocks", "#FF5722", "portrait"),
        AppDetail(2, "Racer", "com.games.racer", "", "Cars", "#3F51B5", "landscape"),
    )

    fun ad(adType: String, adUnitId: String? = null, apps: List<Int?>? = null) = AllAds.Ad(adType, adUnitId, apps)

    /**
     * Wraps allAds in an AdModel for this package, with the two test apps and fixed colors.
     */
    fun model(allAds: AllAds, appVersion: Int? = null, internetRequired: Boolean? = null, moreApps: Boolean? = null) =
        AdModel(activity.packageName, appVersion, internetRequired, "#000000", "#FFFFFF", apps, allAds, AdModel.MoreApps(moreApps))

    /** Serves [body] with [status] for every package and points remote config at the server. */
    fun serve(body: String, status: Int = 200) {
        server?.stop(0)
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path under the apps context gets the same body and status, so the package
            // named in the request doesn't matter.
            createContext("/apps/") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        FirebaseRemoteConfig.getInstance()
            .setDefaultsAsync(mapOf(RemoteConfigManager.KEY_BASE_URL to "http://127.0.0.1:${server!!.address.port}/apps/"))
    }

    /**
     * Builds the activity, creates AdManager in onCreate, serves [allAds] (a failing server when
     * null) and calls init(). An activity from an earlier call is destroyed first.
     */
    fun start(allAds: AllAds? = null, defaultAdConfig: DefaultAdConfig = DefaultAdConfig(), build: (AdModel) -> AdModel = { it }) {
        ShadowLog.stream = System.out
        // A second start within one test tears down the previous manager and activity first.
        if (::controller.isInitialized) {
            adManager.destroy()
            controller.pause().stop().destroy()
        }
        banners.clear()
        initializations = 0
        // AdManager is built after create and before start and resume, the point a host reaches in
        // its onCreate.
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        adManager = AdManager(activity, emptyList(), defaultAdConfig, object : AdManager.AdListener {
            override fun onInitializationComplete() {
                initializations++
                onInitialized()
            }

            override fun onBannerAdLoaded(view: View) {
                banners += view
            }
        })
        controller.start().resume().visible()
        // With no ads, an empty 500 response makes the config fetch fail.
        if (allAds == null) serve("", 500) else serve(Gson().toJson(build(model(allAds))))
        adManager.init()
    }

    /** Runs the main looper, letting the server and other threads answer, until [condition]. */
    fun waitUntil(condition: () -> Boolean) {
        // A ten-second deadline fails the test instead of letting it hang.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping gives the server and loader threads time to post their results.
            Thread.sleep(5)
        }
    }

    /**
     * Moves the main looper's clock forward, running timers and delayed posts that fall due within
     * that time.
     */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun logs(text: String) = ShadowLog.getLogs().count { text in it.msg }

    fun logged(text: String) = logs(text) > 0

    @After
    fun stopServer() {
        server?.stop(0)
    }
}
