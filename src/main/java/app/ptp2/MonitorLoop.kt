package app.ptp2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Main monitoring loop - polls camera for new photos
 * Also handles automatic reconnection when session is lost
 */
internal suspend fun monitorLoop(importer: PtpPhotoImporter) {
    while (importer.monitoring.get()) {
        try {
            // Reconnect only when no attempt is already running. With no device, onConnectionLost
            // fires on every 2-second poll.
            if (!importer.sessionManager.isSessionActive()) {
                android.util.Log.d(PtpPhotoImporter.TAG, "Session not connected")

                // Attempt reconnection
                if (!importer.reconnecting.get() && importer.device != null) {
                    importer.attemptReconnection()
                } else if (importer.device == null) {
                    android.util.Log.w(PtpPhotoImporter.TAG, "No device reference for reconnection")
                    withContext(Dispatchers.Main) {
                        importer.scanListener?.onConnectionLost()
                    }
                }
            } else {
                // Connection is good, ensure reconnecting flag is cleared
                importer.reconnectAttempts.set(0)
                // Resetting attempts here means the catch block counts only consecutive failures.
                importer.reconnecting.set(false)

                // Poll for new photos - queue them for download
                importer.queueNewPhotos()

                // After first successful poll, notify that camera is ready
                if (!importer.cameraReady) {
                    // The flag is set before the callback, so onCameraReady fires only while
                    // cameraReady was false.
                    importer.cameraReady = true
                    android.util.Log.d(PtpPhotoImporter.TAG, "First poll complete - camera is ready")
                    withContext(Dispatchers.Main) {
                        importer.scanListener?.onCameraReady()
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(PtpPhotoImporter.TAG, "Error in monitoring loop", e)

            // Only attempt reconnection after repeated failures
            val attempts = importer.reconnectAttempts.incrementAndGet()
            // For example, the first failure only logs and the second starts a reconnect, unless
            // one is already running.
            if (attempts >= 2 && !importer.reconnecting.get() && importer.device != null) {
                android.util.Log.w(PtpPhotoImporter.TAG, "Multiple consecutive failures (${attempts}), attempting reconnection")
                importer.attemptReconnection()
            }
        }

        // Poll every 2 seconds
        delay(2000)
    }
}
