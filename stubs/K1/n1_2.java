// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class n1_2 {
    public Object X, b0;
    public java.util.concurrent.ExecutorService e0;
    public void i() {}
    public void j() {}
    public boolean r() { return false; }
    public boolean s() { return false; }
    public void v() {}
    public void w(Object r) {}
    public void x() {}
    public Object y(boolean b) { return null; }
    public boolean z() { return false; }
}
