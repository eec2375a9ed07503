/*
 * Imports every image object on the connected camera by walking its full handle list once. For
 * each handle it downloads the object only if the object info marks it as an image and the handle
 * is not yet in `importer.importedHandles`. Successful handles are added to that shared set, so a
 * later run skips them. USB queries and downloads run on the caller's coroutine context. Progress,
 * per-photo callbacks, the final listener call and the result are all switched to
 * `Dispatchers.Main`.
 */
package app.ptp2

import android.util.Log
import app.ptp.ImportProgressLogger
import app.ptp.MainThreadDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "PtpPhotoImporter"

// Background task to import all photos using streaming mode.
internal suspend fun importAllPhotos(
    importer: PtpPhotoImporter,
    dispatcher: MainThreadDispatcher,
    progressReporter: ImportProgressLogger
) {
    try {
        // A missing session is answered as 0 imported, not as a failure.
        if (!importer.sessionManager.isSessionActive()) {
            withContext(Dispatchers.Main) {
                dispatcher(0)
            }
            return
        }

        // A null from `fetchHandleArray` (no session, lock timeout or no storage) becomes an empty
        // array, so the loop is skipped and the dispatcher receives 0 rather than an error.
        val handles = importer.sessionManager.fetchHandleArray() ?: intArrayOf()
        var importedCount = 0
        val totalCount = handles.size
        Log.d(TAG, "Importing all photos (streaming mode): $totalCount total handles")
        
        handles.forEachIndexed { index, handle ->
            // Skip if already imported
            if (importer.importedHandles.contains(handle)) {
                return@forEachIndexed
            }
            
            // Get object info to check if it's an image
            val objectInfo = importer.sessionManager.getObjectInfo(handle)
            if (objectInfo != null && PtpPhotoImporter.isImageFormat(objectInfo.objectFormat)) {
                withContext(Dispatchers.Main) {
                    // The position reported is the index in the whole handle list, so skipped
                    // handles still advance it: with 10 handles and the first three already
                    // imported, the first report is 4 of 10.
                    progressReporter(index + 1, totalCount, objectInfo.filename)
                }
                
                Log.d(TAG, "Streaming download: ${objectInfo.filename} (${objectInfo.compressedSize} bytes)")
                
                val mediaUri = importer.downloadPhotoStreaming(
                    handle = handle,
                    size = objectInfo.compressedSize,
                    filename = objectInfo.filename
                )
                
                // A null URI leaves the handle out of `importedHandles` and uncounted, so the next
                // run tries it again.
                if (mediaUri != null) {
                    importer.importedHandles.add(handle)  // Mark as imported
                    importedCount++
                    withContext(Dispatchers.Main) { importer.onPhotoImported(mediaUri, objectInfo) }
                }
            }
        }
        
        // The count covers only photos saved in this run, not those skipped as already imported.
        withContext(Dispatchers.Main) {
            importer.scanListener?.onPhotosImported(importedCount, importer.device?.deviceName)
            dispatcher(importedCount)
        }
        
    } catch (e: Exception) {
        // Any exception stops the remaining handles; photos saved before it stay in
        // `importedHandles`, and the dispatcher's result gets an error instead of a count.
        Log.e(TAG, "Error importing all photos", e)
        withContext(Dispatchers.Main) {
            dispatcher.result.error("IMPORT_ERROR", e.message, null)
        }
    }
}
