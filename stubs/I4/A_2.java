// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package I4;

public class A_2 {
    public static void i(Object t, Object c) {}
}
