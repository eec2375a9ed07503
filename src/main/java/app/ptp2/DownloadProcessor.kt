package app.ptp2

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Processes the download queue one item at a time
 */
internal suspend fun downloadProcessor(importer: PtpPhotoImporter) {
    while (importer.monitoring.get()) {
        // A handle is taken only while connected and only if remove() succeeds. When disconnected,
        // it stays queued for a later pass.
        try {
            // Get next handle to download
            val handle = importer.pendingHandles.firstOrNull()

            // Only process while the session is connected, and remove from queue
            if (handle != null && importer.sessionManager.isSessionActive() && importer.pendingHandles.remove(handle)) {
                // Brief delay before each download
                delay(200)

                // Timeout per photo transfer
                val result = withTimeoutOrNull(60000) { // 60 second timeout per photo
                    photoDownloadTask(importer, handle)
                }

                // photoDownloadTask returns Unit, so null here means only that the 60-second
                // timeout expired.
                if (result == null) {
                    android.util.Log.e(PtpPhotoImporter.TAG, "Download timeout for handle 0x${Integer.toHexString(handle)}")
                    importer.handleDownloadFailure(handle)
                }
            }
        } catch (e: Exception) {
            // Errors are logged and the loop continues until monitoring stops.
            android.util.Log.e(PtpPhotoImporter.TAG, "Error in download processor", e)
        }

        // Check queue every 100ms
        delay(100)
    }
}
