/*
 * Common type for commands, exposing only which CommandTaskFursCall action each carries.
 */
package com.alnedor.cebelcamobi.utils;

public interface Command{
    public CommandTaskFursCall.action getActionType();
}
