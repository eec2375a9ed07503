// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package q1;

public class z_2 {
    public static void d(Object o) {}
    public static void g(Object s) {}
    public static void j(boolean b) {}
}
