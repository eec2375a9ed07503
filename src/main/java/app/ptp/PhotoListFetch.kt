/*
 * Lists every JPEG object on the camera, whether or not it has been imported, as maps for the
 * Flutter side. The handle array, object-info lookup and JPEG filter work the same way as the
 * pending-photo list, minus the importedHandles check. A missing importer, an inactive session or
 * a null handle array all return an empty list.
 */
package app.ptp

import android.util.Log
import app.ptp2.PhotoEntry
import app.ptp2.PtpPhotoImporter
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists every JPEG object on the camera and posts the entries to [result] on the main thread.
 */
class PhotoListFetch(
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
                // An object-info request is made for every handle, so the run time grows with the
                // total number of objects on the camera.
                val info = mgr.getObjectInfo(handle)
                if (info != null && PtpPhotoImporter.isJpegFormat(info.objectFormat)) {
                    found.add(
                        PhotoEntry(handle, info.objectFormat, info.compressedSize, info.width, info.height, info.filename)
                    )
                }
            }
            Log.d("PtpPhotoImporter", "Found ${found.size} total JPEG photos on camera")
            found
        }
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
        // Success is always reported, so the caller sees an empty list rather than an error when
        // no session exists.
        withContext(Dispatchers.Main) {
            result.success(list)
        }
    }
}
