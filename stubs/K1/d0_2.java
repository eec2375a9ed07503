// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class d0_2 {
    public a0_2 o0;
    public void i() {}
    public android.content.SharedPreferences m() { return null; }
    public android.util.SparseArray o() { return null; }
    public T p() { return null; }
    public boolean s(long t) { return false; }
    public static class T {
        public boolean i(Object s) { return false; }
    }
}
