package app

import android.os.Looper
import com.curatorlive.curator_photographer.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Dart side of the app in tests and the start example: calls MainActivity's channels through
 * the engine's messenger and collects what the two event channels send.
 */
class Dart(activity: MainActivity) {
    private val executor = activity.flutterEngine.dartExecutor
    val events = CopyOnWriteArrayList<Any?>()
    val status = CopyOnWriteArrayList<Any?>()

    init {
        executor.listen("${MainActivity.CHANNEL}/ptp_camera/events") { events.add(it) }
        executor.listen("${MainActivity.CHANNEL}/ptp_camera/status") { status.add(it) }
    }

    /** An answer: the value, or the error code ("notImplemented" for that answer). */
    data class Reply(val value: Any?, val error: String? = null, val message: String? = null)

    fun call(channel: String, method: String, args: Any? = null): Reply {
        var reply: Reply? = null
        executor.invokeMethod(
            "${MainActivity.CHANNEL}/$channel", method, args,
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply(result) }
                override fun error(code: String, message: String?, details: Any?) { reply = Reply(null, code, message) }
                override fun notImplemented() { reply = Reply(null, "notImplemented") }
            },
        )
        await { reply != null }
        return reply!!
    }

    fun camera(method: String, args: Any? = null) = call("ptp_camera", method, args)

    companion object {
        /** Runs the main looper's posted work until [done] holds, for at most [timeoutMs]. */
        fun await(timeoutMs: Long = 30000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
