// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class m1_2 {
    public boolean a;
    public n1_2 c;
}
