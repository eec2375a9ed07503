// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package I4;

public class u_2 {
    public boolean u(Object c) { return false; }
}
