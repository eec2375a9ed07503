// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package N1;

public class h_2 {
    public void a(Object e, Object l) {}
    public void b(Object e, Object l) {}
    public Object e() { return null; }
}
