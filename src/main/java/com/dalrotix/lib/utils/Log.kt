/*
 * Thin wrappers over android.util.Log; the one-argument forms use the library's fixed tag.
 */
package com.dalrotix.lib.utils

/**
 * The library's log, written to android.util.Log.
 */
object Log {
    private const val TAG = "DalrotixLib"

    fun d(message: String) = d(TAG, message)

    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    fun e(message: String) = e(TAG, message)

    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
