// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package com.google.android.gms.internal.measurement;

public class L_2 {
    public void s(Object b) throws android.os.RemoteException {}
}
