/*
 * Runs the plugin's connectCamera for one USB device as a coroutine body. invoke gets a fresh
 * instance from create and starts it. invokeSuspend is a two-state machine keyed on label: state 0
 * calls connectCamera, and if that call suspends, the instance picks up in state 1 when it
 * resumes. The coroutine always ends with Unit, and whatever connectCamera returns is dropped.
 */
package app.ptp;

import android.hardware.usb.UsbDevice;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Connects the plugin to device, for a camera attached with permission already held and for a
 * granted permission. label 1 marks the suspended connectCamera call.
 */
public final class ConnectDirectly extends SuspendLambda implements Function2<Object, Object, Object> {
    public int label;
    public final PtpCameraPlugin plugin;
    public final UsbDevice device;

    public ConnectDirectly(PtpCameraPlugin plugin, UsbDevice device, Continuation continuation) {
        super(2, continuation);
        this.plugin = plugin;
        this.device = device;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ConnectDirectly) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ConnectDirectly(plugin, device, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(obj);
                // Set before the call, so a resume after suspension lands in case 1 rather than
                // calling connectCamera a second time.
                label = 1;
                if (plugin.connectCamera(device, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                // On resume obj carries connectCamera's outcome, and a failure is rethrown here
                // instead of being passed over.
                ResultKt.throwOnFailure(obj);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
