/*
 * Holds the suspended state of PtpCameraPlugin.connectCamera. label and result carry the step
 * reached and the resumed value, and invokeSuspend re-enters connectCamera with this same object.
 */
package app.ptp;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PtpContinuation extends ContinuationImpl {

    // State saved across suspension
    public boolean spilledFlag;
    public int label;
    public Object result;
    public final PtpCameraPlugin owner;

    public PtpContinuation(PtpCameraPlugin plugin, Continuation continuation) {
        super(continuation);
        this.owner = plugin;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= 0x80000000;
        Object pluginResult = owner.connectCamera(null, this);
        return pluginResult;
    }
}
