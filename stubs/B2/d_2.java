// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package B2;

public class d_2 {
    public d_2(Object a, Object b, Object c, int i) {}
}
