/*
 * Replies to a Flutter method call with an integer from within a coroutine. invoke obtains a copy
 * via create bound to the given completion, then runs its body immediately, which checks for a
 * failed resumption and boxes the value.
 */
package app.ptp;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.MethodChannel;

/**
 * Hands the captured int to callback once per run. create rebuilds the instance from callback and
 * value, so every run reports the same number.
 */
public final class SendIntContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;
    public final int value;

    public SendIntContinuation(MethodChannel.Result resultCallback, int value, Continuation continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.value = value;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ((SendIntContinuation) create((CoroutineScope) scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new SendIntContinuation(callback, value, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumption throws here, so callback receives no reply.
        ResultKt.throwOnFailure(result);
        // Boxed because success takes an Object; the value is passed unchanged, so 0 or a negative
        // number is reported as given.
        Integer boxed = new Integer(value);
        callback.success(boxed);
        return Unit.INSTANCE;
    }
}
