package app.ptp2

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log
import app.ptp.ImportProgressLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Handles photo downloading and monitoring for a camera.
 * This class manages:
 * - Photo monitoring and polling
 * - Photo queue processing
 * - Photo downloading and saving
 * - Photo import operations
 */
class PtpPhotoImporter(
    private val context: Context,
    internal val sessionManager: PtpSessionManager,
    internal val device: UsbDevice?
) {
    
    // Monitoring state
    internal val monitoring = AtomicBoolean(false)
    internal var monitorJob: Job? = null
    internal val importedHandles = ConcurrentHashMap.newKeySet<Int>()
    internal val pendingHandles = ConcurrentHashMap.newKeySet<Int>()
    internal val retryCounts = ConcurrentHashMap<Int, Int>()
    
    // Reconnection tracking
    internal val reconnecting = AtomicBoolean(false)
    internal val reconnectAttempts = java.util.concurrent.atomic.AtomicInteger(0)
    
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    companion object {
        internal const val TAG = "PtpPhotoImporter"
        private const val MAX_RETRIES = 2
        private const val MAX_RECONNECT_ATTEMPTS = 3
        private const val RECONNECT_DELAY_MS = 2000L // 2 seconds between attempts

        /**
         * Check if object is an image format
         */
        internal fun isImageFormat(objectFormat: Int): Boolean {
            return objectFormat == 0x3801 ||
                   objectFormat == 0x3808 ||
                   objectFormat == 0x3809
        }

        /**
         * Check if object is a JPEG (PTP format EXIF/JPEG)
         */
        internal fun isJpegFormat(objectFormat: Int): Boolean = objectFormat == 0x3801
    }
    
    // stopRequested is cleared by the plugin's startMonitoring; monitorLoop sets cameraReady on its
    // first successful poll and reports onCameraReady then.
    internal var stopRequested = false
    internal var cameraReady = false

    var scanListener: PtpPhotoImporter.ScanListener? = null

    interface ScanListener {
            fun onStateChanged(state: MonitorState, message: String)

            /**
             * Called when photos are imported from the camera.
             * @param count Number of photos imported in this batch
             * @param deviceName Name of the device that imported the photos
             */
            fun onPhotosImported(count: Int?, deviceName: String?)

            /**
             * Called when a single photo has been streamed to a file.
             */
            fun onPhotoReady(filePath: String, fileName: String, size: Long)

            /**
             * Called when monitoring finds no way to reach the camera.
             */
            fun onConnectionLost()

            /**
             * Called once the first poll of a monitoring run has succeeded.
             */
            fun onCameraReady()
        }

    /**
     * Try to reconnect to the camera, waiting between failed attempts
     */
    internal suspend fun attemptReconnection() {
        val usbDevice = device ?: return
        // Only one reconnection loop may run at a time; the finally block clears the flag on every
        // exit, including the early return on success and cancellation.
        if (!reconnecting.compareAndSet(false, true)) {
            Log.d(TAG, "Reconnection already in progress, skipping")
            return
        }
        Log.d(TAG, "Starting reconnection attempts (max: $MAX_RECONNECT_ATTEMPTS)")
        try {
            for (attempt in 1..MAX_RECONNECT_ATTEMPTS) {
                // Checked before every attempt so stopMonitoring ends the loop at the next attempt
                // instead of letting it run to completion.
                if (!monitoring.get()) {
                    Log.d(TAG, "Monitoring stopped, aborting reconnection")
                    break
                }
                Log.d(TAG, "Reconnection attempt $attempt of $MAX_RECONNECT_ATTEMPTS")
                withContext(Dispatchers.Main) {
                    scanListener?.onStateChanged(
                        MonitorState.RECONNECTING,
                        "Reconnecting ($attempt/$MAX_RECONNECT_ATTEMPTS)"
                    )
                }
                try {
                    if (sessionManager.recoverSession(usbDevice)) {
                        Log.d(TAG, "Reconnection successful on attempt $attempt")
                        reconnectAttempts.set(0)
                        withContext(Dispatchers.Main) {
                            scanListener?.onStateChanged(MonitorState.MONITORING, "Reconnected")
                        }
                        return
                    }
                    Log.w(TAG, "Reconnection attempt $attempt failed")
                } catch (e: Exception) {
                    Log.e(TAG, "Exception during reconnection attempt $attempt", e)
                }
                // There is no wait after the last attempt, so three failures add two 2000 ms
                // delays, 4 seconds in all on top of the reconnect calls.
                if (attempt < MAX_RECONNECT_ATTEMPTS) {
                    Log.d(TAG, "Waiting ${RECONNECT_DELAY_MS}ms before next attempt")
                    delay(RECONNECT_DELAY_MS)
                }
            }
            Log.e(TAG, "All $MAX_RECONNECT_ATTEMPTS reconnection attempts failed")
            withContext(Dispatchers.Main) {
                scanListener?.onStateChanged(MonitorState.ERROR, "Reconnection failed")
            }
        } finally {
            reconnecting.set(false)
        }
    }

    /**
     * Queue new photos for download
     */
    internal fun queueNewPhotos() {
        try {
            val newHandles = sessionManager.pollNewPhotoHandles()
            
            for (handle in newHandles) {
                // Skip if already imported
                if (importedHandles.contains(handle)) continue
                
                // Add to pending queue if not already there
                if (pendingHandles.add(handle)) {
                    Log.d(TAG, "Queued photo for download: handle=0x${Integer.toHexString(handle)} (queue size: ${pendingHandles.size})")
                }
            }
        } catch (e: Exception) {
            // Poll errors are logged and swallowed; the caller carries on and the next poll tries
            // again.
            Log.e(TAG, "Error queuing new photos", e)
        }
    }
    
    /**
     * Handle download failure with retry logic
     */
    internal fun handleDownloadFailure(handle: Int) {
        // The count is per handle, and MAX_RETRIES caps total attempts: the first failure gives 1
        // and requeues, the second gives 2 and gives up, so each handle is tried twice at most.
        val retries = retryCounts.compute(handle) { _, count ->
            (count ?: 0) + 1
        } ?: 1
        
        if (retries < MAX_RETRIES) {
            // Re-add to queue for retry
            pendingHandles.add(handle)
            Log.w(TAG, "Will retry download for handle 0x${Integer.toHexString(handle)} (attempt $retries)")
        } else {
            Log.e(TAG, "Giving up on handle 0x${Integer.toHexString(handle)} after $retries attempts")
            retryCounts.remove(handle)
        }
    }
    
    /**
     * Import selected photos from scanned list (streaming, not saved to database)
     */
    suspend fun importPhotos(photoHandles: List<Int>, logger: ImportProgressLogger): Int {        
        // Without an active session nothing is attempted and zero photos are reported.
        if (!sessionManager.isSessionActive()) {
            return 0
        }

        
        Log.d(TAG, "Importing ${photoHandles.size} selected photos (streaming mode)")
        var successCount = 0
        
        for (i in photoHandles.indices) {
            val handle = photoHandles[i]
            
            // Skip if already imported
            if (importedHandles.contains(handle)) {
                Log.d(TAG, "Handle 0x${Integer.toHexString(handle)} already imported, skipping")
                continue
            }
            
            val objectInfo = sessionManager.getObjectInfo(handle)
            // A handle without object info is not marked imported, so a later import call can try
            // it again.
            if (objectInfo == null) {
                Log.e(TAG, "Failed to get info for handle 0x${Integer.toHexString(handle)}")
                continue
            }
            
            withContext(Dispatchers.Main) {
                // Positions count every requested handle, including skipped ones, so the counter
                // can jump.
                logger(
                    i + 1, 
                    photoHandles.size,
                    objectInfo.filename
                )
            }

            
            Log.d(TAG, "Streaming download: ${objectInfo.filename} (${objectInfo.compressedSize} bytes)")
            
            // Stream directly to file without database persistence
            val imagePathStr = downloadPhotoStreaming(handle, objectInfo.compressedSize, objectInfo.filename)
            if (imagePathStr != null) {
                Log.d(TAG, "Photo streamed to: $imagePathStr")
                importedHandles.add(handle)
                successCount++

                withContext(Dispatchers.Main) {
                    scanListener?.onPhotoReady(imagePathStr, objectInfo.filename, objectInfo.compressedSize.toLong())
                }

            } else {
                Log.e(TAG, "Failed to stream photo ${objectInfo.filename}")
            }            
        }
        
        Log.d(TAG, "Imported $successCount of ${photoHandles.size} selected photos")
        withContext(Dispatchers.Main) {
            scanListener?.onPhotosImported(successCount, device?.deviceName)
        }
        // Only photos actually written to a file are counted.
        return successCount
    }
    
    /**
     * Download and stream a photo directly to file (no database persistence)
     * Returns the file path, or null if download failed
     */
    internal fun downloadPhotoStreaming(handle: Int, size: Int, filename: String): String? {
        return try {
            val outputDir = File(context.getExternalFilesDir(null), "DSLR_Import")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            
            val timestamp = System.currentTimeMillis()
            // The millisecond prefix keeps a repeated camera filename from overwriting an earlier
            // copy, e.g. 1700000000000 and "IMG_0001.JPG" give "1700000000000_IMG_0001.JPG".
            val fileName = "${timestamp}_${filename}"
            val outputFile = File(outputDir, fileName)
            val canonicalDir = outputDir.canonicalFile
            // Resolving both paths canonically rejects camera-supplied names containing separators
            // or "..", which would otherwise place the file outside the import directory; e.g.
            // "../x.jpg" resolves to the parent of DSLR_Import.
            if (outputFile.canonicalFile.parentFile != canonicalDir) {
                Log.e(TAG, "Rejected object filename outside import directory: $filename")
                return null
            }
            
            val success = sessionManager.downloadObject(handle, outputFile, size)
            // A reported success still counts as a failure unless the file is actually on disk.
            if (success && outputFile.exists()) {
                Log.d(TAG, "Successfully streamed photo to: ${outputFile.absolutePath}")
                outputFile.absolutePath
            } else {
                Log.e(TAG, "Streaming download failed for $filename")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in savePhotoStreaming", e)
            null
        }
    }
    
    /**
     * Reports a photo saved by a download to the listener. Called on the main thread.
     */
    internal fun onPhotoImported(filePath: String, info: ObjectInfo) {
        scanListener?.onPhotoReady(filePath, info.filename, info.compressedSize.toLong())
    }

    /**
     * Stop monitoring
     */
    fun stopMonitoring() {
        Log.d(TAG, "Stopping photo monitoring")
        monitoring.set(false)
        // Cleared here as well so a new reconnection can start even before a cancelled loop
        // reaches its finally block.
        reconnecting.set(false)
        reconnectAttempts.set(0)
        // Only the children are cancelled, not the scope itself, so the same scope can launch new
        // work after a restart.
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
        monitorJob = null
        // importedHandles is left intact, so photos already imported stay skipped after monitoring
        // restarts.
        pendingHandles.clear()
        retryCounts.clear()
    }
    
}
