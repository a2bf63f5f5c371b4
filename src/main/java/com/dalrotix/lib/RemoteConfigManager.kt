/*
 * Fetches and activates as soon as it is constructed and calls back when that task completes, on
 * success or failure; getString then falls back to the defaults.
 */
package com.dalrotix.lib

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Hands on the ad server's base URL from remote config, or null when it is not set.
 */
class RemoteConfigManager(callback: (baseURL: String?) -> Unit) {
    companion object {
        const val KEY_BASE_URL = "ad_server_base_url"
    }

    init {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            callback(remoteConfig.getString(KEY_BASE_URL).ifEmpty { null })
        }
    }
}
