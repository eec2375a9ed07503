// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package E1;

public class D5 {
    public static void a(Object f) throws java.util.concurrent.ExecutionException {}
}
