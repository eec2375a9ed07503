/*
 * Bridges a Flutter method channel to a USB PTP camera. It picks a device by name, or by vendor ID
 * or PTP interface, requests USB permission when needed, and opens a PtpSessionManager with a
 * PtpPhotoImporter over it. The session and importer fields are the state that every channel
 * method reads: connectCamera replaces them and disconnectCamera clears them. Long calls run in IO
 * coroutines and answer the MethodChannel.Result on the main thread. Importer callbacks become
 * events on eventSink and statusSink, and events sent before those sinks are set are dropped.
 */
package app.ptp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import app.ptp2.MonitorState
import app.ptp2.downloadProcessor
import app.ptp2.importAllPhotos
import app.ptp2.monitorLoop
import app.ptp2.PtpPhotoImporter
import app.ptp2.PtpSessionManager
import app.ptp2.TempFileFilter
import com.curatorlive.curator_photographer.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flutter plugin for PTP camera communication.
 *
 * Delegates photo importing to PtpPhotoImporter.
 */
class PtpCameraPlugin(private val activity: MainActivity) : MethodChannel.MethodCallHandler {

    /**
     * Set by each connect attempt and cleared by disconnectCamera. isConnected and getCameraInfo
     * test isSessionActive, not only null.
     */
    @JvmField internal var session: PtpSessionManager? = null
    /**
     * Non-null only after a successful openSession. The channel methods treat null as not
     * connected.
     */
    internal var importer: PtpPhotoImporter? = null
    @JvmField internal var connectedDevice: UsbDevice? = null

    // Camera vendor/product IDs for identification
    @JvmField internal var vendorId: Int? = null
    /**
     * Recorded on a successful connect and reported by getCameraInfo.
     */
    @JvmField internal var productId: Int? = null

    // BroadcastReceiver for USB permission responses
    private val permissionReceiver =
        UsbEventReceiver(
            this,
            1,
        )

    /**
     * Both sinks are lateinit and set from outside. Every send checks isInitialized first, so
     * events before a listener attaches are dropped instead of throwing.
     */
    lateinit var eventSink: EventChannel.EventSink
    lateinit var statusSink: EventChannel.EventSink

    /**
     * The session, importer, file paths and attach receiver use the application context. Only the
     * permission receiver is registered on the activity.
     */
    private val appContext: Context = activity.applicationContext
    @JvmField internal val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * BroadcastReceiver for USB attach/detach events
     */
    private val attachReceiver =
        UsbEventReceiver(
            this,
            0,
        )

    companion object {
        private const val TAG = "PtpCameraPlugin"
        // Action of the broadcast that the permission PendingIntent sends. The permission
        // receiver's filter matches it, and the intent is limited to this package.
        private const val ACTION_USB_PERMISSION = "com.curatorlive.curator_photographer.USB_PERMISSION"

        // Known DSLR manufacturers (Vendor IDs)
        private val SUPPORTED_VENDOR_IDS =
            listOf(
                0x04A9,
                0x04B0,
                0x054C,
                0x04CB,
                0x0840,
                0x04D8,
                0x0A06,
                0x0774,
            )

        /**
         * Check if a USB device is a supported camera
         */
        @JvmStatic
        fun isSupportedCamera(device: UsbDevice): Boolean {
            // Check vendor ID
            if (device.vendorId in SUPPORTED_VENDOR_IDS) {
                // A vendor match is enough, and the interfaces are not checked.
                return true
            }

            // Check for PTP interface (Image Class, Still Image Subclass, PTP Protocol)
            for (i in 0 until device.interfaceCount) {
                // Any single interface with the still-image class, subclass 1 and protocol 1 marks
                // a device as a camera even when its vendor is not listed.
                val iface = device.getInterface(i)
                if (iface.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE &&
                    iface.interfaceSubclass == 1 &&
                    iface.interfaceProtocol == 1
                ) {
                    return true
                }
            }

            // Reached only when the vendor is unlisted and no interface matches, for example a
            // keyboard.
            return false
        }
    }

    /**
     * A registration failure is logged and swallowed. The plugin is still built but then receives
     * no permission or attach broadcasts.
     */
    init {
        // Register permission receiver
        try {
            // Registered on the activity, matching activity.unregisterReceiver in disposeAsync.
            ContextCompat.registerReceiver(
                activity,
                permissionReceiver,
                IntentFilter(ACTION_USB_PERMISSION),
                ContextCompat.RECEIVER_EXPORTED,
            )

            // Register for USB attach/detach events
            val attachFilter =
                IntentFilter().apply {
                    // Attach and detach both go to attachReceiver through the application context.
                    // disposeAsync unregisters it there.
                    addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                }
            ContextCompat.registerReceiver(
                appContext,
                attachReceiver,
                attachFilter,
                ContextCompat.RECEIVER_EXPORTED,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error registering receivers", e)
        }
    }

    /**
     * Connect to a USB camera device.
     */
    suspend fun connectCamera(device: UsbDevice): Boolean {
        // Suspends on the caller's dispatcher. The channel callers launch it on Dispatchers.IO,
        // and it switches to Main only to send events.
        Log.d(TAG, "Connecting to camera: ${device.deviceName}")

        // The previous session is ended before a new one is created, so two sessions never hold a
        // device at once.
        // The old importer is stopped and dropped first, so none of its loops runs on an ended one.
        importer?.stopMonitoring()
        importer = null
        session?.closeSession()
        // A new manager is made for every attempt. If openSession fails, that unopened manager
        // stays in session.
        session = PtpSessionManager(appContext)

        // The result decides the rest: true wires the importer and sends a connected event with
        // device details, false sends only connected=false.
        val connected = session!!.openSession(device)

        if (connected) {
            connectedDevice = device
            vendorId = device.vendorId
            productId = device.productId

            // Create importer with session
            val currentSession = session!!
            // Importer, device and IDs are set only after openSession succeeds. A failed attempt
            // leaves connectedDevice as it was and no importer.
            importer = PtpPhotoImporter(appContext, currentSession, device)
            val imp = importer!!

            // Clean up any orphaned temp files from previous sessions
            try {
                // Orphaned temp files live in DSLR_Import under the app's external files
                // directory. TempFileFilter decides which files count as temp.
                val cacheDir = File(appContext.getExternalFilesDir(null), "DSLR_Import")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs() // Create if doesn't exist
                }

                val tempFiles = cacheDir.listFiles(TempFileFilter())

                // listFiles returns null when the directory is missing or unreadable.
                // isNullOrEmpty skips that case and an empty directory alike.
                if (!tempFiles.isNullOrEmpty()) {
                    Log.d("PtpPhotoImporter", "Cleaning up ${tempFiles.size} orphaned temp files")

                    // A failed delete is only logged, and the loop goes on with the remaining
                    // files.
                    tempFiles.forEach { file ->
                        if (file.delete()) {
                            Log.d("PtpPhotoImporter", "Deleted temp file: ${file.name}")
                        } else {
                            Log.w("PtpPhotoImporter", "Failed to delete temp file: ${file.name}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Cleanup errors are logged and do not fail the connect, which has already
                // succeeded.
                Log.e("PtpPhotoImporter", "Error cleaning up temp files", e)
            }

            // Wire importer callbacks to the plugin
            imp.scanListener =
                object : PtpPhotoImporter.ScanListener {
                    // The finished file's path and name are passed to PtpDispatchFunction. The
                    // size is not used.
                    override fun onPhotoReady(filePath: String, fileName: String, size: Long) {
                        PtpDispatchFunction(0, this@PtpCameraPlugin)(filePath, fileName)
                    }

                    // Monitor states reach statusSink as the enum name plus the message.
                    override fun onStateChanged(state: MonitorState, message: String) {
                        sendStatusEvent(mapOf("state" to state.name, "message" to message))
                    }

                    // Reported as the MONITORING state through onStateChanged above.
                    override fun onCameraReady() {
                        onStateChanged(MonitorState.MONITORING, "Camera ready")
                    }

                    // Sent like a disconnect, as connected=false with no device. The session and
                    // importer fields are left as they are.
                    override fun onConnectionLost() {
                        sendConnectionStatusEvent(false)
                    }

                    // Import totals go to eventSink, not statusSink. A null count or device name
                    // passes through as a null map value.
                    override fun onPhotosImported(count: Int?, deviceName: String?) {
                        if (::eventSink.isInitialized) {
                            eventSink.success(mapOf("importedCount" to count, "deviceName" to deviceName))
                        }
                    }
                }

            Log.d(TAG, "Connected to camera successfully")

            // Send connection status event
            withContext(Dispatchers.Main) {
                // Sinks are called on the main thread. Here connected is true, so the event also
                // carries name, vendorId and productId.
                sendConnectionStatusEvent(connected, device)
            }
        } else {
            Log.e(TAG, "Failed to connect to camera")
            withContext(Dispatchers.Main) {
                sendConnectionStatusEvent(connected)
            }
        }

        return connected
    }

    /**
     * Disconnect from the camera.
     */
    suspend fun disconnectCamera() {
        // Monitoring stops before the session closes, in the same order that connectCamera uses
        // when it replaces a connection.
        Log.d(TAG, "Disconnecting from camera")

        importer?.stopMonitoring()
        importer = null

        // With nothing connected the null checks skip both steps, and Flutter still receives
        // connected=false.
        session?.closeSession()
        session = null
        // vendorId and productId keep their last values.
        connectedDevice = null

        withContext(Dispatchers.Main) {
            // Notify Flutter
            sendConnectionStatusEvent(false)
        }
    }

    /**
     * Sends the connection state, and with a device its name and ids, to statusSink.
     */
    private fun sendConnectionStatusEvent(
        connected: Boolean,
        device: UsbDevice? = null,
    ) {
        // The map starts with connected alone. Device fields are added only when a device is
        // passed, as on connectCamera's success path.
        val event = mutableMapOf<String, Any>("connected" to connected)
        if (device != null) {
            event["deviceName"] = device.deviceName
            event["vendorId"] = device.vendorId
            event["productId"] = device.productId
        }
        sendStatusEvent(event)
    }

    /**
     * statusSink is lateinit, so nothing is sent before a listener has been attached.
     */
    private fun sendStatusEvent(event: Map<String, Any>) {
        if (::statusSink.isInitialized) {
            statusSink.success(event)
        }
    }

    /**
     * Handle MethodChannel calls from Flutter
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Branches that launch a coroutine return at once. The Result is answered later from that
        // coroutine or by the object it runs.
        when (call.method) {
            "connectToCamera" -> {
                // Device names are the keys of usbManager.deviceList, the same keys that
                // scanForCameras reports.
                val deviceName = call.argument<String>("deviceName")
                val device =
                    if (deviceName != null) {
                        usbManager.deviceList[deviceName]
                    } else {
                        null
                    }

                // If device not found by name, try to find any camera
                val fallbackDevice =
                    if (device == null) {
                        Log.d(TAG, "Device not found at $deviceName, scanning for available DSLRs")
                        // With no name, or a name no longer attached, the first attached device
                        // that passes isSupportedCamera is used. When several match, the map's
                        // order decides which one.
                        usbManager.deviceList.values.firstOrNull { isSupportedCamera(it) }
                            ?.also {
                                Log.d(TAG, "Found DSLR at ${it.deviceName}")
                            }
                    } else {
                        null
                    }

                val targetDevice = device ?: fallbackDevice

                if (targetDevice != null) {
                    // Without permission this branch does not connect: the request is sent and
                    // Flutter receives false at once.
                    if (!usbManager.hasPermission(targetDevice)) {
                        Log.d(TAG, "Requesting USB permission for: ${targetDevice.deviceName}")
                        // From Android 12 (S) a PendingIntent needs an explicit mutability flag.
                        // FLAG_MUTABLE lets UsbManager add the device and grant extras to this
                        // intent.
                        val flags =
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                        val permissionIntent =
                            PendingIntent.getBroadcast(
                                appContext,
                                0,
                                Intent(ACTION_USB_PERMISSION).apply {
                                    // The explicit package keeps the broadcast inside this app.
                                    setPackage(appContext.packageName)
                                },
                                flags,
                            )
                        usbManager.requestPermission(targetDevice, permissionIntent)
                        result.success(false)
                    } else {
                        // Each call makes a new CoroutineScope with no stored Job, so disposing
                        // the plugin does not cancel this work.
                        CoroutineScope(Dispatchers.IO).launch {
                            connectCamera(targetDevice)
                            // Answers true once connectCamera returns, whatever it returned. The
                            // real outcome reaches Flutter as the connection status event.
                            withContext(Dispatchers.Main) { result.success(true) }
                        }
                    }
                } else {
                    // Reached when the name matched nothing and no attached device passed
                    // isSupportedCamera.
                    result.error("DEVICE_NOT_FOUND", "No camera found. Please ensure camera is connected via USB.", null)
                }
            }

            "disconnect" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    disconnectCamera()
                    withContext(Dispatchers.Main) { result.success(true) }
                }
            }

            "isConnected" -> {
                // Answered synchronously. It is false when there is no session or the session is
                // not active.
                result.success(session?.isSessionActive() == true)
            }

            "getCameraInfo" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    // Read once, so the checks and calls below use one manager even if a connect
                    // or disconnect swaps the field meanwhile.
                    val currentSession = session
                    if (currentSession?.isSessionActive() == true) {
                        val deviceInfo = currentSession.getDeviceInfo()

                        // Missing device info gives "Unknown Camera", an empty serial and an empty
                        // operation list. vendorId and productId come from the last successful
                        // connect.
                        val info =
                            mapOf(
                                "model" to (deviceInfo?.model ?: "Unknown Camera"),
                                "serialNumber" to (deviceInfo?.serialNumber ?: ""),
                                "vendorId" to vendorId,
                                "productId" to productId,
                                "hasPendingPhotos" to currentSession.hasPendingPhotos(),
                                "operationsSupported" to (deviceInfo?.operationsSupported ?: emptyList<Int>()),
                            )
                        withContext(Dispatchers.Main) { result.success(info) }
                    } else {
                        // An inactive or missing session is answered with null, not an error.
                        withContext(Dispatchers.Main) { result.success(null) }
                    }
                }
            }

            "importAllPhotos" -> {
                // Snapshot of the importer. With none, NOT_CONNECTED is returned and nothing is
                // launched.
                val currentImporter = importer
                if (currentImporter == null) {
                    result.error("NOT_CONNECTED", "Camera not connected", null)
                    return
                }
                val aggregateProgress = ImportProgressLogger(0)
                val mainThreadResult = MainThreadDispatcher(result, 0)

                // Unlike most branches, this runs on the importer's own scope, with the result
                // wrapped in MainThreadDispatcher.
                currentImporter.scope.launch {
                    importAllPhotos(currentImporter, mainThreadResult, aggregateProgress)
                }
            }

            "getPhotoThumbnail" -> {
                // A missing handle gives INVALID_ARGUMENT, and the connection check runs only
                // after that.
                val handle = call.argument<Int>("handle")
                if (handle != null) {
                    val currentImporter = importer
                    if (currentImporter == null) {
                        result.error("NOT_CONNECTED", "Camera not connected", null)
                        return
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        // UsbLockedObjectRead answers the result itself.
                        UsbLockedObjectRead(
                            plugin = this@PtpCameraPlugin,
                            objectHandle = handle,
                            result = result,
                        )()
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "Handle required", null)
                }
            }

            "getAllPhotos" -> {
                // Not connected is answered with an empty list rather than an error, as
                // getPendingPhotos also does.
                if (importer == null) {
                    result.success(emptyList<Int>())
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        PhotoListFetch(
                            plugin = this@PtpCameraPlugin,
                            result = result,
                        )()
                    }
                }
            }

            "importSelectedPhotos" -> {
                val handles = call.argument<List<Int>>("handles")
                if (handles != null) {
                    val currentImporter = importer
                    if (currentImporter == null) {
                        result.error("NOT_CONNECTED", "Camera not connected", null)
                        return
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        // RecoverSessionContinuation receives the snapshot importer and the
                        // handles, and answers the result itself.
                        RecoverSessionContinuation(
                            plugin = this@PtpCameraPlugin,
                            importer = currentImporter,
                            handles = handles,
                            result = result,
                        )()
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "Handles list required", null)
                }
            }

            "skipPendingPhotos" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    // Launched even when there is no importer. SkipPendingPhotos decides what to
                    // answer.
                    SkipPendingPhotos(
                        plugin = this@PtpCameraPlugin,
                        result = result,
                    )()
                }
            }

            "stopMonitoring" -> {
                Log.d(TAG, "Stopping photo monitoring")
                // Stops only the importer, and the session stays open. With no importer the call
                // still answers true.
                importer?.stopMonitoring()
                result.success(true)
            }

            "scanForCameras" -> {
                val cameras = mutableListOf<Map<String, Any>>()
                // Every attached device is tested. The map key becomes deviceName for
                // connectToCamera, and hasPermission tells Flutter whether connecting will trigger
                // a permission prompt.
                usbManager.deviceList.forEach { (name, device) ->
                    if (isSupportedCamera(device)) {
                        cameras.add(
                            mapOf(
                                "deviceName" to name,
                                "vendorId" to device.vendorId,
                                "productId" to device.productId,
                                "manufacturerName" to (device.manufacturerName ?: "Unknown"),
                                "productName" to (device.productName ?: "Camera"),
                                "hasPermission" to usbManager.hasPermission(device),
                            ),
                        )
                    }
                }
                Log.d(TAG, "Found ${cameras.size} DSLR cameras")
                result.success(cameras)
            }

            "getPhotoCount" -> {
                // Answered synchronously from session.knownHandles, and 0 when there is no
                // session.
                val count = session?.knownHandles?.size ?: 0
                result.success(count)
            }

            "checkForPendingPhotos" -> {
                if (importer == null) {
                    result.success(0)
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        // countPendingPhotos reads the importer field again on the IO thread and
                        // answers 0 itself if it has become null by then.
                        countPendingPhotos(
                            importer = importer,
                            result = result,
                        )
                    }
                }
            }

            "getPendingPhotos" -> {
                if (importer == null) {
                    result.success(emptyList<Int>())
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        PendingPhotoListFetch(
                            plugin = this@PtpCameraPlugin,
                            result = result,
                        )()
                    }
                }
            }

            "startMonitoring" -> {
                Log.d(TAG, "Starting photo monitoring")
                val currentImporter = importer
                if (currentImporter != null) {
                    // compareAndSet lets only one caller start the loops. A second call while
                    // monitoring only logs, and both paths answer true.
                    if (!currentImporter.monitoring.compareAndSet(false, true)) {
                        Log.d("PtpPhotoImporter", "Already monitoring")
                    } else {
                        // Reset before launching, so the new loops begin with zero reconnect
                        // attempts and no pending stop request.
                        currentImporter.reconnectAttempts.set(0)
                        currentImporter.stopRequested = false
                        Log.d("PtpPhotoImporter", "Starting photo monitoring (poll interval: 2000ms)")
                        // Replace any previous monitor job before starting a new one
                        currentImporter.monitorJob?.cancel()
                        // Only the monitor job is stored. The downloadProcessor job is not kept,
                        // so monitorJob?.cancel() does not reach it.
                        currentImporter.monitorJob =
                            currentImporter.scope.launch {
                                monitorLoop(currentImporter)
                            }
                        currentImporter.scope.launch {
                            downloadProcessor(currentImporter)
                        }
                    }
                }
                // Also answers true when there is no importer.
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Unregisters both receivers and disconnects from the camera in the background when the plugin
     * is disposed.
     */
    fun disposeAsync() {
        // If the first unregister throws, the second is skipped. The disconnect below still runs.
        try {
            activity.unregisterReceiver(permissionReceiver)
            appContext.unregisterReceiver(attachReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering receivers", e)
        }
        // A new scope with its own Job, so the disconnect is not tied to the caller and is not
        // awaited.
        CoroutineScope(Dispatchers.IO + Job()).launch {
            disconnectOnDispose()
        }
    }
}
