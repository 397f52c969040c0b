package com.alnedor.cebelcamobi.pos;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The register's tests: the tabs run as on a device, PDFs are recorded, spinners report their choice on layout. */
@RunWith(RobolectricTestRunner.class)
public abstract class PosTestBase {
    static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    @After
    public void fakeSpinnersAgain() {
        System.clearProperty(REAL_SPINNER);
    }
}
