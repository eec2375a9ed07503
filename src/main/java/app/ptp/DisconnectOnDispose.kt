/*
 * Disconnects the plugin's camera and logs, rather than throws, any exception the disconnect
 * raises.
 */
package app.ptp

import android.util.Log

internal suspend fun PtpCameraPlugin.disconnectOnDispose() {
    try {
        disconnectCamera()
    } catch (e: Exception) {
        Log.e("PtpCameraPlugin", "Error during disconnect in dispose", e)
    }
}
