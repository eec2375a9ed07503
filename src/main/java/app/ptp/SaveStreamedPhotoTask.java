/*
 * Sends one status event to the plugin's current status sink. The event is a map with reconnecting
 * set to true, plus the attempt number and the attempt limit the instance was built with. The body
 * never suspends, so invokeSuspend finishes on its first run and keeps no label. create only
 * copies owner, attempt and maxAttempts into a new instance bound to the given continuation.
 */
package app.ptp;

import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Tells the status listener that a reconnection attempt is under way.
 */
public final class SaveStreamedPhotoTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PtpCameraPlugin owner;
    public final int attempt;
    public final int maxAttempts;

    public SaveStreamedPhotoTask(PtpCameraPlugin owner, int attempt, int maxAttempts, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
        this.attempt = attempt;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((SaveStreamedPhotoTask) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SaveStreamedPhotoTask(owner, attempt, maxAttempts, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows a failure the coroutine was started with before any event goes out.
        ResultKt.throwOnFailure(obj);
        // Skipped when no status listener is attached.
        EventChannel.EventSink sink = owner.statusSink;
        if (sink != null) {
            sink.success(MapsKt.mapOf(
                new Pair("reconnecting", true),
                new Pair("attempt", attempt),
                new Pair("maxAttempts", maxAttempts)));
        }
        return Unit.INSTANCE;
    }
}
