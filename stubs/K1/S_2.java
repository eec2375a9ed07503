// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class S_2 {
    public T d0, i0, j0, k0, l0;
    public static class T {
        public void a(Object m) {}
        public void b(Object v, Object m) {}
    }
}
