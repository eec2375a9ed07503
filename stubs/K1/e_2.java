// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class e_2 {
    public String X;
    public T Z;
    public static class T {
        public Object a() { return null; }
    }
}
