// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class p_2 {
    public int a;
    public String b;
    public static p_2 b(Object s) { return null; }
}
