// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package o;

public class x0_2 {
    public boolean a;
    public Object b, c, d, e, f;
}
