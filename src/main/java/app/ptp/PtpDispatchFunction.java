package app.ptp;

import I4.Z_2;
import I4.i0_2;

import android.util.Log;

public final class PtpDispatchFunction implements A4.p_2 {
    public final int kind;
    public final Object state;

    public PtpDispatchFunction(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object e(Object p0, Object p1) {
        p4.i_2 unit_ = p4.i_2.a;
        Z_2 job = null;
        // kind decides the behaviour and how state and the arguments are cast. Kinds 0 and 1
        // expect a PtpCameraPlugin, any other kind an M4.l_2.
        switch (kind) {
            case 0:
                String path = (String) p0;
                String filename = (String) p1;
                // The launched coroutine is not awaited. This returns unit at once.
                I4.A_2.l(I4.A_2.a(N4.o_2.a), new ImportFileCoroutine((PtpCameraPlugin) state, path,
                    filename, null));
                return unit_;
            case 1:
                int attempt = (Integer) p0;
                int maxAttempts = (Integer) p1;
                Log.d("PtpCameraPlugin", "Reconnection attempt " + attempt + " of " + maxAttempts);
                I4.A_2.l(I4.A_2.a(N4.o_2.a), new SaveStreamedPhotoTask((PtpCameraPlugin) state, attempt, maxAttempts, null));
                return unit_;
            default:
                int acc = (Integer) p0;
                s4.f element = (s4.f) p1;
                s4.g_2 key = element.getKey();
                s4.f collectElement = ((M4.l_2) state).c0.p(key);
                // For the job element, walks up from the emitting job past N4.s_2 instances.
                // Emission is allowed only if the walk stops at the collector's own job, otherwise
                // it throws.
                if (key == I4.v_2.Y) {
                    Z_2 jobA = (Z_2) collectElement;
                    Z_2 jobB = (Z_2) element;
                    while (jobB != null) {
                        if (jobB == jobA || !(jobB instanceof N4.s_2)) {
                            job = jobB;
                            break;
                        }
                        I4.k_2 parent = (I4.k_2) i0_2.Y.get(jobB);
                        jobB = parent != null ? parent.getParent() : null;
                    }
                    if (job != jobA) {
                        throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + job + ", expected child of " + jobA + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                    }
                    // A null collector job still passes when the walk also ends at null. In that
                    // case the count is not increased.
                    return jobA != null ? acc + 1 : acc;
                }
                // A differing element returns Integer.MIN_VALUE, which marks the context as
                // changed. Matching elements add one to the count.
                if (element != collectElement) {
                    return Integer.MIN_VALUE;
                }
                return acc + 1;
        }
    }
}
