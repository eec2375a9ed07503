/*
 * Answers the print channel. printImage reads the imagePath argument and decodes the file on a new
 * thread. It then opens a print job on the main thread and answers true. Any other method gets the
 * not-implemented answer. Each answer is posted to the main looper, and each path answers once.
 */
package app.ptp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;

import com.curatorlive.curator_photographer.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Prints one photo: printImage decodes the file on a background thread and hands the bitmap to
 * the print framework through PrintAdapter on the main thread.
 */
public final class PrintPlugin implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;

    public PrintPlugin(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // PrintTest expects notImplemented for any other method name, for example printPdf.
        if (!"printImage".equals(call.method)) {
            mainHandler.post(new ResultRunnable(result, 1));
            return;
        }
        new Thread(() -> {
            try {
                String imagePath = call.argument("imagePath");
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // decodeFile yields null for a missing file or for data that is not an image, and
                // PrintTest expects IMAGE_DECODE_ERROR here.
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    mainHandler.post(new ResultRunnable(result, 0));
                    return;
                }
                mainHandler.post(() -> {
                    PrintManager printManager =
                        (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    printManager.print("Studio Photo", new PrintAdapter(this, bitmap), null);
                    // Answers true as soon as the job is handed to PrintManager, before anything
                    // has been printed.
                    result.success(true);
                });
            } catch (Exception e) {
                // This also covers a failed argument read: an imagePath of 42 ends here, and
                // PrintTest expects PRINT_ERROR.
                mainHandler.post(new ErrorReportRunnable(e, result, 0));
            }
        }).start();
    }
}
