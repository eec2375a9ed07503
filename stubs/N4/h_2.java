// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package N4;

public class h_2 {
    public static java.util.concurrent.atomic.AtomicIntegerFieldUpdater g0;
    public I4.u_2 b0;
    public Object f0;
    public Runnable w() { return null; }
}
