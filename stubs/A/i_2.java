// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package A;

public class i_2 {
    public Object b0;
    public i_2(String s) {}
}
