package app.ptp

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Reads an object's bytes with [PtpDevice.getThumbnail] while holding [PtpSessionManager.usbLock]
 * (try-lock, 30 s timeout) and posts them to [result] on the main thread.
 */
class UsbLockedObjectRead(
    private val plugin: PtpCameraPlugin,
    private val objectHandle: Int,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        val data = run {
            // Without an importer or an active session, null is still delivered to the result.
            val importer = plugin.importer ?: return@run null
            val mgr = importer.sessionManager
            if (!mgr.isSessionActive()) return@run null
            val lock = mgr.usbLock
            // Waits at most 30 s for the lock; on timeout null is posted.
            if (lock.tryLock(30000, TimeUnit.MILLISECONDS)) {
                try {
                    mgr.ptpDevice?.getThumbnail(objectHandle)
                } finally {
                    // Unlocking in finally releases the lock even when the read throws.
                    lock.unlock()
                }
            } else {
                Log.w("PtpSessionManager", "USB lock timeout after 30000ms - operation skipped")
                null
            }
        }
        withContext(Dispatchers.Main) {
            result.success(data)
        }
    }
}
