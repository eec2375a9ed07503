package app.ptp;

import E1.r7;

public final class ImportFileCoroutine extends u4.h_2 implements A4.p_2 {
    public final String path;
    public final String filename;
    public final PtpCameraPlugin sink;

    public ImportFileCoroutine(PtpCameraPlugin sink, String path, String filename, s4.c_2 continuation) {
        this.sink = sink;
        this.path = path;
        this.filename = filename;
        super(2, continuation);
    }

    @Override
    public final Object e(Object p1, Object p2) {
        ImportFileCoroutine fn = (ImportFileCoroutine) h((I4.w_2) p1, (s4.c_2) p2);
        return fn.k(p4.i_2.a);
    }

    @Override
    public final s4.c_2 h(Object obj, s4.c_2 continuation) {
        return new ImportFileCoroutine(sink, path, filename, continuation);
    }

    @Override
    public final Object k(Object obj) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(obj);
        // Read once into a local, so the null check and the send use the same sink.
        Q3.g_2 g0 = sink.eventSink;
        // With no listener attached, nothing is sent and the event is not queued for later.
        if (g0 != null) {
            p4.c_2[] entries = new p4.c_2[]{
                new p4.c_2("path", path),
                new p4.c_2("filename", filename)
            };
            // Sent as a two-entry map with the keys path and filename.
            g0.b(q4.s_2.c(entries));
        }
        return p4.i_2.a;
    }
}
