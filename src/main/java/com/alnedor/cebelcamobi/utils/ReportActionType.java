/*
 * Actions offered on the reports screen: printing sales, item, operator and group reports,
 * exports, help, and viewing day-final and document records.
 */
package com.alnedor.cebelcamobi.utils;

public enum ReportActionType {
    PRINT_SALES_REPORT,
    PRINT_ITEM_REPORT,
    PRINT_OPERATOR_REPORT,
    PRINT_GROUP_REPORT,
    EXPORT_TO_DROPBOX,
    REPORTS_HELP,
    EXPORT_TO_DROPBOX_YEAR,
    EXPORT_TO_DROPBOX_MORE,
    SHOW_DAY_FINAL,
    SHOW_INVTDOC,
    EXPORT_VOD_XML
}
