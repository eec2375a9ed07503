/*
 * Runs the plugin's disconnectCamera as a coroutine body, with the plugin as its only captured
 * value. create builds a fresh instance for each invoke. invokeSuspend steps through label: state
 * 0 starts disconnectCamera and returns the suspension marker if it suspends, and state 1 finishes
 * after the resume. What disconnectCamera returns is dropped, and Unit is the result.
 */
package app.ptp;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Disconnects the plugin when its connected camera is detached. label 1 marks the suspended
 * disconnectCamera call.
 */
public final class DetachedHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public int label;
    public final PtpCameraPlugin plugin;

    public DetachedHandler(PtpCameraPlugin plugin, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((DetachedHandler) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DetachedHandler(plugin, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(obj);
                // Advanced before the call, so a resume goes to case 1 and disconnectCamera runs
                // once per instance.
                label = 1;
                if (plugin.disconnectCamera(this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(obj);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
