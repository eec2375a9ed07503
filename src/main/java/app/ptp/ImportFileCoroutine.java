package app.ptp;

import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.EventChannel;

public final class ImportFileCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String path;
    public final String filename;
    public final PtpCameraPlugin sink;

    public ImportFileCoroutine(PtpCameraPlugin sink, String path, String filename, Continuation continuation) {
        super(2, continuation);
        this.sink = sink;
        this.path = path;
        this.filename = filename;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ImportFileCoroutine fn = (ImportFileCoroutine) create((CoroutineScope) p1, (Continuation) p2);
        return fn.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ImportFileCoroutine(sink, path, filename, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Read once into a local, so the null check and the send use the same sink.
        EventChannel.EventSink g0 = sink.eventSink;
        // With no listener attached, nothing is sent and the event is not queued for later.
        if (g0 != null) {
            Pair[] entries = new Pair[]{
                new Pair("path", path),
                new Pair("filename", filename)
            };
            // Sent as a two-entry map with the keys path and filename.
            g0.success(MapsKt.mapOf(entries));
        }
        return Unit.INSTANCE;
    }
}
