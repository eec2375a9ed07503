// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package g3;

public class j_2 extends java.lang.ref.WeakReference {
    public java.util.Collection a;
    j_2() { super(null); }
}
