/*
 * setAdData fills the app list from the config. showMoreApps then opens GridActivityForAllGameList
 * with that list as JSON and the current orientation, and the launcher's result runs the stored
 * callback.
 */
package com.dalrotix.lib.helpers

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.extensions.toJsonList
import com.dalrotix.lib.ui.activities.GridActivityForAllGameList

/**
 * Shows the config's in-house apps in a grid. Built while the activity is being created, because
 * it registers for an activity result.
 */
class MoreAppsAdHelper(private val activity: FragmentActivity) {
    private var apps = listOf<AppDetail>()
    private var callback: (() -> Unit)? = null
    private val resultLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Runs for any result code, including RESULT_CANCELED, and ignores the returned data.
            callback?.invoke()
        }

    fun setAdData(adModel: AdModel) {
        // Replaces the previous list; null entries are dropped.
        apps = adModel.appDetails?.filterNotNull().orEmpty()
    }

    /**
     * Calls back when the grid closes, or at once when there are no apps to show.
     */
    fun showMoreApps(callback: () -> Unit) {
        if (apps.isEmpty() || activity.isFinishing || activity.isDestroyed) return callback()
        // A second call before the grid closes replaces the stored callback, so only the latest
        // one runs.
        this.callback = callback
        val intent = Intent(activity, GridActivityForAllGameList::class.java)
            .putExtra("KEY_GAMES_TO_SHOW", apps.toJsonList())
            .putExtra("orientation", activity.resources.configuration.orientation)
        resultLauncher.launch(intent)
    }
}
