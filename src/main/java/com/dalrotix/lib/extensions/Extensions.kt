/*
 * Small shared helpers for views, activities and JSON; only ImageView.load keeps state, in the
 * view's tag.
 */
package com.dalrotix.lib.extensions

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.utils.ImageLoader
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Throws JSONException unless the string is a JSON object; arrays are not accepted.
 */
fun String.formatJson(indent: Int): String = JSONObject(this).toString(indent)

/**
 * The activity, or null once it is finishing or destroyed.
 */
fun <T : Activity> getSafe(activity: T?): T? = activity?.takeIf { !it.isFinishing && !it.isDestroyed }

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Tints the view with a #RRGGBB colour; null or an unparsable value leaves it as it is.
 */
fun View.applyTint(color: String?) {
    val parsed = try {
        Color.parseColor(color)
    } catch (e: Exception) {
        return
    }
    backgroundTintList = ColorStateList.valueOf(parsed)
}

fun ImageView.load(url: String) {
    // The tag holds the latest URL, so a bitmap that arrives for an older URL is dropped; this
    // keeps recycled rows correct.
    tag = url
    ImageLoader.load(url) { bitmap -> if (tag == url) setImageBitmap(bitmap) }
}

/**
 * Yields a JSON array, which MoreAppsAdHelper sends as the KEY_GAMES_TO_SHOW extra.
 */
fun List<AppDetail>.toJsonList(): String = Gson().toJson(this)
