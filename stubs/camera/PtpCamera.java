// Stand-in for a PTP camera on USB (a device), used under Robolectric.
package camera;

import android.graphics.BitmapFactory;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PTP responder over a folder of photo files, one object handle per file in the order first seen
 * (sorted by name). Each command container written to bulk OUT queues a data container when the
 * operation has a data phase, then the response container; bulk IN reads hand them out in order.
 */
public final class PtpCamera {
    private static final String MANUFACTURER = "Canon Inc.";
    private static final String MODEL = "Canon EOS stand-in";
    private static final String VERSION = "1.0.0";
    private static final String SERIAL = "0123456789";
    private static final int STORAGE_ID = 0x00010001;
    private static final int OK = 0x2001;
    private static final int[] OPERATIONS = {
        0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009, 0x100A, 0x9004, 0x9114, 0x9115
    };

    /** The camera the connection shadow routes to; the newest one constructed. */
    public static PtpCamera attached;

    /** While false the camera is lost: transfers answer -1 and the file descriptor is -1. */
    public boolean online = true;
    /** OpenSession answers DeviceBusy (0x2019) while this is above 0, counting it down. */
    public int busyReplies;

    private final File folder;
    private final List<String> names = new ArrayList<>(); // handle - 1 -> file name
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private int readPos;
    private boolean sessionOpen;

    public PtpCamera(File folder) {
        this.folder = folder;
        scan();
        attached = this;
    }

    /** The USB device this camera stands for: one still image interface, bulk IN 0x81, OUT 0x02. */
    public UsbDevice usbDevice() {
        UsbInterface ptp = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        ptp.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        });
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[] {ptp});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04A9, 0x3281, 0, 0, 0,
                        MANUFACTURER, MODEL, VERSION, new UsbConfiguration[] {config}, SERIAL,
                        false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    /**
     * OUT: takes one command container and returns length. IN: up to length bytes of the queued
     * container, never spanning two; -1 (timeout) when nothing is queued.
     */
    synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            command(ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN));
            return length;
        }
        byte[] container = queue.peek();
        if (container == null) return -1;
        int n = Math.min(length, container.length - readPos);
        System.arraycopy(container, readPos, buffer, offset, n);
        readPos += n;
        if (readPos == container.length) {
            queue.poll();
            readPos = 0;
        }
        return n;
    }

    /** Only the still image class Device Reset (0x21/0x66): closes the session, drops replies. */
    synchronized int control(int requestType, int request) {
        if (requestType != 0x21 || request != 0x66) return -1;
        sessionOpen = false;
        queue.clear();
        readPos = 0;
        return 0;
    }

    private void command(ByteBuffer in) {
        if (in.remaining() < 12) return;
        in.getInt();
        int type = in.getShort();
        int code = in.getShort() & 0xFFFF;
        int tid = in.getInt();
        if (type != 1) return;
        int[] params = new int[in.remaining() / 4];
        for (int i = 0; i < params.length; i++) params[i] = in.getInt();
        int rc;
        try {
            rc = answer(code, tid, params.length > 0 ? params[0] : 0);
        } catch (IOException e) {
            rc = 0x2002; // GeneralError
        }
        queue.add(container(3, rc, tid, new byte[0]));
    }

    /** Queues the data phase, if any, and returns the response code. */
    private int answer(int code, int tid, int param) throws IOException {
        if (Arrays.stream(OPERATIONS).noneMatch(op -> op == code)) return 0x2005;
        if (code == 0x1001) return data(code, tid, deviceInfo());
        if (code == 0x1002) {
            if (busyReplies > 0) {
                busyReplies--;
                return 0x2019;
            }
            if (sessionOpen) return 0x201E;
            sessionOpen = true;
            return OK;
        }
        if (!sessionOpen) return 0x2003;
        switch (code) {
            case 0x1003:
                sessionOpen = false;
                return OK;
            case 0x1004:
                return data(code, tid, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(1).putInt(STORAGE_ID).array());
            case 0x1007:
                return data(code, tid, handles());
            case 0x1008:
            case 0x1009:
            case 0x100A:
                File file = param > 0 && param <= names.size()
                        ? new File(folder, names.get(param - 1)) : null;
                if (file == null || !file.isFile()) return 0x2009;
                return data(code, tid,
                        code == 0x1008 ? objectInfo(file) : Files.readAllBytes(file.toPath()));
            default:
                return OK; // Canon 0x9004, 0x9114, 0x9115
        }
    }

    /** Gives each file not seen before the next handle. */
    private void scan() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (!names.contains(f.getName())) names.add(f.getName());
        }
    }

    private byte[] handles() {
        scan();
        List<Integer> present = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (new File(folder, names.get(i)).isFile()) present.add(i + 1);
        }
        ByteBuffer b = buffer(4 + 4 * present.size()).putInt(present.size());
        present.forEach(b::putInt);
        return b.array();
    }

    private static byte[] deviceInfo() {
        ByteBuffer b = buffer(1024).putShort((short) 100).putInt(11).putShort((short) 100);
        putString(b, "canon.com: 1.0");
        b.putShort((short) 0);
        putArray(b, OPERATIONS);
        putArray(b); // events
        putArray(b); // device properties
        putArray(b); // capture formats
        putArray(b, 0x3801, 0x3000); // image formats
        putString(b, MANUFACTURER);
        putString(b, MODEL);
        putString(b, VERSION);
        putString(b, SERIAL);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** The thumb fields describe the file too, since GetThumb answers with it. */
    private static byte[] objectInfo(File file) {
        String name = file.getName();
        int format = name.toLowerCase().matches(".*\\.jpe?g") ? 0x3801 : 0x3000;
        int size = (int) file.length();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int w = Math.max(bounds.outWidth, 0);
        int h = Math.max(bounds.outHeight, 0);
        ByteBuffer b = buffer(1024).putInt(STORAGE_ID).putShort((short) format)
                .putShort((short) 0).putInt(size)
                .putShort((short) format).putInt(size).putInt(w).putInt(h)
                .putInt(w).putInt(h).putInt(0).putInt(0).putShort((short) 0).putInt(0).putInt(0);
        putString(b, name);
        putString(b, ""); // capture date
        putString(b, ""); // modification date
        putString(b, ""); // keywords
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] container(int type, int code, int tid, byte[] payload) {
        return buffer(12 + payload.length).putInt(12 + payload.length).putShort((short) type)
                .putShort((short) code).putInt(tid).put(payload).array();
    }

    private int data(int code, int tid, byte[] payload) {
        queue.add(container(2, code, tid, payload));
        return OK;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Length byte counting UTF-16LE chars with the NUL, then the chars; "" is a single 0. */
    private static void putString(ByteBuffer b, String s) {
        if (s.isEmpty()) {
            b.put((byte) 0);
            return;
        }
        b.put((byte) (s.length() + 1));
        for (char c : s.toCharArray()) b.putChar(c);
        b.putChar((char) 0);
    }

    private static void putArray(ByteBuffer b, int... codes) {
        b.putInt(codes.length);
        for (int c : codes) b.putShort((short) c);
    }
}
