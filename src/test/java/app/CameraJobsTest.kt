/*
 * Drives the camera plugin end to end through the Dart helper. Each test builds a MainActivity and
 * registers a PtpCamera over a temporary card folder with the shadow UsbManager. It then sends
 * ptp_camera calls and USB broadcasts and reads what arrives on the events and status channels.
 * Permission is set per test through addOrUpdateUsbDevice, and statusAfter or Dart.await wait for
 * work posted to the main looper. The card starts with two JPEGs, so handles 1 and 2 refer to
 * IMG_0001 and IMG_0002.
 */
package app

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import camera.PtpCamera
import com.curatorlive.curator_photographer.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Each camera job through MainActivity's channels, on the stand-in camera over a folder of JPEGs. */
@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lazy, so the activity and its channels are built only when a test first touches them, after
     * attachCamera has filled the folder.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val dart by lazy { Dart(activity) }
    private val usb by lazy { shadowOf(activity.getSystemService(UsbManager::class.java)) }
    private val importDir by lazy { File(activity.getExternalFilesDir(null), "DSLR_Import") }
    private lateinit var folder: File
    private lateinit var camera: PtpCamera
    private lateinit var device: UsbDevice

    /**
     * Writes a JPEG of the given width by 30 pixels into the card folder. The width lets photo
     * lists tell files apart, for example 60 for IMG_0002.
     */
    private fun shot(name: String, width: Int = 40) =
        File(folder, name).apply {
            outputStream().use { Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

    @Before
    fun attachCamera() {
        folder = tmp.newFolder("card")
        shot("IMG_0001.JPG")
        shot("IMG_0002.JPG", 60)
        camera = PtpCamera(folder)
        device = camera.usbDevice()
    }

    /**
     * Grants permission first, so connectToCamera connects at once. Both its answer and the last
     * status entry must report connected.
     */
    private fun connect() {
        usb.addOrUpdateUsbDevice(device, true)
        assertEquals(true, dart.camera("connectToCamera", mapOf("deviceName" to device.deviceName)).value)
        assertEquals(true, (dart.status.last() as Map<*, *>)["connected"])
    }

    private fun usbBroadcast(action: String, extras: Intent.() -> Unit = {}) {
        activity.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).apply(extras))
    }

    /**
     * Waits for at least one new status entry after action and returns the newest, so a test sees
     * the state that action caused.
     */
    private fun statusAfter(action: () -> Unit): Map<*, *> {
        val before = dart.status.size
        action()
        Dart.await { dart.status.size > before }
        return dart.status.last() as Map<*, *>
    }

    @Test
    fun scanForCamerasListsTheAttachedCamera() {
        // Attached without permission; scanning still lists the device and reports hasPermission
        // false.
        usb.addOrUpdateUsbDevice(device, false)
        val camera = (dart.camera("scanForCameras").value as List<*>).single() as Map<*, *>
        assertEquals(device.deviceName, camera["deviceName"])
        assertEquals(0x04A9, camera["vendorId"])
        assertEquals(false, camera["hasPermission"])
    }

    @Test
    fun connectToCameraWithPermissionConnectsAndReportsTheDevice() {
        connect()
        assertEquals(mapOf("connected" to true, "deviceName" to device.deviceName, "vendorId" to 0x04A9, "productId" to device.productId), dart.status.last())
        assertEquals(true, dart.camera("isConnected").value)
    }

    @Test
    fun connectToCameraWithoutPermissionAsksAndTheGrantConnects() {
        usb.addOrUpdateUsbDevice(device, false)
        // connectToCamera answers false while permission is missing. The grant broadcast then
        // connects without a second call.
        assertEquals(false, dart.camera("connectToCamera", mapOf("deviceName" to device.deviceName)).value)
        assertEquals(false, dart.camera("isConnected").value)
        usb.addOrUpdateUsbDevice(device, true)
        val status = statusAfter { usbBroadcast(PERMISSION) { putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true) } }
        assertEquals(true, status["connected"])
    }

    @Test
    fun permissionDeniedSendsTheError() {
        // A denial reports connected false with the error text and nothing else.
        val status = statusAfter { usbBroadcast(PERMISSION) { putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) } }
        assertEquals(mapOf("connected" to false, "error" to "USB permission denied"), status)
    }

    @Test
    fun getCameraInfoReportsTheDeviceInfo() {
        // Before any connection there is no info to report, so the answer is null.
        assertEquals(null, dart.camera("getCameraInfo").value)
        connect()
        val info = dart.camera("getCameraInfo").value as Map<*, *>
        assertEquals("Canon EOS stand-in", info["model"])
        assertEquals("0123456789", info["serialNumber"])
        assertEquals(0x04A9, info["vendorId"])
        // True here because nothing on the card has been imported yet.
        assertEquals(true, info["hasPendingPhotos"])
        assertTrue((info["operationsSupported"] as List<*>).containsAll(listOf(0x1001, 0x1009, 0x100A)))
    }

    @Test
    fun photoCountAndListsComeFromTheCard() {
        // Without a connection the count is 0 and the list is empty, rather than an error.
        assertEquals(0, dart.camera("getPhotoCount").value)
        assertEquals(emptyList<Any>(), dart.camera("getAllPhotos").value)
        connect()
        assertEquals(2, dart.camera("getPhotoCount").value)
        val photos = dart.camera("getAllPhotos").value as List<*>
        // Handles follow the file order, and compressedSize equals the JPEG's file length. 60 by
        // 30 is the size shot wrote.
        assertEquals(
            mapOf("handle" to 2, "filename" to "IMG_0002.JPG", "objectFormat" to 0x3801,
                "compressedSize" to File(folder, "IMG_0002.JPG").length().toInt(), "width" to 60, "height" to 30),
            photos[1],
        )
        assertEquals(2, photos.size)
    }

    @Test
    fun getPhotoThumbnailAnswersTheObjectsBytes() {
        connect()
        // The thumbnail answer is the object's whole file, byte for byte.
        assertArrayEquals(File(folder, "IMG_0001.JPG").readBytes(), dart.camera("getPhotoThumbnail", mapOf("handle" to 1)).value as ByteArray)
    }

    @Test
    fun importSelectedPhotosSavesThemAndLeavesTheRestPending() {
        connect()
        assertEquals(2, dart.camera("checkForPendingPhotos").value)
        // Imports only handle 1. The events channel then gets the photo, followed by a summary
        // with importedCount and deviceName, which is why the wait is for two events.
        assertEquals(1, dart.camera("importSelectedPhotos", mapOf("handles" to listOf(1))).value)
        Dart.await { dart.events.size == 2 }
        val photo = dart.events.first() as Map<*, *>
        assertEquals("IMG_0001.JPG", photo["filename"])
        assertArrayEquals(File(folder, "IMG_0001.JPG").readBytes(), File(photo["path"] as String).readBytes())
        assertEquals(importDir, File(photo["path"] as String).parentFile)
        assertEquals(mapOf("importedCount" to 1, "deviceName" to device.deviceName), dart.events[1])
        // Only handle 2 stays pending, as both the count and the pending list show.
        assertEquals(1, dart.camera("checkForPendingPhotos").value)
        assertEquals(listOf(2), (dart.camera("getPendingPhotos").value as List<*>).map { (it as Map<*, *>)["handle"] })
    }

    @Test
    fun importAllPhotosAnswersTheCount() {
        connect()
        assertEquals(2, dart.camera("importAllPhotos").value)
        assertEquals(2, importDir.listFiles()!!.size)
        // Both handles are now marked imported, so a second pass imports nothing.
        assertEquals(0, dart.camera("importAllPhotos").value)
    }

    @Test
    fun skipPendingPhotosLeavesNothingPending() {
        connect()
        // Skipping marks both handles imported without downloading them, so the pending count and
        // list both drop to empty.
        assertEquals(true, dart.camera("skipPendingPhotos").value)
        assertEquals(0, dart.camera("checkForPendingPhotos").value)
        assertEquals(emptyList<Any>(), dart.camera("getPendingPhotos").value)
    }

    @Test
    fun monitoringDownloadsANewShotAndReportsIt() {
        connect()
        assertEquals(true, dart.camera("startMonitoring").value)
        // Waits until monitoring is ready before the new file is written. The shot then counts as
        // new, and the single-event check shows the two earlier files produce no events.
        Dart.await { dart.status.contains(mapOf("state" to "MONITORING", "message" to "Camera ready")) }
        val shot = shot("IMG_0003.JPG")
        Dart.await { dart.events.isNotEmpty() }
        val photo = dart.events.single() as Map<*, *>
        assertEquals("IMG_0003.JPG", photo["filename"])
        assertArrayEquals(shot.readBytes(), File(photo["path"] as String).readBytes())
        assertEquals(true, dart.camera("stopMonitoring").value)
    }

    @Test
    fun monitoringReconnectsAfterTheSessionIsLost() {
        connect()
        dart.camera("startMonitoring")
        Dart.await { dart.status.contains(mapOf("state" to "MONITORING", "message" to "Camera ready")) }
        // Taking the camera offline moves monitoring to RECONNECTING on the first of three
        // attempts. Bringing it back yields MONITORING with Reconnected.
        camera.online = false
        Dart.await { dart.status.contains(mapOf("state" to "RECONNECTING", "message" to "Reconnecting (1/3)")) }
        camera.online = true
        Dart.await { dart.status.contains(mapOf("state" to "MONITORING", "message" to "Reconnected")) }
        assertEquals(true, dart.camera("isConnected").value)
        dart.camera("stopMonitoring")
    }

    @Test
    fun connectingAgainStopsTheOldImporterAndAFailedConnectKeepsNone() {
        connect()
        dart.camera("startMonitoring")
        Dart.await { dart.status.contains(mapOf("state" to "MONITORING", "message" to "Camera ready")) }
        connect()
        // The old importer's loop would find its session ended at its next 2-second poll.
        val end = System.currentTimeMillis() + 2500
        // Dart.await used as a sleep that keeps running the main looper, so any RECONNECTING
        // status from the old importer would be collected.
        Dart.await { System.currentTimeMillis() > end }
        assertFalse(dart.status.any { (it as Map<*, *>)["state"] == "RECONNECTING" })
        camera.online = false
        // With the camera offline the new connect fails and no importer is kept, so imports answer
        // NOT_CONNECTED.
        assertEquals(false, statusAfter { dart.camera("connectToCamera", mapOf("deviceName" to device.deviceName)) }["connected"])
        assertEquals("NOT_CONNECTED", dart.camera("importAllPhotos").error)
    }

    @Test
    fun connectRemovesOrphanedTempFiles() {
        importDir.mkdirs()
        // A .tmp file left from an unfinished download is deleted on connect. The finished file
        // with the same name minus the suffix is kept.
        val orphan = File(importDir, "1_IMG_0001.JPG.tmp").apply { writeText("partial") }
        val photo = File(importDir, "1_IMG_0001.JPG").apply { writeText("kept") }
        connect()
        assertEquals(listOf(photo), importDir.listFiles()!!.toList())
        assertEquals(false, orphan.exists())
    }

    @Test
    fun broadcastsThatConcernNoConnectedCameraChangeNothing() {
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Neither a detach while nothing is connected nor a grant broadcast without EXTRA_DEVICE
        // may send any status.
        activity.sendBroadcast(Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertEquals(false, dart.camera("isConnected").value)
        assertEquals(emptyList<Any>(), dart.status)
    }

    @Test
    fun disconnectEndsTheSession() {
        connect()
        assertEquals(true, dart.camera("disconnect").value)
        assertEquals(mapOf("connected" to false), dart.status.last())
        assertEquals(false, dart.camera("isConnected").value)
    }

    @Test
    fun attachConnectsWithPermissionAndDetachDisconnects() {
        usb.addOrUpdateUsbDevice(device, true)
        // With permission held, the attach broadcast alone connects. The detach broadcast then
        // sends only connected false.
        assertEquals(true, statusAfter { usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED) }["connected"])
        assertEquals(mapOf("connected" to false), statusAfter { usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED) })
        assertEquals(false, dart.camera("isConnected").value)
    }

    @Test
    fun attachWithoutPermissionAnnouncesANewCameraThenAReconnection() {
        usb.addOrUpdateUsbDevice(device, false)
        val discovered = statusAfter { usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED) }
        // A camera never connected before needs permission and carries no reconnection flag.
        assertEquals(true, discovered["needsPermission"])
        assertEquals(null, discovered["reconnection"])
        connect()
        usb.addOrUpdateUsbDevice(device, false)
        val again = statusAfter { usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED) }
        // Once the device has been connected, attaching it again without permission is flagged as
        // a reconnection, and needsPermission reads false.
        assertEquals(true, again["reconnection"])
        assertEquals(false, again["needsPermission"])
    }

    @Test
    fun errorAnswersWithoutCameraOrArguments() {
        assertEquals("NOT_CONNECTED", dart.camera("importAllPhotos").error)
        assertEquals("NOT_CONNECTED", dart.camera("getPhotoThumbnail", mapOf("handle" to 1)).error)
        assertEquals("NOT_CONNECTED", dart.camera("importSelectedPhotos", mapOf("handles" to listOf(1))).error)
        // Missing arguments give INVALID_ARGUMENT. With arguments but no camera, the answer is
        // NOT_CONNECTED.
        assertEquals("INVALID_ARGUMENT", dart.camera("getPhotoThumbnail").error)
        assertEquals("INVALID_ARGUMENT", dart.camera("importSelectedPhotos").error)
    }

    companion object {
        /**
         * The permission broadcast action. As the grant and denial tests show, sending it reaches
         * the plugin's receiver.
         */
        const val PERMISSION = "${MainActivity.CHANNEL}.USB_PERMISSION"
    }
}
