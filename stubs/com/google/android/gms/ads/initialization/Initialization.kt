// Stand-in for the Google Mobile Ads SDK's start-up types (see ../Ads.kt).
package com.google.android.gms.ads.initialization

/**
 * Holds no adapter statuses, unlike the SDK's class.
 */
class InitializationStatus internal constructor() {
    override fun toString() = "InitializationStatus(ready)"
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
