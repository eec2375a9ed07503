// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package N4;

public class b_2 {
    public static void k(Object d, Object s, Object r) {}
}
