/*
 * Serves the Flutter segmentation channel. onMethodCall validates the image path and launches a
 * SegmentImageFunction on an IO-dispatched scope owned by this instance. The ONNX session is built
 * lazily by loadModel, using double-checked locking on loadLock, and modelLoaded is written last
 * so a reader that sees it true also sees the session. The static helpers form the image pipeline:
 * readExifRotation and rotateBitmap set the photo upright, bitmapToTensorData builds planar
 * normalized input, and applyAlphaMask scales the model's matte back to the photo size and writes
 * it as per-pixel alpha.
 */
package app.ptp;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobImpl;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.curatorlive.curator_photographer.MainActivity;

import java.io.ByteArrayOutputStream;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Person segmentation using the MODNet ONNX model via ONNX Runtime.
 *
 * The alpha matte produced by the model is applied to the input photograph,
 * making the background transparent.
 */
public final class PersonSegmenter implements MethodChannel.MethodCallHandler {
    private static final String MODEL_ASSET = "models/modnet.onnx";
    public final int MODNET_INPUT_SIZE = 512;
    public final int MAX_PIXELS = 4096;

    public final MainActivity activity;
    /**
     * Parent job of the scope; every segmentation coroutine launched by onMethodCall becomes its
     * child.
     */
    public final JobImpl job;
    public final CoroutineScope coroutineScope;

    // Session created on first use
    public volatile boolean modelLoaded = false;
    public volatile OrtEnvironment ortEnvironment;
    public volatile OrtSession ortSession;
    /**
     * Guards one-time session creation. The volatile fields let the unlocked fast path in
     * loadModel see a finished load.
     */
    public final Object loadLock = new Object();

    public PersonSegmenter(MainActivity activity) {
        this.activity = activity;
        this.job = new JobImpl(null);
        // Launched work runs on the IO dispatcher, off the main thread on which Flutter delivers
        // method calls.
        this.coroutineScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(job));
    }

    /**
     * Load the MODNet model on first use. Thread-safe via synchronized block.
     */
    public boolean loadModel() {
        // Fast path without locking once an earlier call has succeeded.
        if (modelLoaded) return true;
        synchronized (loadLock) {
            // Rechecked under the lock, so when two threads race past the first check, only one of
            // them builds the session.
            if (modelLoaded) return true;
            try {
                ortEnvironment = OrtEnvironment.getEnvironment();
                byte[] modelBytes;
                try (var inputStream = activity.getAssets().open(MODEL_ASSET)) {
                    // The buffer is presized to the stream's available() estimate, with a minimum
                    // of 8192 bytes, and then filled in 8192-byte chunks.
                    var out = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
                    ByteStreamsKt.copyTo(inputStream, out, 8192);
                    modelBytes = out.toByteArray();
                }
                // try-with-resources closes the options object as soon as createSession returns.
                try (OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions()) {
                    sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
                    ortSession = ortEnvironment.createSession(modelBytes, sessionOptions);
                }
                // Assigned only after ortSession is set, so a thread that reads modelLoaded as
                // true also sees the session.
                modelLoaded = true;
                Log.d("PersonSegmentation", "MODNet model loaded successfully");
                return true;
            } catch (Exception e) {
                Log.e("PersonSegmentation", "Failed to load MODNet model: " + e.getMessage());
                return false;
            }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // Answers true without trying to load the model.
        if ("isAvailable".equals(method)) {
            result.success(true);
        } else if ("segmentPerson".equals(method)) {
            String imagePath = call.argument("imagePath");
            // A missing path is reported as an ordinary success reply whose map has success set to
            // false, not as a channel error, and it is tagged with the engine name.
            if (imagePath == null) {
                result.success(MapsKt.mapOf(
                    new Pair("success", false),
                    new Pair("error", "Missing imagePath argument"),
                    new Pair("engine", "MODNet")
                ));
                return;
            }
            // Returns at once; the reply is left to SegmentImageFunction, which receives this
            // handler, the path and the pending result.
            BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SegmentImageFunction(this, imagePath, result));
        } else {
            result.notImplemented();
        }
    }

    /**
     * Read EXIF orientation from the original image file and return
     * the rotation in degrees needed to display the image upright.
     */
    public static int readExifRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // A file without the tag defaults to ORIENTATION_NORMAL, which maps to 0.
            int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            );
            // Only the three pure rotations are mapped. Mirrored or transposed orientations fall
            // through to 0, so such images are neither rotated nor flipped.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            Log.w("PersonSegmentation", "Could not read EXIF orientation: " + e.getMessage());
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // For 0 degrees the same instance is returned, so callers cannot assume they hold a new
        // bitmap.
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        // For example, rotating a 4000x3000 image by 90 gives a 3000x4000 bitmap; the filter flag
        // smooths the resampling.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true
        );
    }

    /**
     * Convert a bitmap to a normalized float tensor for MODNet.
     * MODNet expects input in [-1, 1] range (i.e. (pixel - 127.5) / 127.5).
     * Tensor layout: [1, 3, H, W] (batch, channels, height, width)
     */
    public static float[] bitmapToTensorData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int numPixels = width * height;
        int[] pixels = new int[numPixels];
        // Pixels are read row-major, so pixel (x, y) sits at y*width+x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The three channel planes are stored back to back: all red values, then all green, then
        // all blue. A 512x512 bitmap therefore yields 786432 floats.
        float[] data = new float[3 * numPixels];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                // Alpha is ignored. A channel value of 255 becomes 1.0 and a value of 0 becomes
                // -1.0.
                int pixel = pixels[idx];

                // MODNet normalization: (pixel - 127.5) / 127.5 → range [-1, 1]
                data[idx] = (Color.red(pixel) - 127.5f) / 127.5f;
                data[numPixels + idx] = (Color.green(pixel) - 127.5f) / 127.5f;
                data[2 * numPixels + idx] = (Color.blue(pixel) - 127.5f) / 127.5f;
            }
        }
        return data;
    }

    /**
     * Apply alpha mask to the original bitmap: person pixels opaque, background transparent.
     *
     * @param original Original bitmap
     * @param maskData Flat float array of alpha values (size outputW * outputH),
     *                 high = foreground/subject
     * @param outputW  Width of the mask output
     * @param outputH  Height of the mask output
     * @return Bitmap with transparent background
     */
    public static Bitmap applyAlphaMask(Bitmap original, float[] maskData, int outputW, int outputH) {
        // The output has the original's size, not the mask's, and uses ARGB_8888 so it can carry
        // an alpha channel.
        Bitmap transparent = Bitmap.createBitmap(
            original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888
        );
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);

        // Bilinear interpolation for smooth mask upscaling
        float scaleX = (float) (outputW - 1) / width;
        // Photo pixel x maps to mask column x*(outputW-1)/width. For example, a 1024-wide photo
        // with a 512-wide mask gives scale 511/1024, so x=1023 samples near column 510.5 and never
        // goes past the last column.
        float scaleY = (float) (outputH - 1) / height;

        int[] result = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;

                // Bilinear interpolation coordinates
                float srcX = x * scaleX;
                float srcY = y * scaleY;
                // The clamps keep all four indices inside the mask grid. At the right or bottom
                // edge, x1 equals x0 (or y1 equals y0), so the blend collapses to the edge value.
                int srcX0 = RangesKt.coerceAtMost((int) srcX, outputW - 1);
                int srcY0 = RangesKt.coerceAtMost((int) srcY, outputH - 1);
                int srcX1 = RangesKt.coerceAtMost(srcX0 + 1, outputW - 1);
                int srcY1 = RangesKt.coerceAtMost(srcY0 + 1, outputH - 1);

                // fx and fy are the fractional offsets that weight the right and lower neighbours
                // against the left and upper ones.
                float fx = srcX - srcX0;
                float fy = srcY - srcY0;

                // Sample 4 surrounding mask values
                int i00 = srcY0 * outputW + srcX0;
                int i01 = srcY0 * outputW + srcX1;
                int i10 = srcY1 * outputW + srcX0;
                int i11 = srcY1 * outputW + srcX1;

                // An index past the end of maskData, which happens when it holds fewer than
                // outputW*outputH values, is read as 0, which counts as background.
                float v00 = i00 < maskData.length ? maskData[i00] : 0f;
                float v01 = i01 < maskData.length ? maskData[i01] : 0f;
                float v10 = i10 < maskData.length ? maskData[i10] : 0f;
                float v11 = i11 < maskData.length ? maskData[i11] : 0f;

                // Bilinear interpolation
                float mask = (1 - fy) * ((1 - fx) * v00 + fx * v01)
                           + fy * ((1 - fx) * v10 + fx * v11);

                // Clamp to [0, 1]
                mask = Math.max(0f, Math.min(1f, mask));

                // Pixels whose matte is 0.01 or less become fully transparent with value 0. Other
                // pixels keep their RGB with alpha set to mask*255, so a mask of 0.5 gives alpha
                // 127.
                if (mask > 0.01f) {
                    int pixel = pixels[idx];
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    int a = RangesKt.coerceAtMost((int) (mask * 255), 255);
                    result[idx] = Color.argb(a, r, g, b);
                } else {
                    result[idx] = 0;
                }
            }
        }
        transparent.setPixels(result, 0, width, 0, 0, width, height);
        return transparent;
    }
}
