// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package o1;

public class c_2 {
    public void g(Object c, Object s) {}
    public Object i() { return null; }
    public void k(Object m) {}
    public boolean l() { return false; }
}
