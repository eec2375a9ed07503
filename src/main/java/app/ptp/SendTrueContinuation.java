/*
 * Gives a Flutter method call a success reply of true from a coroutine body; the coroutine
 * machinery enters through invoke, which builds a fresh copy with create and runs its body on the
 * spot.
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
 * Always reports Boolean.TRUE to callback. It captures nothing but callback, so create needs only
 * callback and the new completion.
 */
public final class SendTrueContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;

    public SendTrueContinuation(MethodChannel.Result resultCallback, Continuation continuation) {
        super(2, continuation);
        this.callback = resultCallback;
    }

    /**
     * The value from invokeSuspend is not returned; invoke always returns Unit.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {
        ((SendTrueContinuation) create((CoroutineScope) scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new SendTrueContinuation(callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Throws if resumed with a failed result, so no reply is sent in that case.
        ResultKt.throwOnFailure(result);
        Boolean boxed = Boolean.TRUE;
        callback.success(boxed);
        return Unit.INSTANCE;
    }
}
