/*
 * Wraps a Flutter result callback as a two-argument suspend lambda whose single run replies
 * success(true). The coroutine machinery enters through invoke, which builds a fresh copy with
 * create and runs its body at once.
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
 * Same behaviour as SendTrueContinuation: invokeSuspend always hands Boolean.TRUE to callback,
 * and create rebuilds it from callback alone.
 */
public final class NotifyTrueContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;

    public NotifyTrueContinuation(MethodChannel.Result resultCallback, Continuation continuation) {
        super(2, continuation);
        this.callback = resultCallback;
    }

    /**
     * Runs the body synchronously on a new instance bound to completion; whatever invokeSuspend
     * returns is dropped and Unit is returned instead.
     */
    @Override
    public final Object invoke(Object scope, Object completion) {
        ((NotifyTrueContinuation) create((CoroutineScope) scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new NotifyTrueContinuation(callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure; the Unit passed from invoke is not
        // one, so it falls through to the reply.
        ResultKt.throwOnFailure(result);
        Boolean boxed = Boolean.TRUE;
        callback.success(boxed);
        return Unit.INSTANCE;
    }
}
