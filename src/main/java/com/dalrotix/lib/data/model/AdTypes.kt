/*
 * Helpers compare an Ad's adType with a constant's toString(), which for these enums is the
 * constant name, so renaming a constant changes which entries match.
 */
package com.dalrotix.lib.data.model

// Each constant's name is the adType string of the server's config.

enum class BannerAdType { banner, nativeBanner, inHouseBanner }

enum class BoxAdType { box, inHouseBox }

enum class InterstitialAdType { interstitial, nativeInterstitial, inHouseInterstitial }

enum class LevelCompleteAdType { levelCompleted, nativeLevelCompleted, inHouseLevelCompleted }

enum class RewardedAdType { rewarded, inHouseRewarded }

enum class RewardedInterstitialAdType { rewardInterstitial, inHouseRewardInterstitial }

enum class AppOpenAdType { appOpen }
