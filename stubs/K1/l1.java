// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class l1 {
    public l1(Object a, int i) {}
}
