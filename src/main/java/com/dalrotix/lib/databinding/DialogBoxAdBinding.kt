/*
 * Inflates dialog_box_ad using parent only for layout params and adds the view to parent only when
 * attachToParent is true. Its three views are looked up once, in the constructor.
 */
package com.dalrotix.lib.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.dalrotix.lib.R

/**
 * View binding for dialog_box_ad, written by hand in the shape the Android Gradle plugin
 * generates.
 */
class DialogBoxAdBinding private constructor(val root: View) {
    /**
     * Views are found eagerly, so an id absent from the layout fails here with a
     * NullPointerException.
     */
    val adLayout: LinearLayout = root.findViewById(R.id.adLayout)
    val btnPositive: Button = root.findViewById(R.id.btnPositive)
    val btnNegative: Button = root.findViewById(R.id.btnNegative)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            DialogBoxAdBinding(inflater.inflate(R.layout.dialog_box_ad, parent, false)
                .also { if (attachToParent) parent?.addView(it) })
    }
}
