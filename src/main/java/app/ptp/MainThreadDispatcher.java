package app.ptp;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadDispatcher implements A4.l_2 {
    public final int kind;
    public final P3.o_2 result;

    public MainThreadDispatcher(P3.o_2 result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object f(Object p1) {
        // Kind 0 answers result directly on the calling thread. The other kinds post to the main
        // looper before touching result.
        switch (kind) {
            case 0:
                Integer count = (Integer) p1;
                result.c(count);
                return p4.i_2.a;
            case 1:
                A3.d_2 event = (A3.d_2) p1;
                new Handler(Looper.getMainLooper()).post(
                    new o.F_2(23,
                        result,
                        event));
                return p4.i_2.a;
            default:
                // Any other kind treats the argument as an exception and reports it through
                // ErrorReportRunnable kind 1, the scanner error codes.
                Exception e = (Exception) p1;
                new Handler(Looper.getMainLooper()).post(new ErrorReportRunnable(e, result, 1));
                return p4.i_2.a;
        }
    }
}
