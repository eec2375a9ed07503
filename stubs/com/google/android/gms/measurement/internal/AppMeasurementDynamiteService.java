// Plain stand-in for a class of merged library code that tasks/PtpPhotoImporter.java names; not this app's logic.
package com.google.android.gms.measurement.internal;

public class AppMeasurementDynamiteService {
    public K1.n0_2 a;
}
