/*
 * Creates one PtpCameraPlugin each time the engine is configured and wires it to method and event
 * channels whose names all start with CHANNEL. The camera plugin gets two sinks, one for the
 * events channel and one for the status channel. Each sink is set only when the Dart side starts
 * listening. onDestroy asks that same plugin to dispose itself before the activity is torn down.
 */
package com.curatorlive.curator_photographer

import app.ptp.PersonSegmenter
import app.ptp.PrintPlugin
import app.ptp.PtpCameraPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The app's activity: registers the camera, segmentation and print plugins on their channels.
 */
class MainActivity : FlutterActivity() {
    /**
     * Kept only so onDestroy can reach the plugin. It stays null if configureFlutterEngine never
     * ran, and the ?. then skips disposal.
     */
    private var ptpCameraPlugin: PtpCameraPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val plugin = PtpCameraPlugin(this)
        ptpCameraPlugin = plugin

        MethodChannel(messenger, "$CHANNEL/ptp_camera").setMethodCallHandler(plugin)
        EventChannel(messenger, "$CHANNEL/ptp_camera/events").setStreamHandler(sinkHandler { plugin.eventSink = it })
        EventChannel(messenger, "$CHANNEL/ptp_camera/status").setStreamHandler(sinkHandler { plugin.statusSink = it })
        MethodChannel(messenger, "$CHANNEL/person_segmentation").setMethodCallHandler(PersonSegmenter(this))
        MethodChannel(messenger, "$CHANNEL/print").setMethodCallHandler(PrintPlugin(this))
    }

    override fun onDestroy() {
        ptpCameraPlugin?.disposeAsync()
        super.onDestroy()
    }

    /**
     * Hands the sink of a listening event channel to the plugin.
     */
    private fun sinkHandler(setSink: (EventChannel.EventSink) -> Unit) =
        object : EventChannel.StreamHandler {
            override fun onListen(
                arguments: Any?,
                events: EventChannel.EventSink,
            ) = setSink(events)

            // A cancelled listener leaves the plugin's sink field as it was.
            override fun onCancel(arguments: Any?) {}
        }

    companion object {
        const val CHANNEL = "com.curatorlive.curator_photographer"
    }
}
