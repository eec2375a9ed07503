package app.ptp;

import kotlin.ResultKt;

import java.util.Map;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.MethodChannel;

/**
 * Passes the captured map reference to callback without copying it. create hands the same map to
 * each new instance, so changes made to it before invokeSuspend runs are what callback sees.
 */
public final class SendMapContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;
    public final Map params;

    public SendMapContinuation(MethodChannel.Result resultCallback, Map params, Continuation continuation) {
        super(2, continuation);
        this.callback = resultCallback;
        this.params = params;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ((SendMapContinuation) create((CoroutineScope) scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new SendMapContinuation(callback, params, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        callback.success(params);
        return Unit.INSTANCE;
    }
}
