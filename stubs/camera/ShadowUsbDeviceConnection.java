// Stand-in for a PTP camera on USB (a device), used under Robolectric: routes a connection's calls
// to the attached PtpCamera.
package camera;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Everything fails (-1, false) once closed, or while the camera is missing or offline. */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    private boolean closed;

    private PtpCamera camera() {
        PtpCamera camera = PtpCamera.attached;
        return closed || camera == null || !camera.online ? null : camera;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return camera() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return camera() != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(
            UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        PtpCamera camera = camera();
        return camera == null ? -1 : camera.transfer(endpoint, buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int offset, int length, int timeout) {
        PtpCamera camera = camera();
        return camera == null ? -1 : camera.control(requestType, request);
    }

    /** Any descriptor number will do; 3 is the first after stdin/stdout/stderr. */
    @Implementation
    protected int getFileDescriptor() {
        return camera() == null ? -1 : 3;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
