package app.ptp;

public final class PtpContinuation extends u4.c_2 {

    // State saved across suspension
    public boolean spilledFlag;
    public int label;
    public Object result;
    public final PtpCameraPlugin owner;

    public PtpContinuation(PtpCameraPlugin plugin, u4.c_2 continuation) {
        this.owner = plugin;
        super(continuation);
    }

    @Override
    public final Object k(Object obj) {
        result = obj;
        // Sets the top bit of label before re-entering connectCamera with this same continuation.
        // result holds the value being resumed with.
        label |= 0x80000000;
        Object pluginResult = PtpCameraPlugin.connectCamera(owner, null, this);
        return pluginResult;
    }
}
