/*
 * Animates a RecyclerView with one Runnable that reposts itself on the view's queue. It is started
 * on attach and removed on detach.
 */
package com.dalrotix.lib.extensions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

object RecyclerViewExtensions {
    /**
     * 2 px every 16 ms is about 125 px per second.
     */
    private const val STEP_PX = 2
    private const val FRAME_MS = 16L

    /**
     * Scrolls the row by itself, continuously, while it is attached; at the end it starts over.
     */
    fun RecyclerView.addMarqueeEffect(enabled: Boolean) {
        if (!enabled) return
        val step = object : Runnable {
            override fun run() {
                if (canScrollHorizontally(1)) scrollBy(STEP_PX, 0) else scrollToPosition(0)
                postDelayed(this, FRAME_MS)
            }
        }
        // Only attach events start the scrolling, so a view already attached when this is called
        // stays still until it is attached again.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                post(step)
            }

            override fun onViewDetachedFromWindow(v: View) {
                removeCallbacks(step)
            }
        })
    }
}
