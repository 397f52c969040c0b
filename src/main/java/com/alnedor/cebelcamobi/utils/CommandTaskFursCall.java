/*
 * Mutable parameter and result object for one action. It holds the action, the bill or location
 * records it concerns, the data sources to use, fix and dry-run settings, and a text log. The
 * constructors fill the fields for either bill actions or location actions; everything else is set
 * through setters. The class does no work beyond storing values and appending to the log.
 */
package com.alnedor.cebelcamobi.utils;

import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordCompany;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordLocation;

public class CommandTaskFursCall implements Command {

    /**
     * Values for fixType; the default of 0 matches none of them.
     */
    public static final int FIX_TYPE_TECHNICAL = 1;
    public static final int FIX_TYPE_STORNO = 2;
    public static final int FIX_TYPE_RESEND = 3;

    private boolean sendPdf;

    public boolean isSendPdf() {
        return sendPdf;
    }

    public void setSendPdf(boolean sendPdf) {
        this.sendPdf = sendPdf;
    }

    /**
     * Every action a command can carry; getActionType returns one of these.
     */
    public enum action {ECHO, REPORT_LOCATION, REPORT_BILL, REPORT_BILL_AFTER, TEST_LOCATION, TEST_BILL, NOFISCAL_BILL, REPORT_BILL_FIX,
        MBILLS_MAKE_SALE, MBILLS_TEST, MBILLS_GET_QR, LOAD_PROPOSAL}

    private action actionType;
    private RecordLocation location;
    private RecordBill bill;
    private RecordCompany company;
    private DataSourceBillB dataSourceBill;
    private DataSourceBillP dataSourceBillP;
    private boolean showInDialog;
    private RecordFirm firm;
    private RecordBillInfo billInfo;

    /**
     * Starts empty and grows only through addToLog and addToLog2, unless it is replaced by setLog.
     */
    private String log = "";

    private int fixType = 0;
    private String fixTime;
    private int fixN;
    private boolean dryRun;

    /**
     * Only the action is set; records and data sources stay null, flags false, and fixType 0.
     */
    public CommandTaskFursCall(action actionType) {
        this.actionType = actionType;
    }

    /**
     * Bill constructor; location stays null.
     */
    public CommandTaskFursCall(action actionType, RecordBill bill, RecordBillInfo billInfo, RecordCompany company, DataSourceBillB dataSourceBill, DataSourceBillP dataSourceBillP, boolean showInDialog, RecordFirm firm) {
        this.actionType = actionType;
        this.bill = bill;
        this.billInfo = billInfo;
        this.company = company;
        this.firm = firm;
        this.dataSourceBill = dataSourceBill;
        this.dataSourceBillP = dataSourceBillP;
        this.showInDialog = showInDialog;
    }

    /**
     * Location constructor; bill, billInfo, company and both data sources stay null, and
     * showInDialog is false.
     */
    public CommandTaskFursCall(action actionType, RecordLocation loc, RecordFirm firm) {
        this.actionType = actionType;
        this.location = loc;
        this.firm = firm;
    }

    public int getFixType() {
        return fixType;
    }

    public void setFixType(int fixType) {
        this.fixType = fixType;
    }

    public String getFixTime() {
        return fixTime;
    }

    public void setFixTime(String fixTime) {
        this.fixTime = fixTime;
    }

    public int getFixN() {
        return fixN;
    }

    public void setFixN(int fixN) {
        this.fixN = fixN;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    @Override
    public action getActionType() {
        return actionType;
    }

    public void setActionType(action actionType) {
        this.actionType = actionType;
    }

    public RecordLocation getLocation() {
        return location;
    }

    public void setLocation(RecordLocation location) {
        this.location = location;
    }

    public RecordBill getBill() {
        return bill;
    }

    public void setBill(RecordBill bill) {
        this.bill = bill;
    }

    public RecordCompany getCompany() {
        return company;
    }

    public RecordBillInfo getBillInfo() {
        return billInfo;
    }

    public void setBillInfo(RecordBillInfo billInfo) {
        this.billInfo = billInfo;
    }

    public void setCompany(RecordCompany company) {
        this.company = company;
    }

    /**
     * getDataSourceBillB, getDataSourceBill and their setters all read or write the same
     * dataSourceBill field, so setting it through either name replaces the value seen through the
     * other.
     */
    public DataSourceBillB getDataSourceBillB() {
        return dataSourceBill;
    }

    public void setDataSourceBillB(DataSourceBillB dataSourceBillB) {
        this.dataSourceBill = dataSourceBillB;
    }

    public DataSourceBillP getDataSourceBillP() {
        return dataSourceBillP;
    }

    public void setDataSourceBillP(DataSourceBillP dataSourceBillP) {
        this.dataSourceBillP = dataSourceBillP;
    }

    public DataSourceBillB getDataSourceBill() {
        return dataSourceBill;
    }

    public void setDataSourceBill(DataSourceBillB dataSourceBill) {
        this.dataSourceBill = dataSourceBill;
    }

    public boolean isShowInDialog() {
        return showInDialog;
    }

    public void setShowInDialog(boolean showInDialog) {
        this.showInDialog = showInDialog;
    }

    public RecordFirm getFirm() {
        return firm;
    }

    public void setFirm(RecordFirm firm) {
        this.firm = firm;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * Each entry is wrapped in newlines, so consecutive entries are separated by a blank line; for
     * example, an empty log followed by addToLog("a") gives "\na\n".
     */
    public void addToLog(String a) {
        this.log += "\n" + a + "\n";
    }

    /**
     * Prefixes the entry with a "//" line holding the time from MyUtils.getCurrentTimeISO. Unlike
     * addToLog, it adds no leading newline, so it follows directly after the previous entry's
     * trailing newline.
     */
    public void addToLog2(String a) {
        this.log += "//" + MyUtils.getCurrentTimeISO() + "\n" + a + "\n";
    }
}
