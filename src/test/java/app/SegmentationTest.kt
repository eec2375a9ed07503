/*
 * Tests person segmentation both through the channel of a hosted MainActivity and through
 * PersonSegmenter's helpers. Those helpers read the EXIF rotation, rotate the image, build the
 * model input and apply the output mask as alpha. Each image has a simple pixel pattern, so the
 * expected alpha or tensor values can be worked out by hand.
 */
package app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import app.ptp.PersonSegmenter
import com.curatorlive.curator_photographer.MainActivity
import org.junit.Assert.assertArrayEquals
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
class SegmentationTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lazy, so only tests that call the channel build and set up MainActivity.
     */
    private val dart by lazy { Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get()) }

    private fun photo(name: String, width: Int, height: Int, draw: (Int, Int) -> Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) for (x in 0 until width) bitmap.setPixel(x, y, draw(x, y))
        // Quality 100 keeps each half close to its drawn colour after JPEG compression.
        return File(tmp.root, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
    }

    @Test
    fun segmentPersonWritesCutoutWithBrightHalfOpaqueAndDarkHalfTransparent() {
        val file = photo("studio.jpg", 80, 40) { x, _ -> if (x < 40) Color.WHITE else Color.BLACK }
        assertEquals(true, dart.call("person_segmentation", "isAvailable").value)
        val reply = dart.call("person_segmentation", "segmentPerson", mapOf("imagePath" to file.path)).value as Map<*, *>
        // The cutout is a PNG beside the input, named after it with _cutout.
        val cutoutPath = File(tmp.root, "studio_cutout.png").path
        assertEquals(mapOf("success" to true, "cutoutPath" to cutoutPath, "engine" to "MODNet"), reply)
        val cutout = BitmapFactory.decodeFile(cutoutPath)
        assertEquals(80, cutout.width)
        // The white half must come back opaque and the black half fully transparent, at the
        // input's width.
        assertTrue(Color.alpha(cutout.getPixel(10, 20)) > 250)
        assertEquals(0, Color.alpha(cutout.getPixel(70, 20)))
    }

    // Robolectric's legacy decoder makes a bitmap of anything; the native one reads the file.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun segmentPersonFailureMaps() {
        fun error(args: Map<String, Any>) = (dart.call("person_segmentation", "segmentPerson", args).value as Map<*, *>)["error"]
        assertEquals("Missing imagePath argument", error(emptyMap()))
        assertEquals("File does not exist: /nowhere.jpg", error(mapOf("imagePath" to "/nowhere.jpg")))
        val text = File(tmp.root, "notes.jpg").apply { writeText("not an image") }
        assertEquals("Invalid image dimensions (corrupted file?)", error(mapOf("imagePath" to text.path)))
        // An unknown method gets the notImplemented error code instead of a map.
        assertEquals("notImplemented", dart.call("person_segmentation", "segmentAll").error)
    }

    @Test
    fun exifOrientationMapsToRotationAndRotateSwapsSides() {
        val file = photo("turned.jpg", 4, 2) { _, _ -> Color.GRAY }
        // Rotation tags map to their degrees, while a flip and an unreadable file give 0.
        val expected = mapOf(ExifInterface.ORIENTATION_ROTATE_90 to 90, ExifInterface.ORIENTATION_ROTATE_180 to 180,
            ExifInterface.ORIENTATION_ROTATE_270 to 270, ExifInterface.ORIENTATION_FLIP_HORIZONTAL to 0)
        for ((orientation, degrees) in expected) {
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            assertEquals(degrees, PersonSegmenter.readExifRotation(file.path))
        }
        assertEquals(0, PersonSegmenter.readExifRotation(File(tmp.root, "missing.jpg").path))
        val rotated = PersonSegmenter.rotateBitmap(BitmapFactory.decodeFile(file.path), 90)
        assertEquals(2, rotated.width)
        assertEquals(4, rotated.height)
    }

    @Test
    fun tensorIsPlanarRgbNormalisedToMinusOneOne() {
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, Color.rgb(255, 0, 51))
        bitmap.setPixel(1, 0, Color.rgb(0, 255, 204))
        val data = PersonSegmenter.bitmapToTensorData(bitmap)
        // The channels are planar, all reds then greens then blues, each scaled as v / 255 × 2 −
        // 1, so 255 → 1, 0 → −1, 51 → −0.6 and 204 → 0.6.
        assertArrayEquals(floatArrayOf(1f, -1f, -1f, 1f, -0.6f, 0.6f), data, 0.01f)
    }

    @Test
    fun maskIsScaledBilinearlyAndCutOffAtOnePercent() {
        val original = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A 2x1 mask over 3 pixels: x = 0, 1, 2 sample the mask at 0, 1/3, 2/3.
        val masked = PersonSegmenter.applyAlphaMask(original, floatArrayOf(0.009f, 0.9f), 2, 1)
        // 0.009 is under the 0.01 cutoff, so the whole pixel becomes 0, colour included.
        assertEquals(0, masked.getPixel(0, 0))
        // At x = 1 the mask is 0.009 + 0.891 / 3 = 0.306, giving alpha 78, and at x = 2 it is
        // 0.603, giving 153; the red channels stay as they were.
        assertEquals((255 * (0.009f + (0.9f - 0.009f) / 3)).toInt(), Color.alpha(masked.getPixel(1, 0)))
        assertEquals(Color.RED and 0xFFFFFF, masked.getPixel(1, 0) and 0xFFFFFF)
        assertEquals((255 * (0.009f + (0.9f - 0.009f) * 2 / 3)).toInt(), Color.alpha(masked.getPixel(2, 0)))
    }
}
