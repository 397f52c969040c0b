/*
 * Holds certificate check results; an empty errorStr means no error was recorded.
 */
package com.alnedor.cebelcamobi.utils;

import java.util.Date;

public class ClientCertInfo {
    public boolean testMode = false;
    public boolean passwordOk = false;
    public String vatNum = "";
    public Date notBefore = null;
    public Date notAfter = null;
    public String errorStr = "";
}
