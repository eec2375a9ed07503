/*
 * A three-argument callback that writes import progress to the debug log as current/total plus the
 * filename, then returns Unit.
 */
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
        int current = (Integer) p0;
        int total = (Integer) p1;
        String filename = (String) p2;
        // Both branches log the same line, so kind does not change the output. For example, 3, 10
        // and "a.jpg" log "Import progress: 3/10 - a.jpg".
        switch (kind) {
            case 0:
                Log.d("PtpCameraPlugin", "Import progress: " + current + "/" + total + " - " + filename);
                break;
            default:
                Log.d("PtpCameraPlugin", "Import progress: " + current + "/" + total + " - " + filename);
                break;
        }
        return Unit.INSTANCE;
    }
}
