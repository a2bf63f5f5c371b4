/*
 * Wraps the User Messaging Platform consent flow in a single process-wide instance. gatherConsent
 * first refreshes the consent status, with the registered test devices attached. It then loads and
 * shows the form only when the platform says one is required, and reports one outcome to the
 * listener.
 */
package com.dalrotix.lib.utils

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Gathers the user's consent through the User Messaging Platform before ads are requested.
 */
class GoogleMobileAdsConsentManager private constructor(
    context: Context,
    private val deviceHashIds: List<String>,
) {
    /**
     * Obtained from the application context, so the singleton does not hold an activity.
     */
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    /**
     * Updates the consent information, then shows the form if it is required; the listener gets
     * the error of either step, or null.
     */
    fun gatherConsent(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        val debugSettings = ConsentDebugSettings.Builder(activity)
        // Each hashed id marks a device that receives the debug consent settings.
        deviceHashIds.forEach { debugSettings.addTestDeviceHashedId(it) }
        val params = ConsentRequestParameters.Builder()
            .setConsentDebugSettings(debugSettings.build())
            .build()
        // The form step runs only after a successful update; each path, success or failure, ends
        // in one listener call.
        consentInformation.requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                Log.d("Consent form finished with: ${formError?.message}")
                listener.consentGatheringComplete(formError)
            }
        }, { requestConsentError ->
            Log.e("Consent info update failed: ${requestConsentError.message}")
            listener.consentGatheringComplete(requestConsentError)
        })
    }

    companion object {
        private var instance: GoogleMobileAdsConsentManager? = null

        /**
         * Later calls return the first instance, and their context and deviceHashIds are ignored.
         */
        fun getInstance(context: Context, deviceHashIds: List<String>): GoogleMobileAdsConsentManager =
            instance ?: GoogleMobileAdsConsentManager(context.applicationContext, deviceHashIds)
                .also { instance = it }
    }
}
