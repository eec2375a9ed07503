package app.ptp

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks every handle now on the camera as imported, so none of them is pending any more, and
 * answers true on the main thread.
 */
class SkipPendingPhotos(
    private val plugin: PtpCameraPlugin,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        val importer = plugin.importer
        // Without an importer or a handle list there is nothing to skip.
        importer?.sessionManager?.fetchHandleArray()?.let { handles ->
            importer.importedHandles.addAll(handles.toList())
        }
        withContext(Dispatchers.Main) {
            result.success(true)
        }
    }
}
