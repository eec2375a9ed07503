/*
 * Collects the camera's JPEG objects that have not yet been imported and returns them to the
 * Flutter side as a list of maps. The suspending invoke walks the session manager's handle array
 * and skips handles already in importedHandles. It requests object info for each remaining handle
 * and keeps those whose format passes isJpegFormat. A missing importer, an inactive session or a
 * null handle array gives an empty list, not an error.
 */
package app.ptp

import android.util.Log
import app.ptp2.PhotoEntry
import app.ptp2.PtpPhotoImporter
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the camera's JPEG objects whose handles are not in [PtpPhotoImporter.importedHandles]
 * and posts the entries to [result] on the main thread.
 */
class PendingPhotoListFetch(
    private val plugin: PtpCameraPlugin,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        val entries: List<PhotoEntry> = run {
            val importer = plugin.importer ?: return@run emptyList()
            val mgr = importer.sessionManager
            if (!mgr.isSessionActive()) return@run emptyList()
            val handles = mgr.fetchHandleArray() ?: return@run emptyList()
            val found = ArrayList<PhotoEntry>()
            for (handle in handles) {
                // Checking membership before getObjectInfo means already-imported handles cost no
                // object-info request.
                if (handle !in importer.importedHandles) {
                    val info = mgr.getObjectInfo(handle)
                    if (info != null && PtpPhotoImporter.isJpegFormat(info.objectFormat)) {
                        found.add(
                            PhotoEntry(handle, info.objectFormat, info.compressedSize, info.width, info.height, info.filename)
                        )
                    }
                }
            }
            Log.d(
                "PtpPhotoImporter",
                "Found ${found.size} pending JPEG photos (from ${handles.size} total handles)"
            )
            found
        }
        // Each entry becomes a six-key map of primitives so the list can pass through the method
        // channel's codec.
        val list = entries.map { e ->
            mapOf(
                "handle" to e.handle,
                "filename" to e.filename,
                "objectFormat" to e.objectFormat,
                "compressedSize" to e.compressedSize,
                "width" to e.width,
                "height" to e.height,
            )
        }
        // Flutter requires MethodChannel.Result replies on the platform main thread, so delivery
        // is switched there.
        withContext(Dispatchers.Main) {
            result.success(list)
        }
    }
}
