// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package B;

public class z0_2 {}
