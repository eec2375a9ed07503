/*
 * Turns Android USB broadcasts into camera connection work and status events for Flutter. Each
 * instance serves one role chosen at construction: kind 0 reacts to attach and detach broadcasts,
 * and any other kind handles the answer to a USB permission request. Direct connection and detach
 * handling are launched as coroutines on the IO dispatcher, while status maps are pushed through
 * the plugin's status sink when one is set. All branches read shared state from the plugin: its
 * USB manager, the last known vendor and product ids, the connected device and the sink.
 */
package app.ptp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Log;
import app.compat.UsbDeviceApi33;

import java.util.Map;
import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

// Kind 0 handles USB attach/detach broadcasts; any other kind handles the USB permission result.
public final class UsbEventReceiver extends BroadcastReceiver {
    /**
     * Supplies the USB manager, stored ids, connected device and status sink that the branches
     * read.
     */
    public final PtpCameraPlugin plugin;
    public final int kind;

    public UsbEventReceiver(PtpCameraPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the exact value 0 takes the attach/detach branch; any other value, including
        // negatives, falls to the permission branch.
        switch (this.kind) {
            case 0: {
                UsbDevice device;
                UsbDevice device2;
                String action = intent.getAction();
                // A broadcast with no action is ignored.
                if (action != null) {
                    // The hash switch is a quick prefilter; each case still compares the full
                    // action string, so a different action with a colliding hash returns without
                    // effect.
                    switch (action.hashCode()) {
                        case -2114103349:
                            if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                                // From API 33 the device extra is read through UsbDeviceApi33;
                                // older releases use the untyped getParcelableExtra with the same
                                // device key.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    device = (UsbDevice) UsbDeviceApi33.getUsbDevice(intent);
                                } else {
                                    device = (UsbDevice) intent.getParcelableExtra("device");
                                }
                                // A missing device extra ends handling with no event or log.
                                if (device != null) {
                                    boolean isSupported = PtpCameraPlugin.isSupportedCamera(device);
                                    // isSupportedCamera decides which attached devices are
                                    // handled; anything it rejects returns quietly.
                                    if (isSupported) {
                                        Log.d("PtpCameraPlugin", "DSLR camera attached: " + device.getDeviceName());
                                        // With permission already held no prompt is needed, so
                                        // connection starts at once in ConnectDirectly on a new
                                        // IO-dispatcher scope, off the thread that delivered the
                                        // broadcast.
                                        boolean hasPermission = this.plugin.usbManager.hasPermission(device);
                                        Log.d("PtpCameraPlugin", "hasPermission check: " + hasPermission);
                                        if (hasPermission) {
                                            Log.d("PtpCameraPlugin", "Permission already granted, connecting directly");
                                            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectDirectly(this.plugin, device, null));
                                        } else {
                                            // Without permission, the device is compared with the
                                            // vendor and product ids kept on the plugin; both must
                                            // be non-null and equal. For example, stored 100 and 7
                                            // against a device reporting 100 and 7 is a
                                            // reconnection, while 100 and 8 falls through to the
                                            // new-device event.
                                            Integer previousVendorId = this.plugin.vendorId;
                                            int currentVendorId = device.getVendorId();
                                            if (previousVendorId != null && previousVendorId.intValue() == currentVendorId) {
                                                Integer previousProductId = this.plugin.productId;
                                                int currentProductId = device.getProductId();
                                                if (previousProductId != null && previousProductId.intValue() == currentProductId) {
                                                    Log.d("PtpCameraPlugin", "Reconnection detected (same camera), notifying Flutter to auto-connect");
                                                    // The reconnection event carries reconnection true
                                                    // and needsPermission false; if no sink is set the
                                                    // event is dropped, but the method still returns
                                                    // here without logging a new discovery.
                                                    EventChannel.EventSink eventSink = this.plugin.statusSink;
                                                    if (eventSink != null) {
                                                        Pair[] pairArr = new Pair[9];
                                                        pairArr[0] = new Pair("connected", Boolean.FALSE);
                                                        pairArr[1] = new Pair("discovered", Boolean.TRUE);
                                                        pairArr[2] = new Pair("reconnection", Boolean.TRUE);
                                                        pairArr[3] = new Pair("deviceName", device.getDeviceName());
                                                        // Missing USB descriptor strings are replaced, the
                                                        // manufacturer by an empty string and the product by
                                                        // Camera, so these keys never map to null.
                                                        String manufacturerName = device.getManufacturerName();
                                                        if (manufacturerName == null) {
                                                            manufacturerName = "";
                                                        }
                                                        pairArr[4] = new Pair("manufacturerName", manufacturerName);
                                                        String productName = device.getProductName();
                                                        if (productName == null) {
                                                            productName = "Camera";
                                                        }
                                                        pairArr[5] = new Pair("productName", productName);
                                                        pairArr[6] = new Pair("vendorId", Integer.valueOf(device.getVendorId()));
                                                        pairArr[7] = new Pair("productId", Integer.valueOf(device.getProductId()));
                                                        pairArr[8] = new Pair("needsPermission", Boolean.FALSE);
                                                        Map eventData = MapsKt.mapOf(pairArr);
                                                        eventSink.success(eventData);
                                                    }
                                                    return;
                                                }
                                            }
                                            // Reached for any unknown device and for a known
                                            // vendor with a different product id; this event has
                                            // eight keys, no reconnection key, and needsPermission
                                            // true.
                                            EventChannel.EventSink eventSink2 = this.plugin.statusSink;
                                            if (eventSink2 != null) {
                                                Pair[] pairArr2 = new Pair[8];
                                                pairArr2[0] = new Pair("connected", Boolean.FALSE);
                                                pairArr2[1] = new Pair("discovered", Boolean.TRUE);
                                                pairArr2[2] = new Pair("deviceName", device.getDeviceName());
                                                String manufacturerName2 = device.getManufacturerName();
                                                if (manufacturerName2 == null) {
                                                    manufacturerName2 = "";
                                                }
                                                pairArr2[3] = new Pair("manufacturerName", manufacturerName2);
                                                String productName2 = device.getProductName();
                                                if (productName2 == null) {
                                                    productName2 = "Camera";
                                                }
                                                pairArr2[4] = new Pair("productName", productName2);
                                                pairArr2[5] = new Pair("vendorId", Integer.valueOf(device.getVendorId()));
                                                pairArr2[6] = new Pair("productId", Integer.valueOf(device.getProductId()));
                                                pairArr2[7] = new Pair("needsPermission", Boolean.TRUE);
                                                Map eventData2 = MapsKt.mapOf(pairArr2);
                                                eventSink2.success(eventData2);
                                            }
                                            // Logged whether or not an event was sent.
                                            Log.d("PtpCameraPlugin", "New camera discovered (needs permission): " + device.getDeviceName());
                                            return;
                                        }
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        case -1608292967:
                            if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                                if (Build.VERSION.SDK_INT >= 33) {
                                    device2 = (UsbDevice) UsbDeviceApi33.getUsbDevice(intent);
                                } else {
                                    device2 = (UsbDevice) intent.getParcelableExtra("device");
                                }
                                if (device2 != null) {
                                    // Matching is by device name against the plugin's connected
                                    // device; with none connected, the comparison is against null,
                                    // which areEqual handles without throwing.
                                    String deviceName = device2.getDeviceName();
                                    UsbDevice usbDevice = this.plugin.connectedDevice;
                                    // Only react when the detached device is the connected camera
                                    if (Intrinsics.areEqual(deviceName, usbDevice != null ? usbDevice.getDeviceName() : null)) {
                                        Log.d("PtpCameraPlugin", "DSLR camera detached: " + device2.getDeviceName());
                                        // Detach handling runs in DetachedHandler on a new
                                        // IO-dispatcher scope; this receiver does not wait for it.
                                        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DetachedHandler(this.plugin, null));
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            default: {
                // Only the custom permission action in this literal is handled, and other actions
                // are ignored; the literal is on the left of equals, so a null action does not
                // throw.
                if ("com.curatorlive.curator_photographer.USB_PERMISSION".equals(intent.getAction())) {
                    // Locks on this receiver, so permission results delivered to the same instance
                    // are processed one at a time; the lock covers only launching, not the
                    // connection work itself.
                    synchronized (this) {
                        UsbDevice device3;
                        PtpCameraPlugin ptpCameraPlugin = this.plugin;
                        if (Build.VERSION.SDK_INT >= 33) {
                            device3 = (UsbDevice) UsbDeviceApi33.getUsbDevice(intent);
                        } else {
                            device3 = (UsbDevice) intent.getParcelableExtra("device");
                        }
                        // An absent permission extra counts as false, so it is treated as a
                        // denial.
                        boolean booleanExtra = intent.getBooleanExtra("permission", false);
                        if (booleanExtra) {
                            // A grant that carries no device is dropped without any event or log.
                            if (device3 != null) {
                                Log.d("PtpCameraPlugin", "USB permission granted for: " + device3.getDeviceName());
                                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectDirectly(ptpCameraPlugin, device3, null));
                            }
                        } else {
                            Log.d("PtpCameraPlugin", "USB permission denied");
                            // A denial sends a two-key map with connected false and an error text,
                            // or nothing when no sink is set; the device extra is not used on this
                            // path.
                            EventChannel.EventSink eventSink3 = ptpCameraPlugin.statusSink;
                            if (eventSink3 != null) {
                                eventSink3.success(MapsKt.mapOf(new Pair("connected", Boolean.FALSE), new Pair("error", "USB permission denied")));
                            }
                        }
                    }
                    return;
                }
                return;
            }
        }
    }
}
