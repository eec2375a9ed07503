// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package I4;

public class F_2 extends Exception {
    public F_2(Object t, Object d, Object c) {}
}
