package app.compat;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * The typed form of getParcelableExtra, added in API 33.
 */
public final class UsbDeviceApi33 {
    public static UsbDevice getUsbDevice(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }
}
