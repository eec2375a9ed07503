package app.ptp;

import E1.r7;
import app.ptp2.DeviceInfo;
import app.ptp2.PtpSessionManager;

import java.util.Map;

/**
 * Sends callback a map of manufacturer, model, version, serialNumber, storageCount and photoCount,
 * or the "NOT_CONNECTED" error when info is null.
 */
public final class SendDeviceInfoContinuation extends u4.h_2 implements A4.p_2 {
    public final DeviceInfo info;
    public final P3.o_2 callback;
    public final int[] storageIds;
    public final PtpCameraPlugin plugin;

    public SendDeviceInfoContinuation(DeviceInfo deviceInfo, P3.o_2 resultCallback, int[] iArr, PtpCameraPlugin ptpCameraPlugin, s4.c_2 continuation) {
        super(2, continuation);
        this.info = deviceInfo;
        this.callback = resultCallback;
        this.storageIds = iArr;
        this.plugin = ptpCameraPlugin;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        ((SendDeviceInfoContinuation) h((I4.w_2) scope, (s4.c_2) completion))
                .k(p4.i_2.a);
        return p4.i_2.a;
    }

    @Override
    public final s4.c_2 h(Object scope, s4.c_2 completion) {
        return new SendDeviceInfoContinuation(info, callback, storageIds, plugin, completion);
    }

    @Override
    public final Object k(Object result) {
        t4.a_2 suspended = t4.a_2.COROUTINE_SUSPENDED;
        r7.b(result);
        DeviceInfo deviceInfo = this.info;
        if (deviceInfo != null) {
            P3.o_2 resultCallback = this.callback;
            p4.c_2 pair = new p4.c_2("manufacturer", deviceInfo.manufacturer);
            p4.c_2 pair2 = new p4.c_2("model", deviceInfo.model);
            p4.c_2 pair3 = new p4.c_2("version", deviceInfo.version);
            p4.c_2 pair4 = new p4.c_2("serialNumber", deviceInfo.serialNumber);
            // storageCount is the length of storageIds, or 0 when storageIds is null; two storage
            // ids give 2.
            int length = this.storageIds != null ? this.storageIds.length : 0;
            Integer boxedLength = new Integer(length);
            p4.c_2 pair5 = new p4.c_2("storageCount", boxedLength);
            PtpSessionManager sessionManager = this.plugin.session;
            // photoCount is the number of handles the session already holds in knownHandles, or 0
            // when plugin.session is null.
            int knownHandleCount = sessionManager != null ? sessionManager.knownHandles.size() : 0;
            p4.c_2[] pairs = new p4.c_2[6];
            pairs[0] = pair;
            pairs[1] = pair2;
            pairs[2] = pair3;
            pairs[3] = pair4;
            Integer boxedCount = new Integer(knownHandleCount);
            p4.c_2 pair6 = new p4.c_2("photoCount", boxedCount);
            pairs[4] = pair5;
            pairs[5] = pair6;
            // Built from the six pairs, so the map carries exactly these six keys.
            Map resultMap = q4.s_2.c(pairs);
            resultCallback.c(resultMap);
        } else {
            this.callback.a("NOT_CONNECTED", "Camera not connected", null);
        }
        return p4.i_2.a;
    }
}
