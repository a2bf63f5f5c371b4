/*
 * A translucent, title-less full-screen Dialog whose content is set at construction, so only its
 * own views can close it.
 */
package com.dalrotix.lib.ui.dialogs

import android.app.Activity
import android.app.Dialog

/**
 * A full-screen dialog of layoutRes that back and outside taps don't dismiss.
 */
class FullScreenDialog(activity: Activity, layoutRes: Int) :
    Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
    init {
        setContentView(layoutRes)
        setCancelable(false)
    }
}
