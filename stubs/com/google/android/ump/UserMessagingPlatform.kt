// Stand-in for the User Messaging Platform SDK (com.google.android.ump), which no registry here
// serves: the members this library calls, and no more. The consent-info update fails with a
// FormError when the device has no active network; otherwise consent is not required, no form is
// shown, and the dismissed listener gets null. Results come later on the main looper.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String) {
    object ErrorCode {
        const val INTERNET_ERROR = 2
    }
}

class ConsentDebugSettings private constructor(val testDeviceHashedIds: List<String>) {
    class Builder(context: Context) {
        private val testDeviceHashedIds = mutableListOf<String>()

        fun addTestDeviceHashedId(hashedId: String) = apply { testDeviceHashedIds += hashedId }

        fun build() = ConsentDebugSettings(testDeviceHashedIds.toList())
    }
}

class ConsentRequestParameters private constructor(val consentDebugSettings: ConsentDebugSettings?) {
    class Builder {
        private var consentDebugSettings: ConsentDebugSettings? = null

        fun setConsentDebugSettings(settings: ConsentDebugSettings) = apply { consentDebugSettings = settings }

        fun build() = ConsentRequestParameters(consentDebugSettings)
    }
}

class ConsentInformation internal constructor() {
    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        // The SDK asks its server for the user's consent status. Here the answer rests only on
        // whether a network is active when the call is made, not when the result is posted.
        @Suppress("DEPRECATION")
        val online = activity.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
        Handler(Looper.getMainLooper()).post {
            if (online) {
                onSuccess.onConsentInfoUpdateSuccess()
            } else {
                onFailure.onConsentInfoUpdateFailure(FormError(FormError.ErrorCode.INTERNET_ERROR, "No active network"))
            }
        }
    }
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(formError: FormError?)
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    /**
     * Shows no form, as the stand-in never finds consent required.
     */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}
