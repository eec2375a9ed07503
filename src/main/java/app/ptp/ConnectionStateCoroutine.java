package app.ptp;

import E1.r7;

public final class ConnectionStateCoroutine extends u4.h_2 implements A4.p_2 {
    public final PtpCameraPlugin owner;
    public final boolean connected;

    public ConnectionStateCoroutine(PtpCameraPlugin owner, boolean connected, s4.c_2 continuation) {
        this.owner = owner;
        this.connected = connected;
        super(2, continuation);
    }

    @Override
    public final Object e(Object p1, Object p2) {
        return ((ConnectionStateCoroutine)h((I4.w_2)p1, (s4.c_2)p2)).k(p4.i_2.a);
    }

    @Override
    public final s4.c_2 h(Object obj, s4.c_2 continuation) {
        return new ConnectionStateCoroutine(this.owner, this.connected, continuation);
    }

    @Override
    public final Object k(Object obj) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(obj);

        // Read once into a local, so the null check and the send use the same sink.
        Q3.g_2 sink = owner.statusSink;
        // Skipped when no status listener is attached. The state is not stored for a later
        // listener.
        if (sink != null) {
            p4.c_2 entry = new p4.c_2("connected", this.connected);
            // Sent as a single-entry map with the key connected.
            sink.b(q4.s_2.b(entry));
        }

        return p4.i_2.a;
    }
}
