// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package p1;

public class d_2 {
    public java.util.Map j;
}
