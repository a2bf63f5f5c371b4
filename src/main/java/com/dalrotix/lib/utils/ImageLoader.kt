/*
 * Fetches bitmaps by URL on a two-thread pool, keeps up to 64 of them in an LRU cache, and
 * delivers each result through the main looper.
 */
package com.dalrotix.lib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads images off the main thread, keeps them in memory, and hands them over on the main
 * thread.
 */
object ImageLoader {
    private val cache = LruCache<String, Bitmap>(64)
    private val executor = Executors.newFixedThreadPool(2)

    fun load(url: String, onLoaded: (Bitmap) -> Unit = {}) {
        if (url.isEmpty()) return
        // On a cache hit, onLoaded is called at once on the caller's thread rather than posted.
        cache.get(url)?.let { return onLoaded(it) }
        executor.execute {
            // A failed or undecodable download yields null, so nothing is cached or delivered.
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e("ImageLoader", "Could not load $url: $e")
                null
            } ?: return@execute
            cache.put(url, bitmap)
            Handler(Looper.getMainLooper()).post { onLoaded(bitmap) }
        }
    }
}
