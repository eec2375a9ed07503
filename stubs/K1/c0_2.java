// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class c0_2 {
    public Object d;
    public void f() {}
}
