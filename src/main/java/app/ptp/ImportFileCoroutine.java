/*
 * Announces an imported file to Flutter from a coroutine. The plugin, file path and filename are
 * captured at construction, and create clones them for each run. invokeSuspend then sends a map
 * with "path" and "filename" keys through the plugin's eventSink.
 */
package app.ptp;

import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.EventChannel;

public final class ImportFileCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String path;
    public final String filename;
    public final PtpCameraPlugin plugin;

    public ImportFileCoroutine(PtpCameraPlugin plugin, String path, String filename, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.path = path;
        this.filename = filename;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ImportFileCoroutine) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ImportFileCoroutine(plugin, path, filename, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // eventSink is read when the coroutine runs. If no Flutter listener is attached it is
        // null, and the notice is dropped without error.
        EventChannel.EventSink sink = plugin.eventSink;
        if (sink != null) {
            Pair[] entries = new Pair[]{
                new Pair("path", path),
                new Pair("filename", filename)
            };
            // mapOf with several pairs keeps insertion order, so listeners iterating the map see
            // path before filename.
            sink.success(MapsKt.mapOf(entries));
        }
        return Unit.INSTANCE;
    }
}
