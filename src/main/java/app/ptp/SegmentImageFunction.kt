/*
 * Turns the image at imagePath into a cut-out PNG saved next to the source, and reports the
 * outcome to Flutter through a MethodChannel result. invoke runs the blocking segment() on the
 * caller's dispatcher and then switches to Main only to deliver the reply. segment checks the file
 * and model, decodes a downsampled and EXIF-rotated bitmap, and squeezes it to the model's square
 * input. It then runs the ONNX session, copies the alpha matte out, masks the bitmap and writes
 * the PNG. Each returned map carries "success" and "engine", plus "error" or "cutoutPath", and the
 * finally block recycles whichever bitmaps exist.
 */
package app.ptp

import ai.onnxruntime.OnnxTensor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.FloatBuffer

class SegmentImageFunction(
    private val segmenter: PersonSegmenter,
    private val imagePath: String,
    private val callback: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused, so decoding and inference run on whatever dispatcher the
     * caller launched this on; only the reply is posted to the main thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val result = segment()
        withContext(Dispatchers.Main) {
            callback.success(result)
        }
    }

    /**
     * Early returns still pass through the finally block at the end, so bitmaps created before a
     * failure are recycled on every return path.
     */
    private fun segment(): Map<String, Any> {
        var bitmap: Bitmap? = null
        var scaledBitmap: Bitmap? = null
        var resultBitmap: Bitmap? = null
        try {
            val file = File(imagePath)
            if (!file.exists()) {
                return mapOf("success" to false, "error" to "File does not exist: $imagePath", "engine" to "MODNet")
            }
            if (!file.canRead()) {
                return mapOf("success" to false, "error" to "Cannot read file: $imagePath", "engine" to "MODNet")
            }

            if (!segmenter.loadModel()) {
                return mapOf("success" to false, "error" to "Failed to load MODNet model", "engine" to "MODNet")
            }

            // First, decode just the dimensions to check size
            val options = BitmapFactory.Options().apply {
                // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills
                // outWidth and outHeight.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(imagePath, options)
            
            val width = options.outWidth
            val height = options.outHeight
            // The decoder leaves these at -1 when it cannot read the image header.
            if (width <= 0 || height <= 0) {
                return mapOf("success" to false, "error" to "Invalid image dimensions (corrupted file?)", "engine" to "MODNet")
            }
            
            // Calculate inSampleSize for pre-decode downsampling (memory optimization)
            var inSampleSize = 1
            // Halves by integer division until both sides fit; if MAX_PIXELS were 1024, a
            // 4000x3000 image gives 2000x1500 at 2 and 1000x750 at 4, so inSampleSize ends at 4.
            while (width / inSampleSize > segmenter.MAX_PIXELS || height / inSampleSize > segmenter.MAX_PIXELS) {
                inSampleSize *= 2
            }
            
            // Decode with inSampleSize for memory-efficient loading
            val decodeOptions = BitmapFactory.Options().apply {
                // Doubling keeps the value a power of two, which is the form BitmapFactory applies
                // directly.
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            bitmap = BitmapFactory.decodeFile(imagePath, decodeOptions)
            
            if (bitmap == null) {
                return mapOf("success" to false, "error" to "Could not decode image from path: $imagePath", "engine" to "MODNet")
            }

            // Apply EXIF orientation correction
            val exifRotation = PersonSegmenter.readExifRotation(imagePath)
            if (exifRotation != 0) {
                Log.d("PersonSegmentation", "Applying EXIF rotation: $exifRotation degrees")
                val rotatedBitmap = PersonSegmenter.rotateBitmap(bitmap, exifRotation)
                bitmap.recycle() // Free original after rotation
                bitmap = rotatedBitmap
            }

            val originalWidth = bitmap!!.width
            val originalHeight = bitmap.height
            
            // Resize to model input size
            val modelSize = segmenter.MODNET_INPUT_SIZE
            
            // Both sides are set to modelSize, so the aspect ratio is not kept; filtering is on
            // for a smoother resample.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, modelSize, modelSize, true)
            if (scaledBitmap == null) {
                return mapOf("success" to false, "error" to "Failed to resize image for model input", "engine" to "MODNet")
            }

            // Convert scaled bitmap to FloatArray (MODNet preprocessing)
            val inputArray = PersonSegmenter.bitmapToTensorData(scaledBitmap)

            // Get ONNX session
            val session = segmenter.ortSession
                ?: return mapOf("success" to false, "error" to "ONNX session not initialized", "engine" to "MODNet")

            val inputNames = session.inputNames
            if (inputNames.isEmpty()) {
                return mapOf("success" to false, "error" to "ONNX model has no input tensors", "engine" to "MODNet")
            }
            
            // Create input tensor: [1, 3, size, size] - standard image batch format
            val inputName = inputNames.iterator().next()
            // NCHW layout with one image and three channels, so inputArray must hold 3 * modelSize
            // * modelSize floats.
            val inputShape = longArrayOf(1, 3, modelSize.toLong(), modelSize.toLong())
            val environment = segmenter.ortEnvironment
                ?: return mapOf("success" to false, "error" to "ONNX environment not initialized", "engine" to "MODNet")
            val inputTensor = OnnxTensor.createTensor(
                environment,
                FloatBuffer.wrap(inputArray),
                inputShape
            )

            // Input tensor and inference result are closed on every path
            val alphaMatte = try {
                // Run inference
                val inputs = mapOf(inputName to inputTensor)
                // The returned result owns native memory, so it is closed in the inner finally
                // even when returning early.
                val outputResult = session.run(inputs)
                try {
                    if (outputResult.size() == 0) {
                        // Returning from inside the nested try still runs both finally blocks,
                        // closing the output and then the input tensor.
                        return mapOf("success" to false, "error" to "ONNX model produced no output", "engine" to "MODNet")
                    }

                    // Extract alpha matte
                    // Output shape is [1, 1, inputSize, inputSize] for NCHW format
                    val outputArray = try {
                        (outputResult.get(0) as OnnxTensor).value as Array<Array<Array<FloatArray>>>
                    } catch (e: ClassCastException) {
                        return mapOf("success" to false, "error" to "Unexpected ONNX output shape", "engine" to "MODNet")
                    }

                    // Extract the single-channel alpha matte
                    val matte = FloatArray(modelSize * modelSize)
                    for (i in 0 until modelSize) {
                        for (j in 0 until modelSize) {
                            // Flattens the first batch and first channel row by row; with
                            // modelSize 512, row 2 and column 3 land at index 2 * 512 + 3 = 1027.
                            matte[i * modelSize + j] = outputArray[0][0][i][j]
                        }
                    }
                    matte
                } finally {
                    outputResult.close()
                }
            } finally {
                inputTensor.close()
            }

            // Apply alpha mask to the decoded image
            resultBitmap = PersonSegmenter.applyAlphaMask(
                bitmap!!, alphaMatte, modelSize, modelSize
            )

            // Output path: <source folder>/<source name>_cutout.png
            val sourceFolder = file.parent
            val sourceName = file.nameWithoutExtension
            // For /dir/photo.jpg this yields /dir/photo_cutout.png; FileOutputStream truncates any
            // file already at that path.
            val outputPath = "$sourceFolder/${sourceName}_cutout.png"

            // Save result to file using use { } for safe resource management
            FileOutputStream(File(outputPath)).use { out ->
                if (!resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    // This IOException is caught by the general Exception handler below and
                    // reported as a failed segmentation.
                    throw IOException("Failed to compress bitmap to PNG")
                }
            }

            return mapOf(
                "success" to true,
                "cutoutPath" to outputPath,
                "engine" to "MODNet"
            )
        } catch (e: OutOfMemoryError) {
            Log.e("PersonSegmentation", "Out of memory during segmentation", e)
            // Requests a collection after the failed allocation before the error map is returned.
            System.gc()
            return mapOf(
                "success" to false,
                "error" to "Out of memory - image too large",
                "engine" to "MODNet"
            )
        } catch (e: Exception) {
            // e.message can be null, in which case the text reads "null".
            Log.e("PersonSegmentation", "Segmentation failed: ${e.message}", e)
            return mapOf(
                "success" to false,
                "error" to "Segmentation failed: ${e.message}",
                "engine" to "MODNet"
            )
        } finally {
            // Always recycle bitmaps in finally block for safety
            resultBitmap?.recycle()
            scaledBitmap?.recycle()
            // After a rotation this holds the rotated copy; the unrotated original was already
            // recycled when it was replaced.
            bitmap?.recycle()
        }
    }
}
