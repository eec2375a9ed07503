// Plain stand-in for a class of a QR-scanner plugin that app/ptp/ names; not this app's logic.
package o;

public class F_2 implements Runnable {
    final int kind;
    final Object second, third;

    public F_2(int kind, Object second, Object third) {
        this.kind = kind;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        ((io.flutter.plugin.common.MethodChannel.Result) second).success(third);
    }
}
