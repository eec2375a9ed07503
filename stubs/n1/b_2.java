// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package n1;

public class b_2 {
    public int Y;
    public b_2(int i) {}
}
