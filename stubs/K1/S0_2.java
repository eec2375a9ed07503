// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class S0_2 {
    public Object X;
    public boolean g0;
    public int h0;
    public void i() {}
    public void G() {}
    public java.util.Collection F() { return null; }
}
