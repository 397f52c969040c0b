package com.alnedor.cebelcamobi;

/** Written by hand: the Android build would generate this class; the Maven build here does not. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
