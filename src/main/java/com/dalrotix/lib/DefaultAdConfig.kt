package com.dalrotix.lib

import com.dalrotix.lib.data.model.AdModel.AllAds

/**
 * The ads that AdManager runs when neither the server nor a saved response gives a config.
 */
data class DefaultAdConfig(
    val internetRequired: Boolean = false,
    val enablePushNotification: Boolean = false,
    val bannerAd: AllAds.BannerAd? = null,
    val interstitialAd: AllAds.InterstitialAd? = null,
    val levelCompletedAd: AllAds.InterstitialAd? = null,
    val boxAd: AllAds.BoxAd? = null,
    val rewardedAd: AllAds.RewardAd? = null,
    val rewardedInterstitialAd: AllAds.RewardInterstitial? = null,
    val appOpenAd: AllAds.AppOpenAd? = null,
)
