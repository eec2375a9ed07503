/*
 * Answers a Flutter device-info request from a coroutine. When device info is present it replies
 * with a map of the camera's identity strings plus two counts; otherwise it replies with a
 * NOT_CONNECTED error. The storage count comes from the id array captured at construction, while
 * the photo count is read from the plugin's session when the body runs, not when the lambda is
 * built.
 */
package app.ptp;

import kotlin.ResultKt;
import app.ptp2.DeviceInfo;
import app.ptp2.PtpSessionManager;

import java.util.Map;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import io.flutter.plugin.common.MethodChannel;

public final class SendDeviceInfoContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DeviceInfo info;
    public final MethodChannel.Result callback;
    public final int[] storageIds;
    public final PtpCameraPlugin plugin;

    public SendDeviceInfoContinuation(DeviceInfo deviceInfo, MethodChannel.Result resultCallback, int[] storageIds, PtpCameraPlugin plugin, Continuation continuation) {
        super(2, continuation);
        this.info = deviceInfo;
        this.callback = resultCallback;
        this.storageIds = storageIds;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ((SendDeviceInfoContinuation) create((CoroutineScope) scope, (Continuation) completion))
                .invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        return new SendDeviceInfoContinuation(info, callback, storageIds, plugin, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Throws on a failed resumption before any reply, so callback then gets neither success
        // nor error.
        ResultKt.throwOnFailure(result);
        DeviceInfo deviceInfo = this.info;
        // A null info sends the NOT_CONNECTED error instead of a map.
        if (deviceInfo != null) {
            MethodChannel.Result resultCallback = this.callback;
            Pair pair = new Pair("manufacturer", deviceInfo.manufacturer);
            Pair pair2 = new Pair("model", deviceInfo.model);
            Pair pair3 = new Pair("version", deviceInfo.version);
            Pair pair4 = new Pair("serialNumber", deviceInfo.serialNumber);
            // A null storage id array counts as zero storages; for example an array of three ids
            // gives storageCount 3.
            int length = this.storageIds != null ? this.storageIds.length : 0;
            Integer boxedLength = new Integer(length);
            Pair pair5 = new Pair("storageCount", boxedLength);
            PtpSessionManager sessionManager = this.plugin.session;
            // photoCount is the size of the session's known handle collection, or 0 when the
            // plugin has no session; a session holding 12 handles reports 12.
            int knownHandleCount = sessionManager != null ? sessionManager.knownHandles.size() : 0;
            Pair[] pairs = new Pair[6];
            pairs[0] = pair;
            pairs[1] = pair2;
            pairs[2] = pair3;
            pairs[3] = pair4;
            Integer boxedCount = new Integer(knownHandleCount);
            Pair pair6 = new Pair("photoCount", boxedCount);
            pairs[4] = pair5;
            pairs[5] = pair6;
            // Built from six pairs in index order, so keys run manufacturer, model, version,
            // serialNumber, storageCount, photoCount; all keys are distinct, so no entry
            // overwrites another.
            Map resultMap = MapsKt.mapOf(pairs);
            resultCallback.success(resultMap);
        } else {
            this.callback.error("NOT_CONNECTED", "Camera not connected", null);
        }
        return Unit.INSTANCE;
    }
}
