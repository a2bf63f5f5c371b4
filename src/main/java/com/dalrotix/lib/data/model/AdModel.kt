/*
 * Mirrors the server's JSON as nested data classes; each ad slot holds an ordered list of Ad
 * entries, and each entry's adType selects how the helpers load it. Every constructor parameter
 * has a default, so Kotlin also generates a no-argument constructor. Gson can use that
 * constructor, and keys absent from the JSON then keep those defaults.
 */
package com.dalrotix.lib.data.model

import android.content.Context
import com.dalrotix.lib.utils.ImageLoader

/**
 * The ad config that the server returns for one package, parsed by Gson. Every field may be
 * missing, so each is nullable.
 */
data class AdModel(
    val packageName: String? = null,
    val appVersion: Int? = null,
    val internetRequired: Boolean? = null,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val appDetails: List<AppDetail?>? = null,
    val allAds: AllAds? = null,
    val moreApps: MoreApps? = null,
) {
    /**
     * levelCompleteAd reuses InterstitialAd, so it carries the same threshold and timer fields.
     */
    data class AllAds(
        val bannerAd: BannerAd? = null,
        val interstitialAd: InterstitialAd? = null,
        val levelCompleteAd: InterstitialAd? = null,
        val boxAd: BoxAd? = null,
        val rewardAd: RewardAd? = null,
        val rewardInterstitial: RewardInterstitial? = null,
        val appOpenAd: AppOpenAd? = null,
        val minRequestThreshold: Int? = null,
        val maxRequestThreshold: Int? = null,
    ) {
        /**
         * Seconds to wait before the next network request after a failed load. Never empty, as
         * the helpers pick a value with random().
         */
        val requestThresholdRange: IntRange
            get() {
                // Example: with nothing set the range is 10..30; with min 40 and max 20 it is
                // 40..40, since the upper end is never below min.
                val min = minRequestThreshold ?: 10
                return min..maxOf(min, maxRequestThreshold ?: 30)
            }

        /**
         * adType is matched against the enum constant names in AdTypes; apps may contain nulls.
         */
        data class Ad(
            val adType: String? = null,
            val adUnitId: String? = null,
            val apps: List<Int?>? = null,
        )

        data class BannerAd(val ads: List<Ad?>? = null, val inHouseBannerAdRefresh: Int? = null)

        data class BoxAd(val ads: List<Ad?>? = null)

        data class InterstitialAd(
            val ads: List<Ad?>? = null,
            val interstitialThreshold: Int? = null,
            val interstitialCloseTimer: Int? = null,
        )

        data class RewardAd(val ads: List<Ad?>? = null)

        data class RewardInterstitial(val ads: List<Ad?>? = null)

        data class AppOpenAd(val ads: List<Ad?>? = null)
    }

    /**
     * Only id is non-nullable; it is 0 when the key is absent.
     */
    data class AppDetail(
        val id: Int = 0,
        val name: String? = null,
        val packageName: String? = null,
        val appIconUrl: String? = null,
        val shortDescription: String? = null,
        val primaryColor: String? = null,
        val gameOrientation: String? = null,
    ) {
        /**
         * Puts the icon into the image cache, so a screen that shows this app has it at once.
         */
        fun preloadImagesInCache(context: Context) {
            // A missing URL is passed to ImageLoader as an empty string.
            ImageLoader.load(appIconUrl.orEmpty())
        }
    }

    data class MoreApps(val enabled: Boolean? = null)
}
