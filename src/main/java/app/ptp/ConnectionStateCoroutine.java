/*
 * Pushes a connection-state event to Flutter from inside a coroutine. The plugin owner and the
 * flag are captured at construction and copied by create into a new instance per launch.
 * invokeSuspend then sends a one-entry map keyed "connected" through the owner's statusSink.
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

public final class ConnectionStateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PtpCameraPlugin owner;
    public final boolean connected;

    public ConnectionStateCoroutine(PtpCameraPlugin owner, boolean connected, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.connected = connected;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ConnectionStateCoroutine)create((CoroutineScope)p1, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ConnectionStateCoroutine(this.owner, this.connected, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);

        // The sink is read when the coroutine runs, not when it is built. If no listener is
        // attached at that moment (sink is null), the event is dropped rather than queued.
        EventChannel.EventSink sink = owner.statusSink;
        if (sink != null) {
            Pair entry = new Pair("connected", this.connected);
            sink.success(MapsKt.mapOf(entry));
        }

        return Unit.INSTANCE;
    }
}
