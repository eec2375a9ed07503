package app.ptp;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final P3.o_2 result;

    public ResultRunnable(P3.o_2 result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kind 0 reports a bitmap with invalid size as IMAGE_DECODE_ERROR. Every other kind calls
        // result.b().
        switch (kind) {
            case 0:
                result.a("IMAGE_DECODE_ERROR", "Invalid bitmap dimensions", null);
                break;
            default:
                result.b();
                break;
        }
    }
}
