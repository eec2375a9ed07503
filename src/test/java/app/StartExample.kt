/*
 * Runs the app as the Dart side would and prints each channel call, its reply and every status and
 * event that follows. It hosts MainActivity, attaches a PtpCamera over a working copy of photos
 * and connects through a USB permission broadcast. It then lists, thumbnails and imports one
 * photo, monitors until a newly added file is downloaded, cuts out a person, prints and
 * disconnects. Later calls use what earlier ones produced: the handle, the imported path and the
 * monitoring state.
 */
package app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.usb.UsbManager
import camera.PtpCamera
import com.curatorlive.curator_photographer.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

/**
 * The app's start, not part of `mvn test`: `mvn test -Dtest=StartExample [-Dphotos=<folder of JPEGs>]`.
 * Hosts MainActivity, attaches the stand-in camera over a copy of the folder (or two JPEGs it makes),
 * grants USB permission as the system would and calls the channels as the Dart side would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    /**
     * Byte arrays such as thumbnails print as their size, not their contents.
     */
    private fun show(v: Any?) = if (v is ByteArray) "<${v.size} bytes>" else "$v"

    /** A bright figure on a dark background, 640x480. */
    private fun shot(file: File, x: Float) = file.outputStream().use {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val white = Paint().apply { color = Color.WHITE }
        // A head of radius 60 at (x, 130) and a 180-wide body from y 200 to the bottom, so x moves
        // the figure across the frame.
        Canvas(bitmap).apply { drawColor(Color.BLACK); drawCircle(x, 130f, 60f, white); drawRect(x - 90, 200f, x + 90, 480f, white) }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    @Test
    fun run() {
        val given = System.getProperty("photos")?.takeIf { it.isNotBlank() }?.let(::File)
        val work = Files.createTempDirectory("start").toFile()
        val folder = File(work, "camera").apply { mkdir() }
        if (given == null) listOf(220f, 420f).forEachIndexed { i, x -> shot(File(folder, "IMG_000${i + 1}.JPG"), x) }
        else given.listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg") }.orEmpty()
            .also { require(it.isNotEmpty()) { "-Dphotos=$given: no JPEGs there" } }.forEach { it.copyTo(File(folder, it.name)) }
        println("camera folder: $folder" + (given?.let { " (a copy of the JPEGs in $it)" } ?: " (two JPEGs made here)"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        val usb = shadowOf(activity.getSystemService(UsbManager::class.java))
        val device = PtpCamera(folder).usbDevice()
        // The device starts without permission, so the connection completes only after the
        // permission broadcast below.
        usb.addOrUpdateUsbDevice(device, false)

        // These count the status and event entries already printed, so each print shows only new
        // ones.
        var events = 0
        var status = 0
        fun printEvents() {
            while (status < dart.status.size) println("  status: ${show(dart.status[status++])}")
            while (events < dart.events.size) println("  event: ${show(dart.events[events++])}")
        }
        fun call(method: String, args: Any? = null, channel: String = "ptp_camera"): Any? {
            val reply = dart.call(channel, method, args)
            println("$method${args?.let { " ${show(it)}" } ?: ""} -> " + (reply.error?.let { "error $it: ${reply.message}" } ?: show(reply.value)))
            printEvents()
            return reply.value
        }
        // Waits until some map in the list matches, then returns the last match, the newest one.
        fun await(list: List<Any?> = dart.events, what: (Map<*, *>) -> Boolean): Map<*, *> {
            Dart.await { list.any { it is Map<*, *> && what(it) } }
            printEvents()
            return list.last { it is Map<*, *> && what(it) } as Map<*, *>
        }

        call("scanForCameras")
        call("connectToCamera", mapOf("deviceName" to device.deviceName))
        println("(the user grants USB permission)")
        usb.addOrUpdateUsbDevice(device, true)
        // The action is the channel name plus .USB_PERMISSION, with the device and granted flag
        // the system would supply.
        activity.sendBroadcast(Intent("${MainActivity.CHANNEL}.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        await(dart.status) { it["connected"] == true }
        call("getCameraInfo")
        val first = ((call("getAllPhotos") as List<*>).first() as Map<*, *>)["handle"]
        call("getPhotoThumbnail", mapOf("handle" to first))
        call("importSelectedPhotos", mapOf("handles" to listOf(first)))
        // The import finishes asynchronously, and its event that carries a path names the imported
        // file.
        val imported = await { it.containsKey("path") }["path"] as String

        call("startMonitoring")
        await(dart.status) { it["state"] == "MONITORING" }
        val new = File(folder, "NEW_SHOT.JPG")
        // With given photos the new shot copies the first by name; otherwise a figure is drawn at
        // x 320. Its name picks out the download event.
        given?.let { folder.listFiles()!!.sorted().first().copyTo(new) } ?: shot(new, 320f)
        println("(a new shot on the camera: $new)")
        val downloaded = await { it["filename"] == new.name }["path"]
        call("stopMonitoring")

        val cutout = (call("segmentPerson", mapOf("imagePath" to imported), "person_segmentation") as Map<*, *>)["cutoutPath"]
        call("printImage", mapOf("imagePath" to imported), "print")
        call("disconnect")

        val out = File(work, "out")
        println("files written (Robolectric deletes the app's folders at exit; copies kept in $out):")
        val pdf = File(activity.filesDir, "print/Studio Photo.pdf")
        // Missing paths, including a null one printed as "null", are skipped rather than copied.
        mapOf("imported photo" to imported, "new shot" to downloaded, "cut-out" to cutout, "print PDF" to pdf).forEach { (what, path) ->
            File("$path").takeIf { it.isFile }?.copyTo(File(out, File("$path").name))
            println("  $what: $path")
        }
    }
}
