// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package N1;

public class m_2 {
    public Object Y, b0;
    public m_2(Object e, Object l) {}
}
