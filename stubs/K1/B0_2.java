// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class B0_2 {
    public static boolean l(int a, int b) { return false; }
}
