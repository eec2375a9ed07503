package app.ptp;

import android.util.Log;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ImportProgressLogger implements Function3<Object, Object, Object, Object> {
    public final int kind;

    public ImportProgressLogger(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        int current_ = (Integer) p0;
        int total_ = (Integer) p1;
        String filename_ = (String) p2;
        // Both kinds log the same message. The arguments must be Integer, Integer, String, or the
        // casts throw.
        switch (kind) {
            case 0:
                Log.d("PtpCameraPlugin", "Import progress: " + current_ + "/" + total_ + " - " + filename_);
                break;
            default:
                Log.d("PtpCameraPlugin", "Import progress: " + current_ + "/" + total_ + " - " + filename_);
                break;
        }
        return Unit.INSTANCE;
    }
}
