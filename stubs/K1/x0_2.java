// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class x0_2 {
    public void d() {}
    public T e() { return null; }
    public static class T {
        public void r(Object r) {}
    }
}
