/*
 * Forwards the host activity's results and lifecycle to a LocationProvider. Activity results and
 * permission results go to its handlers. A lifecycle stop pauses a running search, and the next
 * start resumes it. Updates begin after the base onStart and end before the base onStop.
 */
package app.location

import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import app.activity.ActivityPlugin
import app.navigation.BaseActivity

@Suppress("deprecation")
class LocationController(activity: BaseActivity, val locationHelper: LocationProvider) : ActivityPlugin(activity) {

    override fun onPluginActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent
    ) {
        super.onPluginActivityResult(requestCode, resultCode, data)
        locationHelper.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onPluginRequestPermissions(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        locationHelper.handlePermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Restarts a search only if stopUpdates interrupted one while it was still searching.
        locationHelper.startUpdates()
    }

    override fun onStop(owner: LifecycleOwner) {
        locationHelper.stopUpdates()
        super.onStop(owner)
    }

    companion object

}
