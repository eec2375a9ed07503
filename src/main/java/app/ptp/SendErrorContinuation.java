/*
 * Reports a captured exception to a Flutter method result as a CONNECTION_ERROR error once the
 * coroutine body runs. invoke clones it through create and executes the body straight away, and
 * create reuses the same callback and exception.
 */
package app.ptp;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.MethodChannel;

public final class SendErrorContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;
    public final Exception error;

    public SendErrorContinuation(MethodChannel.Result resultCallback, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.error = exc;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ((SendErrorContinuation) create((CoroutineScope) scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new SendErrorContinuation(callback, error, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Only the exception's message reaches Flutter, with no details object; if getMessage
        // returns null, the error message sent is null.
        callback.error("CONNECTION_ERROR", error.getMessage(), null);
        return Unit.INSTANCE;
    }
}
