/*
 * Checks the PTP layer against a PtpCamera that answers from a temporary folder of files. It first
 * checks how PtpDevice builds and parses containers, strings and datasets. It then opens a
 * PtpSessionManager on that camera to test downloads, handle polling, long handle lists and
 * recovery, and ends with PtpPhotoImporter's skip and retry bookkeeping. Files are written before
 * the session opens because the camera gives one handle per file, in name order, as it first sees
 * them.
 */
package app

import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import app.ptp.ImportProgressLogger
import app.ptp2.PtpPhotoImporter
import app.ptp2.PtpSessionManager
import camera.PtpCamera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ptp.PtpDevice
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The rules the camera jobs rest on: PTP containers and datasets, downloads, polling, imports. */
@RunWith(RobolectricTestRunner::class)
class PtpRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a little-endian container: a 32-bit length, the first two words as 16-bit type and
     * code, and the rest as 32-bit transaction id and parameters. The default length is the
     * 12-byte header plus 4 bytes per parameter, so four words give 16. Passing another length
     * declares more or fewer bytes than the buffer holds.
     */
    private fun container(vararg words: Int, length: Int = 12 + 4 * (words.size - 3)): ByteArray =
        ByteBuffer.allocate(4 + 4 * (words.size - 1)).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(length)
            putShort(words[0].toShort())
            putShort(words[1].toShort())
            words.drop(2).forEach { putInt(it) }
        }.array()

    /**
     * One byte counts the UTF-16LE chars including the closing NUL, and the chars follow, so "EOS"
     * gives 4 and then 8 bytes. The empty string is the single byte 0.
     */
    private fun ptpString(text: String): ByteArray =
        if (text.isEmpty()) byteArrayOf(0) else byteArrayOf((text.length + 1).toByte()) + (text + "\u0000").toByteArray(Charsets.UTF_16LE)

    @Test
    fun commandContainersAreBuiltAndParsed() {
        val bytes = PtpDevice.serializePacket(PtpDevice.buildCommand(0x1008, 7, intArrayOf(0x2A)))
        assertArrayEquals(container(1, 0x1008, 7, 0x2A), bytes)
        val parsed = PtpDevice.parsePacket(container(3, 0x9115, 9, 5, 6, length = 20))!!
        assertEquals(listOf(3, 0x9115, 9), listOf(parsed.type, parsed.code, parsed.transactionId))
        assertArrayEquals(intArrayOf(5, 6), parsed.params)
        // Declared 20 bytes but only 16 present: one parameter.
        assertArrayEquals(intArrayOf(5), PtpDevice.parsePacket(container(3, 0x2001, 1, 5, length = 20))!!.params)
        // Fewer than 12 bytes cannot hold a header, and a declared length under 12 is refused too.
        assertNull(PtpDevice.parsePacket(ByteArray(11)))
        assertNull(PtpDevice.parsePacket(container(3, 0x2001, 1, length = 8)))
    }

    @Test
    fun stringsAndDatasetsAreReadInOrder() {
        // Read back to back, each string must leave the buffer just past its NUL, and an empty
        // string uses only its zero length byte.
        val strings = ByteBuffer.wrap(ptpString("Canon") + ptpString("") + ptpString("EOS")).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf("Canon", "", "EOS"), List(3) { PtpDevice.readPtpString(strings) })
        // The length byte promises 5 chars plus a NUL but only two bytes follow, so the read gives
        // "" and moves past the length byte alone.
        val cut = ByteBuffer.wrap(byteArrayOf(6, 0x41, 0))
        assertEquals("", PtpDevice.readPtpString(cut))
        assertEquals(1, cut.position())

        fun array(vararg codes: Int) = ByteBuffer.allocate(4 + 2 * codes.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(codes.size).apply { codes.forEach { putShort(it.toShort()) } }.array()
        // parseDeviceInfo starts reading at offset 12, so twelve zero bytes fill the header space.
        // Then come standard version 100, vendor extension id 11, its version 100, the extension
        // string, a 16-bit functional mode, four code arrays, one image format and the four
        // strings.
        val deviceInfo = ByteArray(12) + byteArrayOf(100, 0, 11, 0, 0, 0, 100, 0) + ptpString("vendor ext") + byteArrayOf(0, 0) +
            array(0x1001, 0x9115) + array() + array() + array() + array(0x3801) +
            ptpString("Canon Inc.") + ptpString("EOS R") + ptpString("1.0") + ptpString("42")
        val info = PtpDevice.parseDeviceInfo(deviceInfo)!!
        assertEquals(listOf("Canon Inc.", "EOS R", "1.0", "42"), listOf(info.manufacturer, info.model, info.version, info.serialNumber))
        assertEquals(listOf(0x1001, 0x9115), info.operationsSupported)

        // After the 12-byte gap, storage id sits at 12, format at 16, compressed size at 20, image
        // width and height at 38 and 42, and the filename at 64.
        fun objectInfo(name: ByteArray) = ByteBuffer.allocate(64 + name.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            position(12); putInt(0x10001); putShort(0x3801); putShort(0); putInt(5000)
            position(38); putInt(640); putInt(480); position(64); put(name)
        }.array()
        // Length 4 covers NUL, 'a', 'b', NUL, and the parsed name keeps only "ab".
        val trimmed = PtpDevice.parseObjectInfo(objectInfo(byteArrayOf(4) + "\u0000ab\u0000".toByteArray(Charsets.UTF_16LE)))!!
        assertEquals(listOf(0x10001, 0x3801, 5000, 640, 480, "ab"),
            listOf(trimmed.storageId, trimmed.objectFormat, trimmed.compressedSize, trimmed.width, trimmed.height, trimmed.filename))
        // A name whose length runs past the data gives "Unknown" without failing the parse, while
        // 63 bytes, one short of the name offset, give null.
        assertEquals("Unknown", PtpDevice.parseObjectInfo(objectInfo(byteArrayOf(9, 0x41, 0)))!!.filename)
        assertNull(PtpDevice.parseObjectInfo(ByteArray(63)))
    }

    /**
     * Registers the camera's device with permission already granted, so each caller starts from an
     * open session.
     */
    private fun session(folder: File): PtpSessionManager {
        val context = RuntimeEnvironment.getApplication()
        val device = PtpCamera(folder).usbDevice()
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return PtpSessionManager(context).apply { assertTrue(openSession(device)) }
    }

    private fun shot(folder: File, name: String) = File(folder, name).apply {
        outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun downloadKeepsSizesWithinToleranceAndSetsTheRestAside() {
        val photo = shot(tmp.newFolder("card"), "IMG_0001.JPG")
        val session = session(photo.parentFile!!)
        val size = photo.length().toInt()
        val near = File(tmp.root, "near.jpg")
        // The expected sizes are the real length plus 1000, which is accepted and copied whole,
        // and plus 2000, which is refused.
        assertTrue(session.downloadObject(1, near, size + 1000))
        assertArrayEquals(photo.readBytes(), near.readBytes())
        val far = File(tmp.root, "far.jpg")
        // A refused download never creates the target name; the bytes stay under .failed at their
        // real length, and no .tmp remains.
        assertFalse(session.downloadObject(1, far, size + 2000))
        assertFalse(far.exists())
        assertEquals(size.toLong(), File(tmp.root, "far.jpg.failed").length())
        assertFalse(File(tmp.root, "far.jpg.tmp").exists())
    }

    @Test
    fun pollingReportsOnlyNewHandles() {
        val folder = tmp.newFolder("card")
        shot(folder, "IMG_0001.JPG")
        shot(folder, "IMG_0002.JPG")
        val session = session(folder)
        assertEquals(setOf(1, 2), session.knownHandles)
        assertEquals(emptyList<Int>(), session.pollNewPhotoHandles())
        File(folder, "IMG_0001.JPG").delete()
        shot(folder, "IMG_0003.JPG")
        // The new file gets handle 3, the next unused one, and only 3 is reported; the known set
        // becomes the handles present now, without 1.
        assertEquals(listOf(3), session.pollNewPhotoHandles())
        assertEquals(setOf(2, 3), session.knownHandles)
        // A deletion alone leaves the known set as it was.
        File(folder, "IMG_0002.JPG").delete()
        assertEquals(emptyList<Int>(), session.pollNewPhotoHandles())
        assertEquals(setOf(2, 3), session.knownHandles)
    }

    @Test
    fun aHandleListLongerThanOneTransferIsReadWholeAndLeavesNothingBehind() {
        val folder = tmp.newFolder("card")
        // Empty files still count as objects, so the handle data container is 12 + 4 + 4 × 1100 =
        // 4416 bytes.
        repeat(1100) { File(folder, "IMG_%04d.JPG".format(it)).createNewFile() }
        val session = session(folder)
        assertEquals(1100, session.knownHandles.size)
        // Reading the list again after the session has already read it still yields every handle,
        // so no bytes of the earlier reply were left queued.
        assertEquals(1100, session.fetchHandleArray()!!.size)
    }

    @Test
    fun recoveryWaitsForATransferThatHoldsTheUsbLock() {
        val folder = tmp.newFolder("card")
        shot(folder, "IMG_0001.JPG")
        val session = session(folder)
        // While the test holds usbLock, recovery must wait, and the session is still active 300 ms
        // later.
        session.usbLock.lock()
        val recovery = CoroutineScope(Dispatchers.IO).async { session.recoverSession(PtpCamera.attached.usbDevice()) }
        Thread.sleep(300)
        assertTrue(session.isSessionActive())
        session.usbLock.unlock()
        Dart.await { recovery.isCompleted }
        assertTrue(recovery.getCompleted())
    }

    @Test
    fun importerSkipsImportedHandlesAndRetriesAFailedDownloadOnce() {
        val folder = tmp.newFolder("card")
        shot(folder, "IMG_0001.JPG")
        val session = session(folder)
        val context = RuntimeEnvironment.getApplication()
        val importer = PtpPhotoImporter(context, session, null)
        // importPhotos reports on the main thread, so it runs on IO while the main looper idles.
        fun import(): Int? {
            val job = CoroutineScope(Dispatchers.IO).async { importer.importPhotos(listOf(1), ImportProgressLogger(1)) }
            Dart.await { job.isCompleted }
            return job.getCompleted()
        }
        // The second import counts 0 because handle 1 is already in importedHandles, and the
        // output folder holds one file.
        assertEquals(1, import())
        assertEquals(0, import())
        assertEquals(1, File(context.getExternalFilesDir(null), "DSLR_Import").listFiles()!!.size)

        shot(folder, "IMG_0002.JPG")
        importer.importedHandles.add(2)
        importer.queueNewPhotos()
        assertTrue(importer.pendingHandles.isEmpty())

        // The first failure of handle 5 queues it again; the second drops it and clears its retry
        // count, so each handle gets one retry.
        importer.handleDownloadFailure(5)
        assertEquals(setOf(5), importer.pendingHandles)
        importer.pendingHandles.clear()
        importer.handleDownloadFailure(5)
        assertTrue(importer.pendingHandles.isEmpty())
        assertTrue(importer.retryCounts.isEmpty())
    }
}
