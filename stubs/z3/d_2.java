// Plain stand-in for a class of a QR-scanner plugin that app/ptp/ names; not this app's logic.
package z3;

public class d_2 extends Exception {}
