// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package N1;

public class e_2 {
    public void b(Object r) {}
}
