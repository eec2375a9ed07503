package app.ptp2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Processes and downloads a single photo, then notifies listeners
 * Skips non-JPEG files
 * Hands download failures to the importer
 */
internal suspend fun photoDownloadTask(importer: PtpPhotoImporter, handle: Int) {
    // Get object info first
    val objectInfo = importer.sessionManager.getObjectInfo(handle)
    // Missing object info counts as a download failure, so the importer's retry handling applies.
    if (objectInfo == null) {
        android.util.Log.e(PtpPhotoImporter.TAG, "Failed to get object info for handle 0x${Integer.toHexString(handle)}")
        importer.handleDownloadFailure(handle)
        return
    }

    val isImage = PtpPhotoImporter.isImageFormat(objectInfo.objectFormat)
    val filename = objectInfo.filename

    // Non-images return without reporting a failure, so they are not retried or marked as
    // imported.
    if (!isImage) {
        android.util.Log.d(PtpPhotoImporter.TAG, "Skipping non-JPEG file: $filename")
        // Don't retry non-photo formats
        return
    }

    android.util.Log.d(PtpPhotoImporter.TAG, "Downloading: $filename (${objectInfo.compressedSize} bytes)")

    // Download as file stream
    val photoFile = importer.downloadPhotoStreaming(handle, objectInfo.compressedSize, filename)

    if (photoFile != null) {
        android.util.Log.d(PtpPhotoImporter.TAG, "Photo saved to: $photoFile")
        // Clear retry count on success
        importer.retryCounts.remove(handle)
        // The retry count is cleared only after the file is saved.
        importer.importedHandles.add(handle)

        // Notify main thread
        withContext(Dispatchers.Main) {
            // onPhotoImported runs on the main thread.
            importer.onPhotoImported(photoFile, objectInfo)
        }
    } else {
        android.util.Log.e(PtpPhotoImporter.TAG, "Failed to download photo $filename")
        importer.handleDownloadFailure(handle)
    }
}
