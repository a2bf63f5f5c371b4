/*
 * Fetches one package's ad config on a new plain thread per call and reports through one untyped
 * callback. The callback gets an AdModel on HTTP 200, a message String for any other status, or
 * the caught Exception.
 */
package com.dalrotix.lib.helpers

import com.dalrotix.lib.data.model.AdModel
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

class ApiHelper {
    /**
     * GETs baseUrl + packageName off the main thread; the callback gets the parsed AdModel, or
     * the error.
     */
    fun getAdPlacements(baseUrl: String, packageName: String, callback: (Any?) -> Unit) {
        // The callback runs on this worker thread, so callers must move to the main thread before
        // touching views.
        Thread {
            val result: Any? = try {
                val connection = URL(baseUrl + packageName).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        // Gson returns null for an empty body, so the callback can also receive
                        // null.
                        connection.inputStream.bufferedReader().use { Gson().fromJson(it, AdModel::class.java) }
                    } else {
                        "HTTP ${connection.responseCode} from ${connection.url}"
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                e
            }
            callback(result)
        }.start()
    }

    companion object {
        private const val TIMEOUT_MS = 10_000
    }
}
