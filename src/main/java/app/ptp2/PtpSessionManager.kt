/*
 * Owns one PTP session with a USB camera: it opens the connection, claims the still-image
 * interface, opens the PTP session and records a baseline of object handles. State shared across
 * threads is the device and connection references, the `sessionActive` flag and the `knownHandles`
 * snapshot. `openSession` must succeed before the query and download methods return data. Each
 * query method checks `isSessionActive` and then takes `usbLock` with a timed `tryLock`, so only
 * one USB transfer runs at a time. `recoverSession` tears everything down under both locks, waits,
 * reopens and restores the old handle snapshot so that `pollNewPhotoHandles` can still report
 * photos added in between.
 */
package app.ptp2

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.delay
import ptp.PtpDevice
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * Manages the PTP session lifecycle and USB connection.
 * Handles connecting to/disconnecting from cameras and maintaining session state.
 */
class PtpSessionManager(private val context: Context) {
    
    /**
     * Assigned by `openSession` once the interface is claimed, and nulled by `closeUsbConnection`
     * and `recoverSession`; the query methods treat null as "nothing to return".
     */
    internal var ptpDevice: PtpDevice? = null
    private var usbConnection: UsbDeviceConnection? = null
    /**
     * This flag alone does not prove the session is usable; `isSessionActive` also checks the
     * connection's file descriptor and the device's own open flag.
     */
    private val sessionActive = AtomicBoolean(false)
    @Volatile
    @JvmField
    internal var knownHandles: Set<Int> = emptySet()  // Track all known handles on camera
    
    // Thread safety locks
    private val sessionLock = Any()  // For session state changes
    /**
     * Every transfer in this class holds this lock. The query methods give up after a timeout,
     * while `recoverSession` waits for it without a limit.
     */
    internal val usbLock = ReentrantLock()  // For USB operations
    
    /**
     * If a session is already active this returns true at once and ignores the passed device. On
     * every failure path the connection is closed and `ptpDevice` is cleared, so a failed call
     * leaves no half-open state.
     */
    fun openSession(device: UsbDevice): Boolean {
        Log.d(TAG, "Starting PTP session for device: ${device.deviceName}")
        
        if (sessionActive.get()) {
            Log.d(TAG, "Session already active")
            return true
        }
        
        // Check permission via USB manager directly
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        if (!usbManager.hasPermission(device)) {
            Log.e(TAG, "No USB permission for device")
            return false
        }
        
        // Open USB connection
        usbConnection = usbManager.openDevice(device)
        if (usbConnection == null) {
            Log.e(TAG, "Failed to open USB device")
            return false
        }
        
        // Find PTP interface and endpoints
        var interfaceEndpoints: Triple<UsbEndpoint, UsbEndpoint, UsbInterface>? = null
        // Picks the first interface of still-image class, subclass 1 and protocol 1 that has both
        // a bulk IN and a bulk OUT endpoint. If an interface has several bulk endpoints in one
        // direction, the last one listed is used.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE &&
                usbInterface.interfaceSubclass == 1 &&
                usbInterface.interfaceProtocol == 1) {
                
                var inEndpoint: UsbEndpoint? = null
                var outEndpoint: UsbEndpoint? = null
                
                for (j in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(j)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                            inEndpoint = endpoint
                        } else {
                            outEndpoint = endpoint
                        }
                    }
                }
                
                if (inEndpoint != null && outEndpoint != null) {
                    interfaceEndpoints = Triple(inEndpoint, outEndpoint, usbInterface)
                    break
                }
            }
        }
        
        if (interfaceEndpoints == null) {
            Log.e(TAG, "No PTP interface found")
            // At this point `ptpDevice` is still null, so `closeUsbConnection` only closes the
            // connection and releases no interface.
            closeUsbConnection()
            return false
        }
        
        val (inEndpoint, outEndpoint, ptpInterface) = interfaceEndpoints
        
        // Claim interface
        if (!usbConnection!!.claimInterface(ptpInterface, true)) {
            Log.e(TAG, "Failed to claim USB interface")
            closeUsbConnection()
            return false
        }
        
        // Create PtpDevice for message passing
        val newDevice = PtpDevice(device, usbConnection!!, inEndpoint, outEndpoint, ptpInterface)
        ptpDevice = newDevice
        
        // Open PTP session, closing any stale session first
        Log.d(DEVICE_TAG, "Opening PTP session with ID: 1")
        // Closing first clears a session the camera may still hold; any error or missing response
        // is only logged. The 500 ms pause comes before the open request.
        try {
            Log.d(DEVICE_TAG, "Attempting to close any existing session first")
            newDevice.sendOperation(IntArray(0), OP_CLOSE_SESSION)
            Thread.sleep(500)
        } catch (e: Exception) {
            Log.d(DEVICE_TAG, "No existing session to close or close failed: ${e.message}")
        }
        
        val response = newDevice.sendOperation(intArrayOf(newDevice.sessionId), OP_OPEN_SESSION)
        // An "already open" reply is accepted as success, the same as OK.
        var sessionOpened = response?.code == RESPONSE_OK ||
            response?.code == RESPONSE_SESSION_ALREADY_OPEN
        if (sessionOpened) {
            Log.d(DEVICE_TAG, "Session opened successfully")
            newDevice.isSessionOpen = true
        } else {
            val code = response?.code?.toString(16) ?: "no response"
            Log.e(DEVICE_TAG, "Failed to open session: $code")
            
            // Camera busy: retry once with the next session ID
            if (response?.code == RESPONSE_DEVICE_BUSY) {
                // The prefix `++` bumps `sessionId` before it is logged and sent, so a device that
                // started at 1 retries with 2. The retry accepts only OK, not "already open", and
                // only one retry is made.
                Log.d(DEVICE_TAG, "Device busy, trying with new session ID: ${++newDevice.sessionId}")
                val retryResponse = newDevice.sendOperation(intArrayOf(newDevice.sessionId), OP_OPEN_SESSION)
                sessionOpened = retryResponse?.code == RESPONSE_OK
                if (sessionOpened) {
                    newDevice.isSessionOpen = true
                }
            }
        }
        
        if (!sessionOpened) {
            Log.e(TAG, "Failed to open PTP session")
            closeUsbConnection()
            return false
        }
        
        Log.d(TAG, "PTP session opened successfully")
        
        // Small delay after session open
        Thread.sleep(100)
        
        // Enable Canon monitoring
        setupCanonMonitoring()
        
        // Give camera a moment
        Thread.sleep(300)
        
        // The flag is raised only after every step. `fetchHandleList` does not check it, which
        // lets the baseline read in `setupCanonMonitoring` run before this line.
        sessionActive.set(true)
        Log.d(TAG, "PTP session started - camera remains in normal shooting mode")
        
        return true
    }
    
    /**
     * A failed remote-mode call is logged and the setup continues; the event-mode result is only
     * logged when it succeeds. The handle baseline is taken last.
     */
    private fun setupCanonMonitoring() {
        Log.d(TAG, "Setting up Canon monitoring")
        try {
            val device = ptpDevice
            if (device == null) {
                Log.e(TAG, "ptpDevice is null")
                return
            }
            
            if (device.setCanonRemoteMode(true)) {
                Log.d(TAG, "Canon remote mode enabled - camera UI remains active")
            } else {
                Log.e(TAG, "Failed to enable Canon remote mode")
            }
            
            // Try to enable event mode
            if (device.enableCanonEventMode()) {
                Log.d(TAG, "Canon Event Mode enabled")
            }
            
            // Initialize handle tracking for new photo detection
            initHandleTracking()
        } catch (e: Exception) {
            Log.e(TAG, "Exception in setupCanonMonitoring: ${e.message}", e)
        }
    }
    
    /**
     * Does nothing when no session is marked active. Remote mode is switched off before the PTP
     * close and the USB release, all under `sessionLock`.
     */
    fun closeSession() {
        Log.d(TAG, "Ending PTP session")
        
        if (!sessionActive.get()) {
            Log.d(TAG, "No active session to end")
            return
        }
        
        // Exit Canon remote mode (keeps UI active)
        synchronized(sessionLock) {
            try {
                ptpDevice?.setCanonRemoteMode(false)
            } catch (e: Exception) {
                Log.w(TAG, "Error disabling remote mode: ${e.message}")
            }
            
            // Close PTP session
            ptpDevice?.closeSession()
            
            // Close USB connection
            closeUsbConnection()
            
            sessionActive.set(false)
        }
        Log.d(TAG, "PTP session ended")
    }
    
    /**
     * Returns true only when the flag is set, a device exists, its connection descriptor is
     * non-negative and the device reports its session open. Any exception while checking counts as
     * inactive.
     */
    fun isSessionActive(): Boolean {
        if (!sessionActive.get()) return false
        val device = ptpDevice ?: return false
        return try {
            device.connection.fileDescriptor >= 0 && device.isSessionOpen
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Takes `usbLock` and then `sessionLock`, so teardown waits for a running transfer. Each
     * teardown step has its own try, so one failure does not skip the others.
     */
    suspend fun recoverSession(device: UsbDevice): Boolean {
        Log.w(TAG, "Attempting to recover PTP session")
        
        // Save current handle set to detect changes after recovery
        val handlesBeforeRecovery = knownHandles
        
        // Close session even if it seems dead
        // A transfer running under usbLock finishes first, as the connection is closed below.
        usbLock.lock()
        synchronized(sessionLock) {
            try {
                ptpDevice?.closeSession()
            } catch (e: Exception) {
                Log.d(TAG, "Error closing session during recovery: ${e.message}")
            }
            
            try {
                usbConnection?.releaseInterface(ptpDevice?.usbInterface)
            } catch (e: Exception) {
                Log.d(TAG, "Error releasing interface: ${e.message}")
            }
            
            try {
                usbConnection?.close()
            } catch (e: Exception) {
                Log.d(TAG, "Error closing connection: ${e.message}")
            }
            
            ptpDevice = null
            usbConnection = null
            sessionActive.set(false)
        }
        usbLock.unlock()
        
        // Longer delay for USB to fully reset
        Log.d(TAG, "Waiting 3 seconds for USB to reset")
        // `delay` suspends rather than blocking the thread for the 3000 ms pause.
        delay(RECOVERY_DELAY_MS)
        
        // Try to reopen session
        val success = openSession(device)
        if (success) {
            Log.d(TAG, "Session recovery successful")
            // Restore the knownHandles set after successful recovery
            // This preserves what we knew before the disconnect
            knownHandles = handlesBeforeRecovery
        } else {
            Log.e(TAG, "Session recovery failed")
        }
        
        return success
    }
    
    /**
     * The fields are nulled before the release and close, so they are cleared even if either call
     * throws. The interface is released only when a device was recorded.
     */
    private fun closeUsbConnection() {
        val device = ptpDevice
        val connection = usbConnection
        val ptpInterface = device?.usbInterface
        
        // Clear references first
        ptpDevice = null
        usbConnection = null
        
        try {
            // Release interface and close connection
            if (connection != null && ptpInterface != null) {
                Log.d(TAG, "Releasing USB interface")
                connection.releaseInterface(ptpInterface)
            }
            
            connection?.close()
            Log.d(TAG, "USB connection closed")
        } catch (e: Exception) {
            Log.e(TAG, "Error closing USB connection", e)
        }
    }
    
    // ========== Handle-based Photo Detection ==========
    
    /**
     * Initialize handle tracking for new photo detection.
     * Captures current camera state as baseline.
     */
    private fun initHandleTracking() {
        try {
            Log.d(TAG, "Initializing handle tracking...")
            // `fetchHandleList` returns an empty list on lock timeout or camera error, which gives
            // an empty baseline; then every handle counts as new at the first poll.
            knownHandles = fetchHandleList().toSet()
            Log.d(TAG, "Initial handle set: ${knownHandles.size} handles")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing handle tracking", e)
            knownHandles = emptySet()
        }
    }
    
    /**
     * Poll for new handles since last call.
     * Actively queries the camera for changes.
     */
    fun pollNewPhotoHandles(): List<Int> {
        // Returns handles that are present now but were not known. For example, known {1,2,3} and
        // current {2,3,4,5} return [4,5], and the known set becomes {2,3,4,5}. If nothing was
        // added, the known set is left as is, so a failed fetch (an empty list) never wipes the
        // baseline.
        val newPhotoHandles = ArrayList<Int>()
        if (!isSessionActive()) return newPhotoHandles
        
        Log.d(TAG, "Checking for new photos via handle polling")
        
        try {
            // Get current handles from camera
            val currentHandles = fetchHandleList().toSet()
            
            // Find actually new handles
            val newHandles = currentHandles - knownHandles
            
            if (newHandles.isNotEmpty()) {
                Log.d(TAG, "Found ${newHandles.size} new handles")
                // The new handles keep the camera's listing order, because both `toSet` and set
                // subtraction keep insertion order.
                newPhotoHandles.addAll(newHandles)
                // Update known set
                knownHandles = currentHandles
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error polling for new handles", e)
        }
        return newPhotoHandles
    }
    
    /**
     * Get current handles from camera.
     * Thread-safe to be called from multiple threads.
     */
    private fun fetchHandleList(): List<Int> {
        // Use tryLock with timeout to prevent deadlock
        val acquired = usbLock.tryLock(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        if (!acquired) {
            Log.w(TAG, "USB lock timeout after ${DEFAULT_TIMEOUT_MS}ms - operation skipped")
            return emptyList()
        }
        
        return try {
            val storageIds = ptpDevice?.getStorageIds()
            if (storageIds == null || storageIds.isEmpty()) return emptyList()
            
            val handles = ptpDevice?.let { PtpDevice.getObjectHandles(it, storageIds[0]) }
            handles?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting handles", e)
            emptyList()
        } finally {
            usbLock.unlock()
        }
    }
    
    /**
     * Get handles as array for PtpPhotoImporter.
     * Thread-safe.
     */
    fun fetchHandleArray(): IntArray? {
        // Returns null for an inactive session, a lock timeout or no storage IDs. Unlike
        // `fetchHandleList` it has no catch, so device exceptions reach the caller after the lock
        // is released.
        if (!isSessionActive()) return null
        
        if (!usbLock.tryLock(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "USB lock timeout after ${DEFAULT_TIMEOUT_MS}ms - operation skipped")
            return null
        }
        
        return try {
            val storageIds = ptpDevice?.getStorageIds()
            if (storageIds == null || storageIds.isEmpty()) return null
            
            val handles = ptpDevice?.let { PtpDevice.getObjectHandles(it, storageIds[0]) }
            Log.d(TAG, "Got ${handles?.size ?: 0} handles from camera")
            handles
        } finally {
            usbLock.unlock()
        }
    }
    
    /**
     * Get object info for a handle.
     * Thread-safe.
     */
    fun getObjectInfo(handle: Int): ObjectInfo? {
        // Returns null when the session is inactive, the lock wait times out or `ptpDevice` is
        // null.
        if (!isSessionActive()) return null
        
        if (!usbLock.tryLock(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "USB lock timeout after ${DEFAULT_TIMEOUT_MS}ms - operation skipped")
            return null
        }
        
        return try {
            ptpDevice?.getObjectInfo(handle)
        } finally {
            usbLock.unlock()
        }
    }
    
    /**
     * Get the camera's DeviceInfo.
     * Thread-safe.
     */
    fun getDeviceInfo(): DeviceInfo? {
        if (!isSessionActive()) return null
        
        if (!usbLock.tryLock(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "USB lock timeout after ${DEFAULT_TIMEOUT_MS}ms - operation skipped")
            return null
        }
        
        return try {
            ptpDevice?.getDeviceInfo()
        } finally {
            usbLock.unlock()
        }
    }
    
    /**
     * True when photos were already on the card when the session opened.
     */
    fun hasPendingPhotos(): Boolean = knownHandles.isNotEmpty()
    
    /**
     * Download an object from the camera.
     * Thread-safe.
     */
    fun downloadObject(handle: Int, outputFile: File, expectedSize: Int): Boolean {
        if (!isSessionActive()) return false
        
        // Waits up to 60000 ms for the lock, six times the 10000 ms the other queries allow. A
        // null `ptpDevice` also yields false.
        if (!usbLock.tryLock(DOWNLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "USB lock timeout after ${DOWNLOAD_TIMEOUT_MS}ms - operation skipped")
            return false
        }
        
        return try {
            ptpDevice?.downloadObject(handle, outputFile, expectedSize, null) ?: false
        } finally {
            usbLock.unlock()
        }
    }
    
    companion object {
        private const val TAG = "PtpSessionManager"
        private const val DEVICE_TAG = "PtpDevice"
        
        /**
         * `DEFAULT_TIMEOUT_MS` bounds lock waits for queries, and `RECOVERY_DELAY_MS` is the pause
         * between teardown and reopen in `recoverSession`.
         */
        private const val DEFAULT_TIMEOUT_MS = 10000L
        private const val DOWNLOAD_TIMEOUT_MS = 60000L
        private const val RECOVERY_DELAY_MS = 3000L
        
        // PTP operation codes
        private const val OP_OPEN_SESSION = 0x1002
        private const val OP_CLOSE_SESSION = 0x1003
        
        // PTP response codes
        private const val RESPONSE_OK = 0x2001
        private const val RESPONSE_DEVICE_BUSY = 0x2019
        private const val RESPONSE_SESSION_ALREADY_OPEN = 0x201E
    }
}
