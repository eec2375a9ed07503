// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package p1;

public class k_2 {
    public void o(Object r, Object e) {}
}
