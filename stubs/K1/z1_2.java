// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class z1_2 {
    public Object X;
    public long Y;
    public int Z;
}
