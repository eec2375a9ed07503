package app.ptp;

import android.util.Log;

public final class ErrorReportRunnable implements Runnable {
    public final int kind;
    public final Exception error;
    public final P3.o_2 result;

    public ErrorReportRunnable(Exception error, P3.o_2 result, int kind) {
        this.kind = kind;
        this.error = error;
        this.result = result;
    }

    @Override
    public final void run() {
        // One class serves two callers, chosen by kind. Kind 0 reports a print decoding failure
        // with the exception message, which may be null. Any other kind maps scanner exceptions to
        // error codes.
        switch (kind) {
            case 0:
                Exception exception = error;
                Log.e("PrintPlugin", "Error decoding image for print", exception);
                String msg = exception.getMessage();
                result.a("PRINT_ERROR", msg, null);
                break;
            default:
                // Checked in order. An exception of none of the three listed types gets the
                // generic code.
                boolean alreadyStarted = error instanceof z3.b_2;
                P3.o_2 callback = result;
                if (alreadyStarted) {
                    callback.a("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.",
                            null);
                } else if (error instanceof z3.d_2) {
                    callback.a("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.",
                            null);
                } else if (error instanceof z3.q_2) {
                    callback.a("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                } else {
                    callback.a("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                }
                break;
        }
    }
}
