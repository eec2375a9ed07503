// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class j1_2 {
    public j1_2(Object a, Object b, int i) {}
}
