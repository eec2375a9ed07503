/*
 * Completes a Flutter method call with an integer from inside a coroutine. The constructor
 * captures the pending result and the count, create copies them into a fresh instance for each
 * launch, and invokeSuspend hands the count to result.success without ever suspending.
 */
package app.ptp;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.MethodChannel;

public final class CompletionSignalCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;
    public final int count;

    public CompletionSignalCoroutine(MethodChannel.Result result, int count, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.count = count;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((CompletionSignalCoroutine) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object p1, Continuation continuation) {
        return new CompletionSignalCoroutine(result, count, continuation);
    }

    @Override
    public final Object invokeSuspend(Object p1) {
        // A failure carried in the resumed value is rethrown here, so a failed resume never
        // reaches result.success.
        ResultKt.throwOnFailure(p1);
        Integer i = new Integer(count);
        result.success(i);
        return Unit.INSTANCE;
    }
}
