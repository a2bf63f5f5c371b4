/*
 * Inflates layout_banner_icon_ad and holds its one RecyclerView; the view is added to parent only
 * when attachToParent is true.
 */
package com.dalrotix.lib.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.R

/**
 * View binding for layout_banner_icon_ad, written by hand in the shape the Android Gradle plugin
 * generates.
 */
class LayoutBannerIconAdBinding private constructor(val root: View) {
    /**
     * Fails at construction with a NullPointerException if the layout lacks this id.
     */
    val rvBannerIconAd: RecyclerView = root.findViewById(R.id.rvBannerIconAd)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            LayoutBannerIconAdBinding(inflater.inflate(R.layout.layout_banner_icon_ad, parent, false)
                .also { if (attachToParent) parent?.addView(it) })
    }
}
