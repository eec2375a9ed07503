/*
 * Reports an exception to a Flutter method result as a Runnable, so it can be posted to a chosen
 * thread such as the main looper. The kind field picks one of two reporting styles.
 */
package app.ptp;

import android.util.Log;
import io.flutter.plugin.common.MethodChannel;

public final class ErrorReportRunnable implements Runnable {
    public final int kind;
    public final Exception error;
    public final MethodChannel.Result result;

    public ErrorReportRunnable(Exception error, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.error = error;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kind 0 logs the exception and reports PRINT_ERROR with the exception's message. Any
        // other kind maps the exception type to a fixed code and message, trying the three type
        // checks in order and falling back to MOBILE_SCANNER_GENERIC_ERROR when none match.
        switch (kind) {
            case 0:
                Exception exception = error;
                Log.e("PrintPlugin", "Error decoding image for print", exception);
                String msg = exception.getMessage();
                result.error("PRINT_ERROR", msg, null);
                break;
            default:
                boolean alreadyStarted = error instanceof z3.b_2;
                MethodChannel.Result callback = result;
                if (alreadyStarted) {
                    callback.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.",
                            null);
                } else if (error instanceof z3.d_2) {
                    callback.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.",
                            null);
                } else if (error instanceof z3.q_2) {
                    callback.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                } else {
                    callback.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                }
                break;
        }
    }
}
