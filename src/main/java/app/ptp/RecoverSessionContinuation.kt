package app.ptp

import android.util.Log
import app.ptp2.PtpPhotoImporter
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the selected handles, first trying to recover the session when it is no longer active,
 * and answers [result] with the number imported on the main thread.
 */
class RecoverSessionContinuation(
    private val plugin: PtpCameraPlugin,
    private val importer: PtpPhotoImporter,
    private val handles: List<Int>,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        val mgr = importer.sessionManager
        val device = plugin.connectedDevice
        // A failed recovery is only logged; importPhotos then answers 0 for an inactive session.
        if (!mgr.isSessionActive() && device != null) {
            Log.w("PtpPhotoImporter", "Session not active, attempting recovery before import")
            mgr.recoverSession(device)
        }
        val count = importer.importPhotos(handles, ImportProgressLogger(1))
        withContext(Dispatchers.Main) {
            result.success(count)
        }
    }
}
