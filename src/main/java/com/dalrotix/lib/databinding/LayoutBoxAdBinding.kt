/*
 * Inflates layout_box_ad and resolves its install button, icon, title and description when
 * constructed, so every view property is non-null for the binding's life.
 */
package com.dalrotix.lib.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dalrotix.lib.R

/**
 * View binding for layout_box_ad, written by hand in the shape the Android Gradle plugin
 * generates.
 */
class LayoutBoxAdBinding private constructor(val root: View) {
    val btnInstall: Button = root.findViewById(R.id.btnInstall)
    val ivAppIcon: ImageView = root.findViewById(R.id.ivAppIcon)
    val tvAppTitle: TextView = root.findViewById(R.id.tvAppTitle)
    val tvAppDescription: TextView = root.findViewById(R.id.tvAppDescription)

    companion object {
        // Inflation never attaches by itself; parent gets the view only through the explicit
        // addView when attachToParent is true, and a null parent skips it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            LayoutBoxAdBinding(inflater.inflate(R.layout.layout_box_ad, parent, false)
                .also { if (attachToParent) parent?.addView(it) })
    }
}
