/*
 * Sends a named event to Firebase Analytics after copying each map entry into a Bundle as a
 * string; an empty map sends no parameters.
 */
package com.dalrotix.lib

import android.content.Context
import android.os.Bundle
import com.dalrotix.lib.utils.Log
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsManager {
    fun logEvent(context: Context, name: String, params: Map<String, String>) {
        Log.d("AnalyticsManager", "logEvent: $name $params")
        val bundle = Bundle()
        params.forEach { (key, value) -> bundle.putString(key, value) }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
    }
}
