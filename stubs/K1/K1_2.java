// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package K1;

public class K1_2 {
    public java.util.Collection n0;
    public void A() {}
    public Q1_2 O(Object id) { return null; }
    public void X(Object r, Object c) {}
    public void Y(Object r, Object c) {}
    public T e() { return null; }
    public void k0() {}
    public void l0(Object c) {}
    public void m0(Object c) {}
    public void q() {}
    public static class T {
        public void i() {}
    }
}
