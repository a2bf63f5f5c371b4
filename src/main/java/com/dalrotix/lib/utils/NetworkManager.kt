/*
 * Watches the default network through ConnectivityManager callbacks delivered on the main looper,
 * and forwards each change to a listener. Every change, plus an initial check at registration,
 * passes through updateOfflineDialog. That method keeps at most one dialog and drops it on
 * reconnect. listenNetworkChange must come before disconnect, which unregisters the callback and
 * dismisses any dialog still open.
 */
package com.dalrotix.lib.utils

import android.app.Activity
import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.dalrotix.lib.R

/**
 * Reports connectivity changes on the main thread. When internet is required and the device is
 * offline, a dialog that can't be dismissed tells the user so until the connection is back.
 */
class NetworkManager(private val activity: Activity, private val isInternetRequired: Boolean) {

    interface NetworkChangeListener {
        fun onNetworkChanged(isConnected: Boolean)
    }

    private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var offlineDialog: AlertDialog? = null

    fun listenNetworkChange(listener: NetworkChangeListener) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onNetworkChanged(listener, true)

            override fun onLost(network: Network) = onNetworkChanged(listener, false)
        }
        // The main-looper Handler makes both callbacks, and so all the dialog work, run on the UI
        // thread.
        connectivityManager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
        networkCallback = callback
        // The dialog reflects the current state right away instead of waiting for the first
        // callback.
        updateOfflineDialog(isInternetAvailable())
    }

    private fun onNetworkChanged(listener: NetworkChangeListener, isConnected: Boolean) {
        Log.d("onNetworkChanged() called with: isConnected = $isConnected")
        updateOfflineDialog(isConnected)
        listener.onNetworkChanged(isConnected)
    }

    @Suppress("DEPRECATION")
    fun isInternetAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    private fun updateOfflineDialog(isConnected: Boolean) {
        // Does nothing when internet isn't required or the activity is closing, because a dialog
        // can't be shown on a finishing window.
        if (!isInternetRequired || activity.isFinishing || activity.isDestroyed) return
        if (isConnected) {
            offlineDialog?.dismiss()
            offlineDialog = null
        } else if (offlineDialog == null) {
            offlineDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet_message)
                .setCancelable(false)
                .show()
        }
    }

    fun disconnect() {
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        offlineDialog?.dismiss()
        offlineDialog = null
    }
}
