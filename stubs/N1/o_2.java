// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package N1;

public class o_2 extends h_2 {
    public T b;
    public void p() {}
    public static class T {
        public void h(Object l) {}
    }
}
