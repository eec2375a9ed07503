package ptp;

/**
 * One PTP container: the 12-byte header (length, type, code, transaction ID) and its 32-bit
 * parameters, or for a data container the payload words.
 */
public final class PtpResponse {
    public final int length;
    public final int type;
    public final int code;
    public final int transactionId;
    public final int[] params;

    public PtpResponse(int length, int type, int code, int transactionId, int[] params) {
        this.length = length;
        this.type = type;
        this.code = code;
        this.transactionId = transactionId;
        this.params = params;
    }
}
