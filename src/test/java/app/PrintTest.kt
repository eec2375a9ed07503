/*
 * Tests the print channel and PrintAdapter under Robolectric with native graphics, so bitmaps are
 * really decoded and drawn. The main test prints a half red, half blue photo, then reads back the
 * PDF the job wrote. It checks the page count, the page size and where the photo sits on the page.
 * The other tests cover the error answers and a cancelled layout and write.
 */
package app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.CancellationSignal
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import app.ptp.PrintAdapter
import app.ptp.PrintPlugin
import com.curatorlive.curator_photographer.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintTest {
    @get:Rule val tmp = TemporaryFolder()

    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val dart by lazy { Dart(activity) }

    private fun print(args: Any?) = dart.call("print", "printImage", args)

    @Test
    fun printImageWritesOnePageWithThePhotoFittedAndCentred() {
        val photo = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888)
        // Left half red and right half blue, so after scaling the colours show where the photo
        // landed.
        for (x in 0 until 1200) for (y in 0 until 600) photo.setPixel(x, y, if (x < 600) Color.RED else Color.BLUE)
        val file = File(tmp.root, "photo.jpg").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) } }

        assertEquals(true, print(mapOf("imagePath" to file.path)).value)
        // The file name is the job name PrintPlugin passes to PrintManager. ISO_8859_1 maps each
        // byte to one char and back, so the binary stream survives the string search.
        val pdf = File(activity.filesDir, "print/Studio Photo.pdf").readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        assertTrue(pdf.contains("/Count 1>>"))
        // 595 by 841 points is an A4 page.
        assertTrue(pdf.contains("/MediaBox[0 0 595 841]"))
        // The page image: 1200x600 scaled by 595/1200 is 595x297, centred at top (841 - 297) / 2.
        val jpeg = pdf.substringAfter("/Filter/DCTDecode").substringAfter("stream\n").toByteArray(Charsets.ISO_8859_1)
        val page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(595, page.width)
        // JPEG compression shifts colours, so each channel may differ by up to 39.
        fun near(pixel: Int, color: Int) = listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(pixel) - it(color)) < 40 }
        // (300, 250) lies above the photo's top edge at 272, so it is blank paper. (300, 590) lies
        // below its bottom edge at 272 + 297 = 569.
        assertTrue(near(page.getPixel(300, 250), Color.WHITE))
        // Scaled, the red half covers x 0 to about 297 and the blue half the rest of the 595
        // width.
        assertTrue(near(page.getPixel(100, 420), Color.RED))
        assertTrue(near(page.getPixel(500, 420), Color.BLUE))
        assertTrue(near(page.getPixel(300, 590), Color.WHITE))
    }

    @Test
    fun printErrorsAndUnknownMethod() {
        val text = File(tmp.root, "notes.jpg").apply { writeText("not an image") }
        assertEquals("IMAGE_DECODE_ERROR", print(mapOf("imagePath" to text.path)).error)
        // An int where the path string is read fails inside the try, giving PRINT_ERROR rather
        // than IMAGE_DECODE_ERROR.
        assertEquals("PRINT_ERROR", print(mapOf("imagePath" to 42)).error)
        assertEquals("notImplemented", dart.call("print", "printPdf").error)
    }

    @Test
    fun cancelledLayoutAndWriteAreReportedAsCancelled() {
        val adapter = PrintAdapter(PrintPlugin(activity), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        // The signal is cancelled before either call. The expected list holds only the two
        // cancellation callbacks, with no finished layout.
        val cancelled = CancellationSignal().apply { cancel() }
        val calls = mutableListOf<String>()
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        adapter.onLayout(null, a4, cancelled, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutCancelled() { calls.add("layout cancelled") }
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { calls.add("layout finished") }
        }, null)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), null, cancelled, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteCancelled() { calls.add("write cancelled") }
        })
        assertEquals(listOf("layout cancelled", "write cancelled"), calls)
    }
}
