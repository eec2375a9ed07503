/*
 * Delivers a boolean fixed at construction to a Flutter method result from inside a coroutine;
 * invoke clones the lambda via create and runs its body at once on the calling thread.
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
 * Hands the captured flag to callback once per run. create copies callback and flag into a new
 * instance, so repeated runs report the same flag.
 */
public final class SendBooleanContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;
    public final boolean flag;

    public SendBooleanContinuation(MethodChannel.Result resultCallback, boolean flag, Continuation continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.flag = flag;
    }

    /**
     * The body runs on the copy made by create, not on this instance, and invoke always returns
     * Unit.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {
        ((SendBooleanContinuation) create((CoroutineScope) scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new SendBooleanContinuation(callback, flag, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Throws when resumed with a failed result, so no reply reaches callback in that case.
        ResultKt.throwOnFailure(result);
        // Autoboxed because success takes an Object; false is sent as false, not skipped.
        Boolean boxed = flag;
        callback.success(boxed);
        return Unit.INSTANCE;
    }
}
