/*
 * Sets up ads for one FragmentActivity. init() may first ask for the notification permission. A
 * remote config callback then supplies a server base URL, and ad placements are fetched for the
 * app's package. The resulting AdModel is turned into per-format helpers; when it lacks a package
 * name, the last saved response is used instead, or DefaultAdConfig when that fails too. Helpers
 * are built only after consent gathering reports success and MobileAds calls back, and the
 * listener's onInitializationComplete follows, either directly or through the app-open helper. The
 * show methods run on the UI thread, hide the banner while an ad is up and show it again in the
 * ad's callback, while a process-wide lifecycle observer pauses and resumes the banner and box
 * helpers until destroy() releases everything.
 */
package com.dalrotix.lib

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.helpers.ApiHelper
import com.dalrotix.lib.helpers.AppOpenAdHelper
import com.dalrotix.lib.helpers.BannerAdHelper
import com.dalrotix.lib.helpers.BoxAdHelper
import com.dalrotix.lib.helpers.InstallReferrerHelper
import com.dalrotix.lib.helpers.InterstitialAdHelper
import com.dalrotix.lib.helpers.MoreAppsAdHelper
import com.dalrotix.lib.helpers.RewardedAdHelper
import com.dalrotix.lib.helpers.RewardedInterstitialAdHelper
import com.dalrotix.lib.utils.GoogleMobileAdsConsentManager
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.NetworkManager
import com.dalrotix.lib.utils.Utils
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Every helper sits in a nullable field because most are created only once ad data arrives; until
 * then the show methods skip the helper and call the caller's callback directly. The activity is
 * checked for finishing or destroyed before most uses, so calls made after teardown do nothing.
 */
class AdManager(
    private val activity: FragmentActivity,
    private val deviceHashIds: List<String>,
    private val defaultAdConfig: DefaultAdConfig,
    private val adListener: AdListener,
) {
    /**
     * SharedPreferences key under which the last accepted AdModel is stored as formatted JSON;
     * fetchPreviousApiResponse reads it back.
     */
    private val PREVIOUS_API_RESPONSE = "previousApiResponse"
    private val TAG = "AdManager"

    /**
     * onBannerAdLoaded hands over the view produced by BannerAdHelper; onInitializationComplete
     * fires at the end of a successful setupHelpers run.
     */
    interface AdListener {
        fun onInitializationComplete()
        fun onBannerAdLoaded(view: View)
    }

    private var pref: SharedPreferences? = null
    /**
     * Set as soon as consent gathering starts, not when it succeeds; gatherUserConsent uses it to
     * turn away repeat calls.
     */
    private var isConsentGiven = false
    /**
     * Starts from DefaultAdConfig, and a non-null API value replaces it in initializeAdModel; when
     * true, consent gathering waits for connectivity.
     */
    private var isInternetRequired = false
    /**
     * Created lazily by the first gatherUserConsent call, so it takes whatever isInternetRequired
     * held at that moment.
     */
    private var networkManager: NetworkManager? = null
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null
    private var bannerAdHelper: BannerAdHelper? = null
    private var boxAdHelper: BoxAdHelper? = null
    private var interstitialAdHelper: InterstitialAdHelper? = null
    /**
     * A second InterstitialAdHelper fed with the levelCompleteAd data, so level-complete and
     * regular interstitials keep separate state.
     */
    private var levelCompleteAdHelper: InterstitialAdHelper? = null
    private var appOpenAdHelper: AppOpenAdHelper? = null
    private var rewardedAdHelper: RewardedAdHelper? = null
    private var rewardedInterstitialAdHelper: RewardedInterstitialAdHelper? = null
    private var moreAppsAdHelper: MoreAppsAdHelper? = null
    private var processLifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why the
     * launcher is registered here and AdManager has to be built early, for example in onCreate. On
     * a finishing or destroyed activity nothing is set up and every field stays null.
     */
    init {
        activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
            pref = act.getSharedPreferences(act.packageName, Context.MODE_PRIVATE)
            isInternetRequired = defaultAdConfig.internetRequired

            requestPermissionLauncher =
                act.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                    // The result is ignored: granted or denied, setup continues with
                    // initMonetization.
                    initMonetization()
                }

            // These three helpers exist from construction and receive their data later, unlike the
            // banner, box, rewarded and app-open helpers, which setupHelpers creates.
            interstitialAdHelper = InterstitialAdHelper(act)
            levelCompleteAdHelper = InterstitialAdHelper(act)
            moreAppsAdHelper = MoreAppsAdHelper(act)

            // This observer follows the whole process going to the foreground or background, not
            // this activity's own lifecycle; destroy() removes it.
            processLifecycleObserver = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)
                    Log.d("AppLifecycle", "App entered foreground")
                    bannerAdHelper?.onResume()
                    boxAdHelper?.onResume()
                    appOpenAdHelper?.onResume()
                }

                override fun onStop(owner: LifecycleOwner) {
                    super.onStop(owner)
                    Log.d("AppLifecycle", "App entered background")
                    bannerAdHelper?.onPause()
                    boxAdHelper?.onPause()
                }
            }.also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) }
        }
    }

    /**
     * init
     */
    fun init() {
        // Public entry point that starts the whole chain; on a live activity each branch of
        // askNotificationPermission ends in initMonetization, either directly or from the
        // launcher's result.
        Log.e("init() called")
        askNotificationPermission()
    }

    /**
     * askNotificationPermission
     */
    private fun askNotificationPermission() {
        Log.d("askNotificationPermission() called")
        activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && defaultAdConfig.enablePushNotification) {
                if (ContextCompat.checkSelfPermission(
                        act, Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d("askNotificationPermission() called with already granted permission")
                    initMonetization()
                } else if (act.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.d("askNotificationPermission() called shouldShowRequestPermissionRationale")
                    initMonetization()
                } else {
                    // Directly ask for the permission
                    requestPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } else {
                initMonetization()
            }
        }
    }

    /**
     * initMonetization
     */
    private fun initMonetization() {
        Log.d("initMonetization() called")
        // The lambda receives a base URL that may be null, in which case the built-in fallback URL
        // is used.
        RemoteConfigManager { baseURL ->
            val serverBaseURL = baseURL ?: "https://adserver.example/api/accounts/4/apps/"
            Log.e("BaseURL: $serverBaseURL")
            // If getSafe yields null, an empty string is sent to the API as the package name.
            val packageName = getSafe(activity)?.packageName.orEmpty()
            activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
                InstallReferrerHelper(act).fetchReferrerDataIfAvailable { referrerData ->
                    android.util.Log.e(
                        TAG,
                        "ReferrerData: " + Gson().toJson(referrerData, InstallReferrerData::class.java).formatJson(4)
                    )
                }
            }
            // An AdModel response counts as success; any other value is logged as the error, and
            // the saved response is tried instead. The result is handled on the UI thread, so
            // initializeAdModel and everything it starts runs there.
            ApiHelper().getAdPlacements(serverBaseURL, packageName) { response ->
                getSafe(activity)?.let { act ->
                    act.runOnUiThread {
                        if (response is AdModel) {
                            android.util.Log.e(
                                "API Response",
                                Gson().toJson(response, AdModel::class.java).formatJson(4).toString()
                            )
                            initializeAdModel(response)
                        } else {
                            Log.e("Error getting response from API: $response")
                            fetchPreviousApiResponse()
                        }
                    }
                }
            }
        }
    }

    /**
     * initializeAdModel
     */
    private fun initializeAdModel(adModel: AdModel) {
        Log.d("initializeAdModel() called")
        // If PackageName is not returned, the previously saved response is loaded instead
        if (adModel.packageName.isNullOrEmpty()) {
            fetchPreviousApiResponse()
            return
        }

        (activity.application as? BaseApplication)?.also {
            it.primaryColor = adModel.primaryColor
        }
        (activity.application as? BaseApplication)?.also {
            it.secondaryColor = adModel.secondaryColor
        }
        // Save current api response in pref for if api not return data in future, or network is not available
        pref?.edit()?.also {
            // The empty-package case has already returned, so a stored response always carries a
            // package name. A reloaded response passes through here again and is re-saved.
            it.putString(PREVIOUS_API_RESPONSE, Gson().toJson(adModel, AdModel::class.java).formatJson(4))
            it.apply()
        }
        // Inhouse app details
        val inHouseApps = adModel.appDetails?.filterNotNull() ?: emptyList()
        // Only NameNotFoundException from looking up the app's own package is caught; it is
        // printed and setup carries on without the version check.
        try {
            activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
                val packageInfo =
                    act.packageManager.getPackageInfo(act.packageName, 0)
                // A missing appVersion counts as 0 and never triggers an update. For example,
                // server version 12 against installed version 11 shows the dialog, and the inline
                // let's return leaves initializeAdModel: no helper is built and
                // onInitializationComplete is never called.
                if ((adModel.appVersion ?: 0) > PackageInfoCompat.getLongVersionCode(packageInfo)) {
                    showUpdateDialog()
                    return
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // A null server value keeps the current setting, which starts out as the DefaultAdConfig
        // value.
        isInternetRequired = adModel.internetRequired ?: isInternetRequired

        // Without an allAds block no helper is set up, and the listener gets no
        // onInitializationComplete.
        adModel.allAds?.also { allAds ->
            setupHelpers(allAds, inHouseApps)
        }

        // enabled must be exactly true; null counts as off. The helper receives the whole AdModel,
        // not just the moreApps part.
        adModel.moreApps?.takeIf { it.enabled == true }?.also {
            moreAppsAdHelper?.setAdData(adModel)
        }
    }

    /**
     * Fallback for API failures or responses without a package name. A saved copy with a package
     * name goes through initializeAdModel and cannot loop back here, because its package name is
     * non-empty. The !! below is reached only when packageName was non-empty, which implies
     * adModel is non-null.
     */
    private fun fetchPreviousApiResponse() {
        Log.d("fetchPreviousApiResponse() called")
        val adModel: AdModel? =
            pref?.getString(PREVIOUS_API_RESPONSE, null)?.let { previousResponseJson ->
                Gson().fromJson<AdModel>(previousResponseJson, object : TypeToken<AdModel?>() {}.type)
            }
        if (adModel?.packageName.isNullOrEmpty()) {
            initWithDefaultConfig()
        } else {
            android.util.Log.d(
                "LocalAPI Response",
                Gson().toJson(adModel, AdModel::class.java).formatJson(4).toString()
            )
            initializeAdModel(adModel!!)
        }
    }

    /**
     * This path builds AllAds from DefaultAdConfig with no in-house apps and nulls for the last
     * two positional parameters. It skips colors, saving, the version check and more-apps setup.
     */
    private fun initWithDefaultConfig() {
        Log.d("initWithDefaultConfig() called")
        Log.e(
            "Initializing with default config: ${
                Gson().toJson(defaultAdConfig, DefaultAdConfig::class.java).formatJson(4)
            }"
        )
        val allAds = AdModel.AllAds(
            bannerAd = defaultAdConfig.bannerAd,
            interstitialAd = defaultAdConfig.interstitialAd,
            levelCompleteAd = defaultAdConfig.levelCompletedAd,
            boxAd = defaultAdConfig.boxAd,
            rewardAd = defaultAdConfig.rewardedAd,
            rewardInterstitial = defaultAdConfig.rewardedInterstitialAd,
            appOpenAd = defaultAdConfig.appOpenAd,
            null,
            null,
        )
        setupHelpers(allAds, emptyList())
    }

    /**
     * Steps run strictly nested: consent, then MobileAds initialization, then helper creation.
     * When consent reports false nothing is built, but a later reconnect can run this same
     * callback again through the network listener.
     */
    private fun setupHelpers(allAds: AdModel.AllAds, inHouseApps: List<AdModel.AppDetail>) {
        Log.e("setupHelpers() called")
        activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
            gatherUserConsent(act) {
                Log.e("gatherUserConsent() finished with isConsentGiven: $it")
                if (it) {
                    initializeAds {
                        Log.e("initializeAds() finished")
                        // The activity is checked again because this runs from MobileAds'
                        // initialization callback, which can arrive much later.
                        activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
                            allAds.bannerAd?.also { bannerAdType ->
                                bannerAdHelper = BannerAdHelper(
                                    act,
                                    bannerAdType,
                                    inHouseApps,
                                    allAds.requestThresholdRange,
                                ) { bannerAd ->
                                    adListener.onBannerAdLoaded(bannerAd)
                                }
                            }

                            allAds.boxAd?.also { boxAdType ->
                                boxAdHelper = BoxAdHelper(
                                    act,
                                    boxAdType,
                                    inHouseApps,
                                    allAds.requestThresholdRange,
                                )
                            }

                            // interstitialAdHelper was created in init, so only its data is
                            // supplied here rather than a new instance.
                            allAds.interstitialAd?.also { interstitialAdType ->
                                interstitialAdHelper?.setAdData(
                                    interstitialAdType,
                                    inHouseApps,
                                    interstitialAdType.interstitialThreshold,
                                    allAds.requestThresholdRange,
                                )
                            }

                            // Level-complete ads reuse the regular interstitial's threshold rather
                            // than one of their own; if interstitialAd is null, null is passed.
                            allAds.levelCompleteAd?.also { levelCompleteAdType ->
                                levelCompleteAdHelper?.setAdData(
                                    levelCompleteAdType,
                                    inHouseApps,
                                    allAds.interstitialAd?.interstitialThreshold,
                                    allAds.requestThresholdRange,
                                )
                            }

                            // Rewarded helpers are created only when their data is present;
                            // otherwise the rewarded show methods report no reward.
                            allAds.rewardAd?.also { rewardedAdType ->
                                rewardedAdHelper =
                                    RewardedAdHelper(act, rewardedAdType)
                            }

                            allAds.rewardInterstitial?.also { rewardedInterstitialAdType ->
                                rewardedInterstitialAdHelper =
                                    RewardedInterstitialAdHelper(
                                        act,
                                        rewardedInterstitialAdType,
                                    )
                            }

                            // Completion is reported either after the app-open helper signals it
                            // or immediately, once every helper above is built.
                            if ((allAds.appOpenAd != null) && (allAds.appOpenAd?.ads?.isNotEmpty() == true)) {
                                // Created only when appOpenAd has at least one ad; completion is
                                // reported from this helper's callback instead of right away.
                                appOpenAdHelper = AppOpenAdHelper(act, allAds.appOpenAd) {
                                    adListener.onInitializationComplete()
                                }
                            } else {
                                adListener.onInitializationComplete()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * gatherUserConsent
     */
    private fun gatherUserConsent(
        activity: FragmentActivity, callback: (Boolean) -> Unit
    ) {
        // The first call registers the network listener with that call's callback, and each later
        // reconnection re-enters here with that same callback.
        Log.e("gatherUserConsent() called")
        if (networkManager == null) {
            networkManager = NetworkManager(activity, isInternetRequired)
            networkManager?.listenNetworkChange(object : NetworkManager.NetworkChangeListener {
                override fun onNetworkChanged(isConnected: Boolean) {
                    if (isConnected) {
                        gatherUserConsent(activity, callback)
                    }
                }
            })
        }

        // This flag is set when gathering starts, not when consent succeeds, and cleared again on a
        // form error so that a reconnect retries. Any other later call returns here without
        // invoking its callback.
        if (isConsentGiven) return
        // Consent is gathered when online, or regardless of connectivity when internet isn't
        // required. Offline with internet required, false is reported at once and a retry is left
        // to the network listener.
        if (networkManager?.isInternetAvailable() == true || !isInternetRequired) {
            isConsentGiven = true
            val googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(activity, deviceHashIds)
            googleMobileAdsConsentManager.gatherConsent(
                activity,
                GoogleMobileAdsConsentManager.OnConsentGatheringCompleteListener { formError ->
                    if (formError != null) isConsentGiven = false
                    callback(formError == null)
                }
            )
        } else {
            callback(false)
        }
    }

    /**
     * Allows a single MobileAds initialization per AdManager; any later call returns without
     * invoking its callback.
     */
    private var isMobileAdsInitialized = false
    private fun initializeAds(callback: () -> Unit) {
        Log.e("initializeAds() called with: callback = $callback")
        if (isMobileAdsInitialized) return
        isMobileAdsInitialized = true
        activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
            Thread {
                MobileAds.initialize(act) { initializationStatus ->
                    Log.e("onCreate() initialize status: $initializationStatus")
                    callback()
                }
                MobileAds.setRequestConfiguration(
                    RequestConfiguration.Builder().setTestDeviceIds(deviceHashIds).build()
                )
            }.start()
        }
    }

    /**
     * With no box helper the callback gets true at once. Otherwise the banner is hidden during the
     * box dialog and shown again before the caller's callback runs.
     */
    fun showBoxDialog(callback: (dialogOptions: Boolean) -> Unit) {
        getSafe(activity)?.let { act ->
            act.runOnUiThread {
                boxAdHelper?.also {
                    hideBanner()
                    it.showBoxDialog { dialogOptions ->
                        showBanner()
                        callback(dialogOptions)
                    }
                } ?: callback(true)
            }
        }
    }

    /**
     * Both return null and do nothing while no banner helper exists, so they are harmless before
     * setup.
     */
    fun hideBanner(): Unit? = bannerAdHelper?.hideBanner()

    fun showBanner(): Unit? = bannerAdHelper?.showBanner()

    /**
     * On a live activity this helper exists from construction, so the call reaches it even before
     * setupHelpers has given it data; the direct callback() runs only if init skipped creating it.
     */
    fun showInterstitialAds(callback: () -> Unit) {
        getSafe(activity)?.let { act ->
            act.runOnUiThread {
                interstitialAdHelper?.also {
                    hideBanner()
                    it.showInterstitialAd {
                        showBanner()
                        callback()
                    }
                } ?: callback()
            }
        }
    }

    /**
     * Same pattern as showInterstitialAds, but using the separate level-complete helper and its
     * data.
     */
    fun showLevelCompleteAds(callback: () -> Unit) {
        getSafe(activity)?.let { act ->
            act.runOnUiThread {
                levelCompleteAdHelper?.also {
                    hideBanner()
                    it.showInterstitialAd {
                        showBanner()
                        callback()
                    }
                } ?: callback()
            }
        }
    }

    /**
     * Without a rewarded helper the caller gets its own identifier back with earnedReward false.
     */
    fun showRewardedAds(
        rewardIdentifier: String,
        callback: (rewardActionKey: String?, earnedReward: Boolean) -> Unit
    ) {
        getSafe(activity)?.let { act ->
            act.runOnUiThread {
                rewardedAdHelper?.also {
                    hideBanner()
                    it.showRewardedAd(rewardIdentifier) { rewardActionKey, earnedReward ->
                        showBanner()
                        callback(rewardActionKey, earnedReward)
                    }
                } ?: callback(rewardIdentifier, false)
            }
        }
    }

    /**
     * Mirrors showRewardedAds, but uses the rewarded interstitial helper built in setupHelpers.
     */
    fun showRewardedInterstitialAds(
        rewardIdentifier: String,
        callback: (rewardActionKey: String?, earnedReward: Boolean) -> Unit
    ) {
        getSafe(activity)?.let { act ->
            act.runOnUiThread {
                rewardedInterstitialAdHelper?.also {
                    hideBanner()
                    it.showRewardedInterstitialAd(rewardIdentifier) { rewardActionKey, earnedReward ->
                        showBanner()
                        callback(rewardActionKey, earnedReward)
                    }
                } ?: callback(rewardIdentifier, false)
            }
        }
    }

    /**
     * The banner is hidden before the helper is checked and shown again only from the more-apps
     * helper's completion callback; callers get no callback here.
     */
    fun showMoreApps() {
        Log.d("showMoreApps() called")
        getSafe(activity)?.let { act ->
            act.runOnUiThread {
                hideBanner()
                moreAppsAdHelper?.also {
                    it.showMoreApps {
                        showBanner()
                    }
                }
            }
        }
    }

    /**
     * showUpdateDialog
     */
    private fun showUpdateDialog() {
        // The dialog is not cancelable, and its only button opens this package's store listing.
        activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
            act.runOnUiThread {
                val view = LayoutInflater.from(act).inflate(R.layout.dialog_app_update, null)
                view.findViewById<AppCompatImageView>(R.id.btnUpdate).setOnClickListener {
                    activity.takeIf { !it.isFinishing && !it.isDestroyed }?.let { act ->
                        Utils.openAppInPlayStore(
                            act,
                            act.packageName,
                            "",
                            ""
                        )
                    }
                }
                AlertDialog.Builder(act, R.style.Theme_AppCompat_Light_Dialog_Alert).also {
                    it.setView(view)
                    it.setCancelable(false)
                    val dialog = it.show()
                    // Clears the dialog window's default background so only the inflated layout is
                    // drawn.
                    dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }
        }
    }

    /**
     * Helpers that setupHelpers never created are still null and are skipped. Removing the
     * observer matters because ProcessLifecycleOwner lives as long as the process, and its
     * observer would otherwise keep this manager and its activity reachable.
     */
    fun destroy() {
        Log.d("destroy() called")
        bannerAdHelper?.onDestroy()
        boxAdHelper?.onDestroy()
        interstitialAdHelper?.onDestroy()
        levelCompleteAdHelper?.onDestroy()
        appOpenAdHelper?.onDestroy()
        rewardedAdHelper?.onDestroy()
        rewardedInterstitialAdHelper?.onDestroy()
        networkManager?.disconnect()
        processLifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
    }
}
