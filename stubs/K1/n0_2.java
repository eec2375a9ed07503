// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class n0_2 {
    public d0_2 c0;
    public S_2 d0;
    public v1_2 f0;
    public O1_2 g0;
    public n1_2 o() { return null; }
    public static void j(Object o) {}
    public static void k(Object o) {}
    public static void l(Object o) {}
}
