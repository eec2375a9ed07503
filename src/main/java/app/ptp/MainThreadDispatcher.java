/*
 * A one-argument callback that forwards an outcome to a Flutter method result, with kind deciding
 * how the argument is cast and delivered.
 */
package app.ptp;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MainThreadDispatcher implements Function1<Object, Object> {
    public final int kind;
    public final MethodChannel.Result result;

    public MainThreadDispatcher(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object invoke(Object p1) {
        // Kind 0 replies with an Integer directly on the calling thread. Kind 1 and the default
        // post to the main looper instead. The default wraps the exception in an
        // ErrorReportRunnable of kind 1, so its type is turned into one of the scanner error
        // codes.
        switch (kind) {
            case 0:
                Integer count = (Integer) p1;
                result.success(count);
                return Unit.INSTANCE;
            case 1:
                A3.d_2 event = (A3.d_2) p1;
                new Handler(Looper.getMainLooper()).post(
                    new o.F_2(23,
                        result,
                        event));
                return Unit.INSTANCE;
            default:
                Exception e = (Exception) p1;
                new Handler(Looper.getMainLooper()).post(new ErrorReportRunnable(e, result, 1));
                return Unit.INSTANCE;
        }
    }
}
