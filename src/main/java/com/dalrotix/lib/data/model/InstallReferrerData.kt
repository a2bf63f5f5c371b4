/*
 * Holds one install referrer result, all as strings: the referrer URL, the UTM fields, and the
 * install and click times in UTC and local form.
 */
package com.dalrotix.lib.data.model

data class InstallReferrerData(
    val referrerUrl: String,
    val utmSource: String,
    val utmMedium: String,
    val utmCampaign: String,
    val appInstallTimeUtc: String,
    val appInstallTimeLocal: String,
    val referrerClickTimeUtc: String,
    val referrerClickTimeLocal: String,
)
