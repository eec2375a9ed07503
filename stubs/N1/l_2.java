// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package N1;

public class l_2 implements b_2 {
    public T Z;
    public U b0;
    public void m(Object e) {}
    public static class T {
        public Object e(Object t) { return null; }
    }
    public static class U {
        public void k(Exception e) {}
    }
}
