/*
 * Names the eight actions that can be taken on a bill; values carry no data.
 */
package com.alnedor.cebelcamobi.utils;

public enum BillActionType {
    FINALIZE_AND_FISCALIZE,
    FISCALIZE_FINALIZED,
    CONTINUE_BILL,
    TO_CREDIT_NOTE,
    TO_BILL_TEMPLATE,
    FINALIZE_NOFISCAL_MODE,
    GENERATE_BILL_INFO,
    HELP_UNISSUED_BILL;
}
