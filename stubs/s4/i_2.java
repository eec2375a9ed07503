// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package s4;

public class i_2 {
    public static Object X;
}
