/*
 * Drives a PTP camera over an Android USB connection. Each operation builds a little-endian
 * command container with buildCommand, turns it into bytes with serializePacket and writes it to
 * the bulk-out endpoint. It then reads the bulk-in endpoint for the reply: a data container for
 * the dataset and download operations, a single reply for the vendor-specific mode operations.
 * parsePacket reads container headers, and parseDeviceInfo and parseObjectInfo walk dataset fields
 * with the string and array helpers; getThumbnail and receiveDataToFile gather data that spans
 * many transfers into memory or a file. Every operation post-increments the shared transactionId
 * and uses the same endpoints without synchronization, so calls on one instance must not overlap.
 */
package ptp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import app.ptp2.DeviceInfo;
import app.ptp2.ObjectInfo;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PtpDevice {
    private static final String TAG = "PtpDevice";
    /**
     * Default wait for command writes and most reads; TIMEOUT_DOWNLOAD_MS bounds each read while a
     * thumbnail is gathered, and TIMEOUT_QUICK_MS is used by the handle list, the close-session
     * reply and the reset request.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final int TIMEOUT_DOWNLOAD_MS = 60000;
    private static final int TIMEOUT_QUICK_MS = 1000;
    /**
     * Size of the read buffer in both streaming loops, so one bulkTransfer there returns at most
     * 16384 bytes.
     */
    private static final int MIN_BUFFER_SIZE = 16384;

    /**
     * Operation codes written into the command container's code field; the 0x9xxx values are
     * vendor-specific and are sent only by the three mode methods near the end.
     */
    private static final int OP_GET_DEVICE_INFO = 0x1001;
    private static final int OP_CLOSE_SESSION = 0x1003;
    private static final int OP_GET_STORAGE_IDS = 0x1004;
    private static final int OP_GET_OBJECT_HANDLES = 0x1007;
    private static final int OP_GET_OBJECT_INFO = 0x1008;
    private static final int OP_GET_OBJECT = 0x1009;
    private static final int OP_GET_THUMB = 0x100A;
    private static final int OP_CANON_RESET_UI_LOCK = 0x9004;
    private static final int OP_CANON_SET_REMOTE_MODE = 0x9114;
    private static final int OP_CANON_SET_EVENT_MODE = 0x9115;

    /**
     * Post-incremented by every command this class sends, so each container carries a new number
     * starting at 1; nothing here resets it.
     */
    public int transactionId = 1;
    public int sessionId = 1;
    public final UsbDeviceConnection connection;
    public final UsbEndpoint readEndpoint;
    public final UsbEndpoint writeEndpoint;
    public final UsbInterface usbInterface;
    /**
     * Read and cleared by closeSession; no method in this class sets it to true, so the close
     * command is sent only after outside code has set it.
     */
    public boolean isSessionOpen = false;

    /**
     * Stores the connection and endpoints as given with no checks; readEndpoint must be the
     * bulk-in and writeEndpoint the bulk-out endpoint, since every operation writes to one and
     * reads from the other.
     */
    public PtpDevice(
            UsbDevice device,
            UsbDeviceConnection connection,
            UsbEndpoint readEndpoint,
            UsbEndpoint writeEndpoint,
            UsbInterface usbInterface) {
        this.connection = connection;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        this.usbInterface = usbInterface;
    }

    /**
     * A null interface makes this a no-op and a failed release is only logged, so every close path
     * can call it without its own checks.
     */
    public void releaseUsbInterface() {
        if (usbInterface != null) {
            Log.d(TAG, "Releasing USB interface " + usbInterface.getId());
            try {
                connection.releaseInterface(usbInterface);
            } catch (Exception e) {
                Log.e(TAG, "Error releasing interface", e);
            }
        }
    }

    /**
     * Writes a command without reading anything back, leaving the data and response phases to the
     * caller, as getThumbnail and downloadObject do. Returns true only when the whole container
     * went out in one transfer; a short write or an exception still uses up a transaction ID.
     */
    public boolean sendCommand(int[] params, int code) {
        try {
            int tid = transactionId++;
            PtpResponse command = buildCommand(code, tid, params);
            byte[] data = serializePacket(command);
            int sent = connection.bulkTransfer(writeEndpoint, data, data.length, TIMEOUT_MS);
            return sent == data.length;
        } catch (Exception e) {
            Log.e(TAG, "Exception in sendOperationExpectingData", e);
        }
        return false;
    }

    /**
     * Reads one bulk-in transfer of at most 512 bytes and parses its header and parameters.
     * Returns null when bulkTransfer reports an error or nothing, or when fewer than 12 bytes
     * arrive, since parsePacket rejects those.
     */
    public PtpResponse receiveResponse() {
        PtpResponse response = null;
        try {
            byte[] buffer = new byte[512];
            int readLength =
                    connection.bulkTransfer(readEndpoint, buffer, buffer.length, TIMEOUT_MS);
            if (readLength > 0) {
                // Trimming to the count read keeps the unused tail of the buffer from being parsed
                // as parameters.
                byte[] trimmed = Arrays.copyOf(buffer, readLength);
                response = parsePacket(trimmed);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in receiveResponse", e);
        }

        return response;
    }

    /**
     * Command followed by a single read: whatever transfer the device sends first is returned, so
     * it suits operations with no data phase.
     */
    public PtpResponse sendOperation(int[] params, int code) {
        try {
            int tid = transactionId++;
            PtpResponse command = buildCommand(code, tid, params);
            byte[] data = serializePacket(command);
            int sent = connection.bulkTransfer(writeEndpoint, data, data.length, TIMEOUT_MS);
            if (sent == data.length) {
                return receiveResponse();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in sendOperation", e);
        }

        return null;
    }

    public void closeSession() {
        UsbDeviceConnection localConnection = connection;
        Log.d(TAG, "Closing PTP session (isSessionOpen=" + isSessionOpen + ")");

        // With no open session no close command is sent; only the interface is released.
        if (!isSessionOpen) {
            Log.d(TAG, "Session already closed, just cleaning up");
            releaseUsbInterface();
            return;
        }

        try {
            PtpResponse closeCommand =
                    buildCommand(OP_CLOSE_SESSION, transactionId++, new int[] {});
            byte[] closeCmd = serializePacket(closeCommand);
            int sent =
                    localConnection.bulkTransfer(
                            writeEndpoint, closeCmd, closeCmd.length, TIMEOUT_MS);
            // The reply is read only to take it off the endpoint; its contents are not inspected,
            // and a short write skips the read.
            if (sent == closeCmd.length) {
                byte[] response = new byte[512];
                localConnection.bulkTransfer(readEndpoint, response, response.length, TIMEOUT_QUICK_MS);
            }

            // Cleared before the reset request, so the session counts as closed even if that
            // request throws.
            isSessionOpen = false;
            try {
                // Class-specific control request with no data stage, which the log calls a device
                // reset; failure is only logged because the session is already marked closed.
                localConnection.controlTransfer(0x21, 0x66, 0, 0, null, 0, TIMEOUT_QUICK_MS);
            } catch (Exception e) {
                Log.d(TAG, "Device reset attempt: " + e.getMessage());
            }

            releaseUsbInterface();

            // Any exception before this point, including an interrupted sleep, lands in the catch
            // below, which still clears the flag and releases the interface.
            Thread.sleep(500);

        } catch (Exception e) {
            Log.e(TAG, "Exception closing PTP session", e);
            isSessionOpen = false;

            releaseUsbInterface();
        }
    }

    /**
     * Reads the DeviceInfo data phase in a single transfer of up to 2048 bytes, so a dataset
     * larger than that is parsed only as far as the first transfer reaches. Returns null on a
     * short write, on fewer than 12 bytes or on any exception.
     */
    public DeviceInfo getDeviceInfo() {
        UsbEndpoint bulkInEp = readEndpoint;
        UsbDeviceConnection localConnection = connection;

        try {
            Log.d(TAG, "Getting device info");

            int tid = transactionId++;
            PtpResponse deviceInfoCommand =
                    buildCommand(OP_GET_DEVICE_INFO, tid, new int[] {});
            byte[] cmd = serializePacket(deviceInfoCommand);
            int sent = localConnection.bulkTransfer(writeEndpoint, cmd, cmd.length, TIMEOUT_MS);

            if (sent != cmd.length) {
                return null;
            }

            byte[] response = new byte[2048];
            int received =
                    localConnection.bulkTransfer(bulkInEp, response, response.length, TIMEOUT_MS);

            // Fewer than 12 bytes cannot hold a container header, so the method stops before the
            // extra read.
            if (received < 12) {
                return null;
            }

            // One more read, whose result is ignored, takes the transfer after the data off the
            // endpoint so a later operation does not receive it as its reply.
            byte[] zlpBuffer = new byte[512];
            localConnection.bulkTransfer(bulkInEp, zlpBuffer, zlpBuffer.length, TIMEOUT_MS);

            // Only the bytes actually received are parsed, so the length checks in parseDeviceInfo
            // see the real size.
            byte[] trimmedResponse = Arrays.copyOf(response, received);

            return parseDeviceInfo(trimmedResponse);

        } catch (Exception e) {
            Log.e(TAG, "Exception getting device info", e);
            return null;
        }
    }

    /**
     * Returns the storage IDs from one data transfer of up to 512 bytes, or null on a send
     * failure, a short or non-data reply, a negative count or an exception.
     */
    public int[] getStorageIds() {
        UsbEndpoint bulkInEp = readEndpoint;
        UsbDeviceConnection localConnection = connection;

        Log.d(TAG, "Getting storage IDs");

        try {
            int tid = transactionId++;
            PtpResponse storageCommand = buildCommand(OP_GET_STORAGE_IDS, tid, new int[] {});
            byte[] cmd = serializePacket(storageCommand);
            int sent = localConnection.bulkTransfer(writeEndpoint, cmd, cmd.length, TIMEOUT_MS);

            if (sent != cmd.length) {
                Log.e(TAG, "Failed to send GetStorageIDs command");
                return null;
            }

            byte[] response = new byte[512];
            int received =
                    localConnection.bulkTransfer(bulkInEp, response, response.length, TIMEOUT_MS);

            if (received < 12) return null;

            byte[] trimmedResponse = Arrays.copyOf(response, received);

            PtpResponse resp = parsePacket(trimmedResponse);
            // The reply must parse as a data container (type 2) and hold at least the 4-byte
            // element count that follows the header.
            if (resp == null || resp.type != 2 || received < 16) return null;

            // The count sits right after the 12-byte header, and the IDs follow as 32-bit values
            // starting at offset 16.
            int numStorages =
                    ByteBuffer.wrap(response, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            Log.d(TAG, "Found " + numStorages + " storage IDs");

            if (numStorages < 0) return null;
            // Caps the count at what arrived: with 28 bytes received, (28 - 16) / 4 = 3 IDs are
            // read even if the count says 10.
            numStorages = Math.min(numStorages, (received - 16) / 4);

            int[] storageIds = new int[numStorages];
            for (int i = 0; i < numStorages; i++) {
                int offset = 16 + i * 4;
                if (offset + 4 <= received) {
                    storageIds[i] =
                            ByteBuffer.wrap(response, offset, 4)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .getInt();
                }
            }

            // Takes the next transfer off the endpoint so it is not read as the reply to a later
            // command; its result is ignored.
            byte[] zlpBuffer = new byte[512];
            localConnection.bulkTransfer(bulkInEp, zlpBuffer, zlpBuffer.length, TIMEOUT_MS);

            return storageIds;

        } catch (Exception e) {
            Log.e(TAG, "Exception getting storage IDs", e);
            return null;
        }
    }

    /**
     * Static and given the device explicitly, yet it advances the same transactionId as the
     * instance methods. The command carries the storage ID followed by two zero parameters, and
     * every transfer here waits at most TIMEOUT_QUICK_MS.
     */
    public static int[] getObjectHandles(PtpDevice device, int storageId) {
        UsbEndpoint bulkInEp = device.readEndpoint;
        UsbDeviceConnection localConnection = device.connection;

        Log.d(TAG, "Getting object handles for storage: 0x" + Integer.toString(storageId, 16));

        try {
            int tid = device.transactionId++;
            PtpResponse handlesCommand =
                    buildCommand(
                            OP_GET_OBJECT_HANDLES, tid, new int[] {storageId, 0, 0});
            byte[] cmd = serializePacket(handlesCommand);
            int sent =
                    localConnection.bulkTransfer(
                            device.writeEndpoint, cmd, cmd.length, TIMEOUT_QUICK_MS);

            if (sent != cmd.length) {
                Log.e(TAG, "Failed to send GetObjectHandles command");
                return null;
            }

            byte[] response = new byte[4096];
            int received =
                    localConnection.bulkTransfer(
                            bulkInEp, response, response.length, TIMEOUT_QUICK_MS);

            // Fewer than 12 bytes cannot hold the 4-byte length read next, so the method gives up.
            if (received < 12) {
                return null;
            }

            // A list longer than one transfer arrives in the transfers that follow, up to the
            // container's length, so none of it is left for the next operation to read.
            int containerLength =
                    ByteBuffer.wrap(response, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Grows the buffer to the declared length so the follow-up reads can write at offset
            // received. For example, a declared 10000 bytes after a first read of 4096 grows the
            // buffer to 10000, and the next read asks for 5904 bytes at offset 4096.
            if (containerLength > response.length) {
                response = Arrays.copyOf(response, containerLength);
            }
            while (received < containerLength) {
                int more =
                        localConnection.bulkTransfer(
                                bulkInEp,
                                response,
                                received,
                                containerLength - received,
                                TIMEOUT_QUICK_MS);
                // A timeout, error or empty read ends the loop; whatever has arrived is still
                // parsed, and the count is capped to it below.
                if (more <= 0) break;
                received += more;
            }

            byte[] trimmedResponse = Arrays.copyOf(response, received);

            PtpResponse resp = parsePacket(trimmedResponse);
            // As with storage IDs, the reply must be a data container with at least the 4-byte
            // count after the header.
            if (resp == null || resp.type != 2 || received < 16) {
                return null;
            }

            int numHandles =
                    ByteBuffer.wrap(response, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            Log.d(TAG, "Found " + numHandles + " objects");

            if (numHandles < 0) {
                return null;
            }
            // Caps the count at the handles the data received holds.
            numHandles = Math.min(numHandles, (received - 16) / 4);

            int[] handles = new int[numHandles];
            for (int i = 0; i < numHandles; i++) {
                int offset = 16 + i * 4;
                if (offset + 4 <= received) {
                    handles[i] =
                            ByteBuffer.wrap(response, offset, 4)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .getInt();
                }
            }

            // Takes the transfer after the data off the endpoint; its result does not affect the
            // returned handles.
            byte[] zlpBuffer = new byte[512];
            localConnection.bulkTransfer(bulkInEp, zlpBuffer, zlpBuffer.length, TIMEOUT_QUICK_MS);

            return handles;

        } catch (Exception e) {
            Log.e(TAG, "Exception getting object handles", e);
            return null;
        }
    }

    /**
     * Reads the ObjectInfo data phase in one transfer of up to 1024 bytes; parseObjectInfo returns
     * null when fewer than 64 bytes arrive, and so does this method.
     */
    public ObjectInfo getObjectInfo(int objectHandle) {
        UsbEndpoint bulkInEp = readEndpoint;
        UsbDeviceConnection localConnection = connection;

        Log.d(TAG, "Getting object info for handle: 0x" + Integer.toHexString(objectHandle));

        try {
            PtpResponse infoCommand =
                    buildCommand(
                            OP_GET_OBJECT_INFO,
                            transactionId++,
                            new int[] {objectHandle});
            byte[] cmd = serializePacket(infoCommand);
            int sent = localConnection.bulkTransfer(writeEndpoint, cmd, cmd.length, TIMEOUT_MS);

            if (sent != cmd.length) {
                return null;
            }

            byte[] response = new byte[1024];
            int received =
                    localConnection.bulkTransfer(bulkInEp, response, response.length, TIMEOUT_MS);

            if (received < 12) {
                return null;
            }

            byte[] trimmedResponse = Arrays.copyOf(response, received);

            PtpResponse resp = parsePacket(trimmedResponse);
            if (resp == null || resp.type != 2) {
                return null;
            }

            // The trimmed buffer still includes the header; parseObjectInfo starts reading 12
            // bytes in.
            ObjectInfo objectInfo = parseObjectInfo(trimmedResponse);

            // Drains the transfer after the data so it does not become a later command's reply;
            // runs even when parsing returned null.
            byte[] zlpBuffer = new byte[512];
            localConnection.bulkTransfer(bulkInEp, zlpBuffer, zlpBuffer.length, TIMEOUT_MS);

            return objectInfo;

        } catch (Exception e) {
            Log.e(TAG, "Exception getting object info", e);
            return null;
        }
    }

    /**
     * Gathers the payload of a thumbnail data container into memory. Returns the bytes when the
     * declared size arrived, an empty array for a zero-length payload, and null on a failed send,
     * a bad first header, a short payload or an exception.
     */
    public byte[] getThumbnail(int objectHandle) {
        UsbEndpoint bulkInEp = readEndpoint;
        UsbDeviceConnection localConnection = connection;

        Log.d(TAG, "Getting thumbnail for handle: 0x" + Integer.toHexString(objectHandle));

        byte[] result = null;

        if (sendCommand(new int[] {objectHandle}, OP_GET_THUMB)) {
            try {
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[MIN_BUFFER_SIZE];
                boolean gotHeader = false;
                int expectedDataSize = 0;
                int totalActualDataReceived = 0;

                while (true) {
                    // Each read waits up to 60 s and fills at most 16384 bytes of the buffer.
                    int received = localConnection.bulkTransfer(bulkInEp, buffer, buffer.length, TIMEOUT_DOWNLOAD_MS);
                    if (received < 0) {
                        Log.e(TAG, "USB bulk transfer failed: " + received);
                        break;
                    }

                    // An empty read ends the loop; if it comes before any header, expectedDataSize
                    // stays 0, the complete branch runs and an empty array is returned.
                    if (received == 0) break;

                    if (!gotHeader) {
                        // The first packet starts with the 12-byte container header
                        if (received < 12) {
                            return null;
                        }

                        int length =
                                ByteBuffer.wrap(buffer, 0, 4)
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .getInt();
                        int type =
                                ByteBuffer.wrap(buffer, 4, 2)
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .getShort();

                        if (type != 2) {
                            return null;
                        }

                        // The declared length counts the header, so a length of 5012 means 5000
                        // payload bytes.
                        expectedDataSize = length - 12;
                        Log.d(TAG, "Expected data size: " + expectedDataSize);

                        // A zero or negative payload size (a length of 12 or less) reads one
                        // response transfer and returns an empty array rather than null.
                        if (expectedDataSize <= 0) {
                            receiveResponse();
                            return new byte[0];
                        }

                        gotHeader = true;

                        // The rest of the first transfer is payload: a full 16384-byte read
                        // contributes 16372 bytes after the header.
                        int actualDataInPacket = received - 12;
                        if (actualDataInPacket > 0) {
                            dataStream.write(buffer, 12, actualDataInPacket);
                            totalActualDataReceived += actualDataInPacket;
                        }
                    } else {
                        // Every later transfer is all payload and is appended whole.
                        dataStream.write(buffer, 0, received);
                        totalActualDataReceived += received;
                    }

                    // Stops as soon as the declared size is reached, so the response that follows
                    // is not read into the image data.
                    if (expectedDataSize > 0 && totalActualDataReceived >= expectedDataSize) {
                        break;
                    }
                }

                // A short payload, after a failed or empty read, reads one response transfer and
                // leaves result null.
                if (totalActualDataReceived < expectedDataSize) {
                    Log.e(
                            TAG,
                            "Incomplete data: got "
                                    + totalActualDataReceived
                                    + " of "
                                    + expectedDataSize
                                    + " bytes");
                    receiveResponse();
                } else {
                    Log.d(TAG, "Received all " + totalActualDataReceived + " bytes");

                    // Waits 100 ms, then one more read takes the next transfer off the endpoint
                    // before the bytes are returned; its outcome does not change the result.
                    Thread.sleep(100);

                    byte[] finalZlp = new byte[512];
                    localConnection.bulkTransfer(bulkInEp, finalZlp, finalZlp.length, TIMEOUT_MS);

                    result = dataStream.toByteArray();
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception in receiveData", e);
            }
        }

        return result;
    }

    /**
     * Downloads an object into outputFile through a temporary file, checks free space before and
     * the size after, and reports progress through the callback. Returns true only when the data
     * arrived within the size tolerance and ended up under the final name.
     */
    public boolean downloadObject(
            int objectHandle, File outputFile, int objectSize, Function2 progressCallback) {
        Log.d(
                TAG,
                "Getting object streaming for handle: 0x"
                        + Integer.toHexString(objectHandle)
                        + ", expected size: "
                        + objectSize);

        File parentDir = outputFile.getParentFile();
        if (parentDir != null) {
            long availableSpace = parentDir.getFreeSpace();
            // Requires the object size plus 10 MiB of headroom: a 50 MiB object needs 60 MiB free.
            // With no parent directory the check is skipped.
            long requiredSpace = (long) objectSize + (long) (10 * 1024 * 1024);
            if (availableSpace < requiredSpace) {
                Log.e(
                        TAG,
                        "Insufficient disk space: need "
                                + (requiredSpace / (1024 * 1024))
                                + "MB, have "
                                + (availableSpace / (1024 * 1024))
                                + "MB");
                return false;
            }
            Log.d(
                    TAG,
                    "Disk space check passed: "
                            + (availableSpace / (1024 * 1024))
                            + "MB available");
        }

        // Data goes to a sibling whose name has .tmp appended, so outputFile is touched only after
        // the size check passes.
        File tempFile = new File(outputFile.getParent(), outputFile.getName() + ".tmp");

        try {
            if (!sendCommand(new int[] {objectHandle}, OP_GET_OBJECT)) {
                Log.e(TAG, "Failed to send GetObject command");
                return false;
            }

            // 15 s base plus 5 s per MB, capped at 10 minutes
            int dynamicTimeout = (int) Math.min(15000 + (objectSize / (1024 * 1024)) * 5000, 600000);
            Log.d(
                    TAG,
                    "Using dynamic timeout: "
                            + dynamicTimeout
                            + "ms for "
                            + (objectSize / (1024 * 1024))
                            + "MB file");

            if (receiveDataToFile(tempFile, dynamicTimeout, progressCallback)) {
                long actualSize = tempFile.length();
                // The tolerance is 1% of the expected size with a floor of 1024 bytes: 200000
                // bytes allows a 2000-byte gap, and 50000 bytes allows 1024.
                long sizeTolerance = Math.max(objectSize / 100, 1024);
                long sizeDiff = Math.abs(actualSize - objectSize);

                if (sizeDiff > sizeTolerance) {
                    Log.e(
                            TAG,
                            "Size mismatch beyond tolerance: expected "
                                    + objectSize
                                    + ", got "
                                    + actualSize
                                    + " (diff: "
                                    + sizeDiff
                                    + ", tolerance: "
                                    + sizeTolerance
                                    + ")");

                    // An out-of-tolerance file is kept under a .failed name instead of being
                    // deleted.
                    File failedFile = new File(outputFile.getParent(), outputFile.getName() + ".failed");
                    tempFile.renameTo(failedFile);
                    Log.w(TAG, "Moved failed download to: " + failedFile.getName() + " for potential recovery");
                    return false;
                } else if (actualSize != objectSize) {
                    Log.w(TAG, "Size slightly different: expected " + objectSize + ", got " + actualSize + " (within tolerance)");
                }

                // An existing target is deleted first so the rename can take its place.
                if (outputFile.exists()) {
                    Log.w(TAG, "Output file already exists, deleting: " + outputFile.getName());
                    outputFile.delete();
                }

                if (tempFile.renameTo(outputFile)) {
                    Log.d(TAG, "Successfully downloaded and saved: " + outputFile.getName() + " (" + actualSize + " bytes)");
                    return true;
                } else {
                    Log.w(TAG, "Rename failed, attempting copy...");
                    try {
                        // Falls back to a copy with overwrite off and an 8192-byte buffer; the
                        // temp file is removed whether the copy succeeds or fails.
                        kotlin.io.FilesKt.copyTo(tempFile, outputFile, false, 8192);
                        tempFile.delete();
                        Log.d(TAG, "Successfully copied and saved: " + outputFile.getName());
                        return true;
                    } catch (Exception copyException) {
                        Log.e(TAG, "Failed to copy temp file to final name: " + copyException.getMessage());
                        tempFile.delete();
                        return false;
                    }
                }
            }
            // Reached when receiveDataToFile returns false; the partial temp file is removed.
            Log.e(TAG, "Failed to receive data to file");
            tempFile.delete();
            return false;
        } catch (Exception e) {
            // The InterruptedException that receiveDataToFile may throw also ends up here and is
            // treated as a failed download.
            if (e instanceof IOException) {
                Log.e(TAG, "IOException during streaming download: " + e.getMessage(), e);
            } else {
                Log.e(TAG, "Exception during streaming download: " + e.getMessage(), e);
            }
            tempFile.delete();
            return false;
        }
    }

    /**
     * Writes the payload of one data container to outputFile, replacing its contents, with
     * timeoutMs applied to each read. The callback receives the bytes written so far and the
     * expected total after every write. Returns false on a read error, a bad first header, a short
     * payload or an IOException. Returns true when the declared payload has arrived, when it is
     * empty, or when the very first read is empty.
     */
    public boolean receiveDataToFile(File outputFile, int timeoutMs, Function2 progressCallback)
            throws InterruptedException {
        UsbEndpoint bulkInEp = readEndpoint;
        UsbDeviceConnection localConnection = connection;

        FileOutputStream fileStream = null;
        try {
            byte[] buffer = new byte[MIN_BUFFER_SIZE];
            fileStream = new FileOutputStream(outputFile);

            int totalActualDataReceived = 0;
            int expectedDataSize = 0;
            boolean gotHeader = false;

            while (true) {
                int received = localConnection.bulkTransfer(bulkInEp, buffer, buffer.length, timeoutMs);
                if (received < 0) {
                    Log.e(TAG, "USB bulk transfer failed: " + received);
                    return false;
                }

                // An empty first read leaves expectedDataSize at 0, so the method closes an empty
                // file and returns true.
                if (received == 0) break;

                if (!gotHeader) {
                    if (received < 12) {
                        Log.e(TAG, "First packet too small: " + received + " bytes");
                        return false;
                    }

                    int length = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    short type = ByteBuffer.wrap(buffer, 4, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();

                    if (type != 2) {
                        Log.e(TAG, "Expected DATA packet, got type: " + type);
                        return false;
                    }

                    // A container length below 12 cannot even cover its own header.
                    if (length < 12) {
                        Log.e(TAG, "Invalid container length: " + length + " (too small)");
                        return false;
                    }
                    if (length < 0) {
                        Log.e(TAG, "Invalid container length: " + length + " (negative/overflow)");
                        return false;
                    }

                    expectedDataSize = length - 12;
                    Log.d(TAG, "Streaming download - expected data size: " + expectedDataSize + " bytes");

                    // A length of exactly 12 means no payload: one response transfer is read and
                    // the empty file counts as success.
                    if (expectedDataSize <= 0) {
                        receiveResponse();
                        return true;
                    }

                    gotHeader = true;

                    // The first transfer's bytes after the header are payload; a 16384-byte read
                    // writes 16372 of them.
                    int actualDataInPacket = received - 12;
                    if (actualDataInPacket > 0) {
                        fileStream.write(buffer, 12, actualDataInPacket);
                        totalActualDataReceived += actualDataInPacket;

                        if (progressCallback != null) {
                            // For a 1000000-byte payload, the first full read reports 16372 of
                            // 1000000.
                            progressCallback.invoke(totalActualDataReceived, expectedDataSize);
                        }
                    }
                } else {
                    fileStream.write(buffer, 0, received);
                    totalActualDataReceived += received;

                    if (progressCallback != null) {
                        progressCallback.invoke(totalActualDataReceived, expectedDataSize);
                    }
                }

                // Ends the loop once the declared size is reached, so the response phase is not
                // written into the file.
                if (expectedDataSize > 0 && totalActualDataReceived >= expectedDataSize) {
                    break;
                }
            }

            // Closed and nulled before the tail reads so the finally block does not close it a
            // second time.
            fileStream.flush();
            fileStream.close();
            fileStream = null;

            // A short payload reads one response transfer and fails; the partial file is left for
            // the caller to delete.
            if (totalActualDataReceived < expectedDataSize) {
                Log.e(
                        TAG,
                        "Incomplete data: got "
                                + totalActualDataReceived
                                + " of "
                                + expectedDataSize
                                + " bytes");
                receiveResponse();
                return false;
            } else {
                Log.d(TAG, "Streamed all " + totalActualDataReceived + " bytes to file");

                // Waits 100 ms, then one more read takes the next transfer off the endpoint; its
                // outcome does not change the true result.
                Thread.sleep(100);

                byte[] finalZlp = new byte[512];
                localConnection.bulkTransfer(bulkInEp, finalZlp, finalZlp.length, TIMEOUT_MS);

                return true;
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException writing to file: " + e.getMessage(), e);
            return false;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing file stream", e);
                }
            }
        }
    }

    /**
     * Sends the vendor event-mode operation with parameter 1 and reads one reply. Returns true
     * only when that reply's code is 8193, the value all three vendor methods here take as
     * success.
     */
    public boolean enableCanonEventMode() {
        UsbDeviceConnection localConnection = connection;

        try {
            int tid = transactionId++;
            PtpResponse eventCommand =
                    buildCommand(OP_CANON_SET_EVENT_MODE, tid, new int[] {1});
            byte[] cmd = serializePacket(eventCommand);
            int sent = localConnection.bulkTransfer(writeEndpoint, cmd, cmd.length, TIMEOUT_MS);

            if (sent == cmd.length) {
                byte[] response = new byte[512];
                int received =
                        localConnection.bulkTransfer(readEndpoint, response, response.length, TIMEOUT_MS);

                if (received > 0) {
                    byte[] trimmedResponse = Arrays.copyOf(response, received);

                    PtpResponse resp = parsePacket(trimmedResponse);
                    if (resp != null && resp.code == 8193) {
                        Log.d(TAG, "Canon event mode enabled");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set Canon event mode", e);
        }

        return false;
    }

    /**
     * Sends the vendor remote-mode operation with 1 or 0 according to enable. On the success code
     * it waits 100 ms and sends the UI-lock reset as a further transaction, whose outcome does not
     * change the true result.
     */
    public boolean setCanonRemoteMode(boolean enable) {
        UsbDeviceConnection localConnection = connection;

        try {
            Log.d(TAG, "setCanonRemoteMode: enable=" + enable);
            int tid = transactionId++;
            PtpResponse modeCommand =
                    buildCommand(OP_CANON_SET_REMOTE_MODE, tid, new int[] {enable ? 1 : 0});
            byte[] cmd = serializePacket(modeCommand);
            int sent = localConnection.bulkTransfer(writeEndpoint, cmd, cmd.length, TIMEOUT_MS);

            if (sent != cmd.length) {
                Log.e(TAG, "Failed to send SetRemoteMode command");
                return false;
            }

            byte[] response = new byte[512];
            int received =
                    localConnection.bulkTransfer(readEndpoint, response, response.length, TIMEOUT_MS);

            if (received > 0) {
                byte[] trimmedResponse = Arrays.copyOf(response, received);

                PtpResponse resp = parsePacket(trimmedResponse);
                if (resp != null && resp.code == 8193) {
                    Log.d(TAG, "Canon remote mode " + (enable ? "enabled" : "disabled"));

                    Thread.sleep(100);
                    resetCanonUiLock();

                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set Canon remote mode", e);
        }

        return false;
    }

    /**
     * Sends the parameterless vendor reset and reads one reply, which is parsed and discarded. A
     * short write returns silently and exceptions are only logged, so callers learn nothing of the
     * outcome.
     */
    public void resetCanonUiLock() {
        UsbDeviceConnection localConnection = connection;

        try {
            PtpResponse resetCommand =
                    buildCommand(OP_CANON_RESET_UI_LOCK, transactionId++, new int[] {});
            byte[] cmd = serializePacket(resetCommand);
            int sent = localConnection.bulkTransfer(writeEndpoint, cmd, cmd.length, TIMEOUT_MS);

            if (sent != cmd.length) {
                return;
            }

            byte[] response = new byte[512];
            int received =
                    localConnection.bulkTransfer(readEndpoint, response, response.length, TIMEOUT_MS);

            if (received > 0) {
                byte[] trimmedResponse = Arrays.copyOf(response, received);

                parsePacket(trimmedResponse);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to reset Canon UI lock", e);
        }
    }

    /**
     * Builds a command container (type 1) whose length is 12 header bytes plus 4 per parameter, so
     * three parameters give 24; the PtpResponse type serves for outgoing commands as well.
     */
    public static PtpResponse buildCommand(int opCode, int transactionId, int[] params) {
        int size = 12 + (params.length * 4);
        return new PtpResponse(size, 1, opCode, transactionId, params);
    }

    /**
     * Writes length, 16-bit type, 16-bit code and transaction ID, then each parameter, all
     * little-endian. The buffer is sized from packet.length, so the length must match the
     * parameter count, as buildCommand ensures.
     */
    public static byte[] serializePacket(PtpResponse packet) {
        int totalSize = packet.length;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(totalSize);
        buffer.putShort((short) packet.type);
        buffer.putShort((short) packet.code);
        buffer.putInt(packet.transactionId);

        for (int param : packet.params) {
            buffer.putInt(param);
        }

        return buffer.array();
    }

    /**
     * Type and code are masked to unsigned 16-bit values, so 0x9115 stays positive. The parameter
     * count is the declared payload divided by 4, cut to what the array holds. For example, a
     * declared length of 524 with only 100 bytes present gives min(128, 88 / 4) = 22 values. For a
     * data container these values are just the first payload words.
     */
    public static PtpResponse parsePacket(byte[] data) {
        if (data.length < 12) return null;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int length = buffer.getInt();
            int type = buffer.getShort() & 0xFFFF;
            int code = buffer.getShort() & 0xFFFF;
            int transactionId = buffer.getInt();

            // A declared length below 12 is rejected even when enough bytes arrived.
            if (length < 12) return null;

            int availableDataBytes = data.length - 12;
            int expectedParamCount = Math.max(0, (length - 12) / 4);
            int actualParamCount = Math.min(expectedParamCount, availableDataBytes / 4);

            int[] parameters = new int[actualParamCount];
            for (int i = 0; i < actualParamCount; i++) {
                if (buffer.remaining() >= 4) {
                    parameters[i] = buffer.getInt();
                }
            }

            return new PtpResponse(length, type, code, transactionId, parameters);

        } catch (Exception e) {
            Log.e(TAG, "Error deserializing packet", e);
            return null;
        }
    }

    /**
     * Reads a counted UTF-16LE string and leaves the position just after its NUL. A count of 6
     * needs 10 text bytes plus 2 NUL bytes, and a count of 1 gives an empty string while still
     * consuming the NUL. When too few bytes remain, only the count byte is consumed and an empty
     * string is returned.
     */
    public static String readPtpString(ByteBuffer buffer) {
        if (buffer.remaining() < 1) return "";

        int strLen = buffer.get() & 255;
        if (strLen == 0) return "";

        // Length counts UTF-16 characters including the terminating NUL
        int byteLen = (strLen - 1) * 2;
        byte[] bytes = new byte[byteLen];

        if (buffer.remaining() >= byteLen + 2) {
            buffer.get(bytes);
            // Skips the terminating NUL, so the next field starts after this string.
            buffer.getShort();
            return new String(bytes, Charsets.UTF_16LE);
        }

        return "";
    }

    /**
     * Skips a 32-bit count followed by that many 16-bit elements, so a count of 5 moves 10 bytes
     * further; if they do not all fit, only the count is consumed.
     */
    public static void skipPtpArray(ByteBuffer buffer) {
        if (buffer.remaining() < 4) return;

        int count = buffer.getInt();
        int byteCount = count * 2;

        if (buffer.remaining() >= byteCount) {
            buffer.position(buffer.position() + byteCount);
        }
    }

    /**
     * The same array read into a list of its unsigned 16-bit elements; empty when they do not fit.
     */
    public static List<Integer> readPtpArray(ByteBuffer buffer) {
        List<Integer> elements = new ArrayList<>();
        if (buffer.remaining() < 4) return elements;

        int count = buffer.getInt();

        // A count of 30 needs 60 more bytes; otherwise the count has still been consumed and no
        // elements are read.
        if (buffer.remaining() >= count * 2) {
            for (int i = 0; i < count; i++) {
                elements.add(buffer.getShort() & 0xFFFF);
            }
        }
        return elements;
    }

    /**
     * Parses the whole data container, header included, and returns null when it is under 20 bytes
     * or when a read runs past the end. Fields are read strictly in order, so each skipped value
     * must be consumed for the next one to line up.
     */
    public static DeviceInfo parseDeviceInfo(byte[] data) {
        try {
            // 20 bytes cover the header plus the 2-, 4- and 2-byte fields read before the first
            // string.
            if (data.length < 20) return null;

            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Position 12 is the start of the payload, just past the container header.
            buffer.position(12);

            buffer.getShort();
            buffer.getInt();
            buffer.getShort();

            readPtpString(buffer);

            buffer.getShort();

            // The first array is kept as the supported operation codes; the four arrays after it
            // are skipped.
            List<Integer> operationsSupported = readPtpArray(buffer);
            skipPtpArray(buffer);
            skipPtpArray(buffer);
            skipPtpArray(buffer);
            skipPtpArray(buffer);

            // The four strings after the arrays become manufacturer, model, version and serial
            // number, in that order.
            String manufacturer = readPtpString(buffer);
            String model = readPtpString(buffer);
            String deviceVersion = readPtpString(buffer);
            String serialNumber = readPtpString(buffer);

            return new DeviceInfo(manufacturer, model, deviceVersion, serialNumber, operationsSupported);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing device info", e);
            return null;
        }
    }

    /**
     * Needs at least 64 bytes, which leaves 52 after the header for the fixed part. When exactly
     * 52 remain, the name's count byte is missing and the name stays Unknown.
     */
    public static ObjectInfo parseObjectInfo(byte[] data) {
        if (data.length < 64) return null;

        // This wrap sets the position to 12 over the whole array, so the reads below start at the
        // payload.
        ByteBuffer buffer =
                ByteBuffer.wrap(data, 12, data.length - 12).order(ByteOrder.LITTLE_ENDIAN);

        // Payload offsets: storage ID at 0, format at 4, compressed size at 8, width at 26, height
        // at 30, and the name's count byte at 52; the skipped reads only advance past the fields
        // in between.
        int storageId = buffer.getInt();
        int objectFormat = buffer.getShort() & 0xFFFF;

        buffer.getShort();
        int compressedSize = buffer.getInt();
        buffer.getShort();
        buffer.getInt();
        buffer.getInt();
        buffer.getInt();
        int imageWidth = buffer.getInt();
        int imageHeight = buffer.getInt();

        buffer.getInt();
        buffer.getInt();
        buffer.getShort();
        buffer.getInt();
        buffer.getInt();

        String filename = "Unknown";
        // The name is read as count * 2 bytes, so its NUL comes in as a character and is trimmed
        // below. For example, a count of 6 reads 12 bytes as "A.JPG" plus NUL, which yields
        // "A.JPG"; if too few bytes remain, the name stays Unknown.
        if (buffer.remaining() >= 1) {
            int strLen = buffer.get() & 255;
            if (strLen > 0 && buffer.remaining() >= strLen * 2) {
                byte[] strBytes = new byte[strLen * 2];
                buffer.get(strBytes);
                String rawString = new String(strBytes, Charsets.UTF_16LE);
                // Trim NUL characters from both ends
                int start = 0;
                int end = rawString.length() - 1;
                boolean startHandled = false;
                // Advances start past leading NULs first, then moves end back past trailing ones;
                // an all-NUL name ends with start past end and gives an empty string.
                while (start <= end) {
                    boolean isNull = rawString.charAt(!startHandled ? start : end) == 0;
                    if (!startHandled) {
                        if (!isNull) {
                            startHandled = true;
                        } else {
                            start++;
                        }
                    } else {
                        if (!isNull) break;
                        end--;
                    }
                }
                filename = rawString.subSequence(start, end + 1).toString();
            }
        }

        return new ObjectInfo(
                storageId, objectFormat, compressedSize, imageWidth, imageHeight, filename);
    }
}
