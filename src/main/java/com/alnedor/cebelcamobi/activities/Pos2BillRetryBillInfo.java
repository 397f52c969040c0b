/*
 * Exposes the bill info record of one fixed bill through the bill info data source.
 */
package com.alnedor.cebelcamobi.activities;

import android.content.Context;

import com.alnedor.cebelcamobi.datasources.DataSourceBillInfo;
import com.alnedor.cebelcamobi.records.RecordBillInfo;

/**
 * Bill info source bound to one bill of the retry controller.
 */
class Pos2BillRetryBillInfo extends DataSourceBillInfo {
    final Pos2BillRetryController controller;
    final long billId;

    Pos2BillRetryBillInfo(Pos2BillRetryController controller, Context context, long billId) {
        super(context);
        this.controller = controller;
        this.billId = billId;
    }

    /**
     * Looks the record up by the billId given at construction.
     */
    @Override
    public RecordBillInfo withOpenDbRecord() {
        return getRecord(billId);
    }
}
