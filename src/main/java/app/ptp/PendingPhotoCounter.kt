/*
 * Counts the handles on the camera that the importer has not yet imported, then reports that count
 * to Flutter on the main thread.
 */
package app.ptp

import android.util.Log
import app.ptp2.PtpPhotoImporter
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun countPendingPhotos(
    importer: PtpPhotoImporter?,
    result: MethodChannel.Result,
) {
    var pendingCount = 0
    // A null importer, an inactive session or a null handle array each leave the count at 0, and
    // the result is still answered. For example, 10 handles with 4 already imported gives 6.
    importer?.let { imp ->
        val sess = imp.sessionManager
        if (sess.isSessionActive()) {
            val allHandles = sess.fetchHandleArray()
            if (allHandles != null) {
                // Count photos that haven't been imported yet
                val alreadyImported = imp.importedHandles
                pendingCount = allHandles.count { it !in alreadyImported }

                Log.d(
                    "PtpPhotoImporter",
                    "Found $pendingCount pending photos (${allHandles.size} total on camera, ${alreadyImported.size} already imported)"
                )
            }
        }
    }

    // MethodChannel results are answered on the main thread.
    withContext(Dispatchers.Main) {
        result.success(pendingCount)
    }
}
