// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package B;

public class Z0_2 {
    public Object Y, Z;
    public Z0_2(int i, boolean b) {}
    public void T(Object t) {}
    public void x() {}
}
