/*
 * Reads the Play install referrer, parses its utm_source, utm_medium and utm_campaign pairs and
 * formats its click and install times in UTC and local time. A referrer carrying all three
 * parameters is handed to the caller when the medium contains "inhouse", and otherwise saved at
 * once as JSON in SharedPreferences named after the package. Once data is saved, later fetches
 * return without connecting. A referrer missing any of the three parameters is never saved, so
 * each fetch connects again.
 */
package com.dalrotix.lib.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.utils.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class InstallReferrerHelper(activity: FragmentActivity) {
    companion object {
        private const val KEY_REFERRER_DATA = "referrer_data"
    }

    private var referrerClient: InstallReferrerClient? = null
    private var prefs: SharedPreferences? = null

    /**
     * If the activity is finishing or destroyed, prefs and referrerClient stay null and every
     * method below does nothing.
     */
    init {
        if (!activity.isFinishing && !activity.isDestroyed) {
            prefs = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
            referrerClient = InstallReferrerClient
                .newBuilder(activity)
                .build()
        }
    }

    /**
     * The callback runs only for in-house referrers, and this method does not save them, so
     * fetches keep delivering the same data until markReferrerSent is called.
     */
    fun fetchReferrerDataIfAvailable(callback: (referrerData: InstallReferrerData) -> Unit) {
        if (isReferrerAlreadySent()) {
            Log.d("Referrer data already sent, skipping")
            return
        }

        referrerClient?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        Log.e("InstallReferrerResponse: OK")

                        val response: ReferrerDetails? = referrerClient?.installReferrer

                        response?.let {
                            val referrerUrl: String = it.installReferrer
                            val referrerClickTime: Long = it.referrerClickTimestampSeconds
                            val appInstallTime: Long = it.installBeginTimestampSeconds
                            val utmParams = extractUtmParams(referrerUrl)
                            val utmSource = utmParams["utm_source"].orEmpty()
                            val utmMedium = utmParams["utm_medium"].orEmpty()
                            val utmCampaign = utmParams["utm_campaign"].orEmpty()
                            val appInstallTimeUtc = formatTime(appInstallTime, true)
                            val appInstallTimeLocal = formatTime(appInstallTime, false)
                            val referrerClickTimeUtc = formatTime(referrerClickTime, true)
                            val referrerClickTimeLocal = formatTime(referrerClickTime, false)

                            Log.e("InstallReferrerResponse: referrerUrl=$referrerUrl")

                            if (utmSource.isNotEmpty() && utmMedium.isNotEmpty() && utmCampaign.isNotEmpty()) {
                                val referrerData = InstallReferrerData(referrerUrl, utmSource, utmMedium, utmCampaign, appInstallTimeUtc, appInstallTimeLocal, referrerClickTimeUtc, referrerClickTimeLocal)

                                // Lowercasing with Locale.ROOT makes the match case-insensitive,
                                // for example "InHouse_Push" matches.
                                if (utmMedium.lowercase(Locale.ROOT).contains("inhouse")) {
                                    callback(referrerData)
                                } else {
                                    markReferrerSent(referrerData)
                                }
                            }
                        }

                        // The connection is ended whether or not the referrer was usable.
                        referrerClient?.endConnection()
                    }

                    else -> {
                        Log.e("InstallReferrerResponse: $responseCode")
                        referrerClient?.endConnection()
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    /**
     * Serializes the whole record with Gson and stores it under KEY_REFERRER_DATA via apply(),
     * which writes asynchronously; with prefs null nothing is stored.
     */
    fun markReferrerSent(referrerData: InstallReferrerData) {
        prefs?.edit()?.let {
            val json = Gson().toJson(referrerData, InstallReferrerData::class.java).formatJson(4)
            it.putString(KEY_REFERRER_DATA, json)
            it.apply()
        }
    }

    private fun isReferrerAlreadySent(): Boolean {
        // Any non-empty stored string counts as sent; with prefs null this is false.
        return prefs?.getString(KEY_REFERRER_DATA, "")?.isNotEmpty() == true
    }

    /**
     * Splits on '&' and then '='; only pieces with exactly one '=' are kept, and values are not
     * URL-decoded. Example: "utm_source=google&utm_medium=cpc&x&a=b=c" gives {utm_source=google,
     * utm_medium=cpc}; for a repeated key the last one wins.
     */
    private fun extractUtmParams(referrerUrl: String): Map<String, String> {
        return referrerUrl.split("&")
            .mapNotNull {
                val keyValue = it.split("=")
                if (keyValue.size == 2) keyValue[0] to keyValue[1] else null
            }
            .toMap()
    }

    private fun formatTime(timestampSeconds: Long, asUtc: Boolean): String {
        // The referrer API gives seconds and Date takes milliseconds; for example 0 formats as
        // "1970-01-01 00:00:00" in UTC.
        val date = Date(timestampSeconds * 1000)
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        formatter.timeZone = if (asUtc) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()

        return formatter.format(date)
    }
}
