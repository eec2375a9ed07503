// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package M2;

public class e_2 {
    public static boolean f() { return false; }
}
