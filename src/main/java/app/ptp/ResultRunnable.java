package app.ptp;
import io.flutter.plugin.common.MethodChannel;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;

    public ResultRunnable(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kind 0 reports a bitmap with invalid size as IMAGE_DECODE_ERROR. Every other kind calls
        // result.notImplemented().
        switch (kind) {
            case 0:
                result.error("IMAGE_DECODE_ERROR", "Invalid bitmap dimensions", null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
