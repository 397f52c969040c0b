/*
 * Finalizes point-of-sale bills and reports them to FURS. Step 1 checks that the bill is open and
 * the location is registered, then assigns the next document number. It computes the ZOI and
 * barcode, stores the bill, its bill info and inventory logs, and wraps everything in a
 * CommandTaskFursCall that either goes to TaskFursCall or straight back to the calling activity.
 * The last-step methods finish a command: they rewrite the bill info, close the bill's tag,
 * optionally post the bill to an automation URL, render text and a QR image, and show, print or
 * share the result. Throughout, the current firm, location, test mode and selected bill are read
 * from and written to myApp.state.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillInfo;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceCompany;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceInvLogB;
import com.alnedor.cebelcamobi.datasources.DataSourceInvLogH;
import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.generators.GeneratorSmallBill;
import com.alnedor.cebelcamobi.pdf.PosPdf;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordCompany;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.records.RecordTag;
import com.alnedor.cebelcamobi.records.RecordTax;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.TaskFursCall;
import com.alnedor.cebelcamobi.utils.ZOI;

import java.util.Date;

import org.json.JSONObject;

public class Fiscalizator {
    /**
     * Application object supplying the context, the shared state, the last setup and the
     * automation settings used by every method here.
     */
    ApplicationMy myApp = null;

    public Fiscalizator (ApplicationMy ap){
        myApp = ap;
    }
    /**
     * Calculates ZOI and bar code for a stored bill and stores the bill info.
     * @param idOfBill
     */
    public void generateAndStoreBillInfo(final long idOfBill){
        DataSourceBill dataSourceBill = new DataSourceBill(myApp);
        dataSourceBill.open();

        RecordBill storedBill = dataSourceBill.getRecordWTags(idOfBill);
        RecordFirm firm = getRecordFirm(myApp.state.getId_firm());
        RecordCompany company = null;
        if (storedBill.getId_company() > 0){
            company = getRecordCompany(storedBill);
            // The bill's company id is replaced by the id of the record getVariant returns, so the
            // ZOI and bill info use that record.
            storedBill.setId_company(company.get_id());
        }
        Log.i("CEBMOBI", "Fiscalize #3: creating bill info");

        // The buyer tax id is the company's, or an empty string when the bill has no company.
        final RecordBillInfo billInfo = new RecordBillInfo(myApp.state, firm, storedBill.getValue(), company!=null?company.getTax_id():"");
        DataSourceBillB dataSourceBillB = new DataSourceBillB(myApp);
        dataSourceBillB.open();
        // get and store payment and bill amount: the ZOI is computed over the bill amount
        double bill_payment_amount[] = dataSourceBillB.getBillSums(storedBill.get_id());
        // Only element 0 of the returned sums is read, and it is stored as both bill and payment
        // amount; both are set before calculateZOI, which receives billInfo.
        billInfo.setBill_amount(bill_payment_amount[0]);
        billInfo.setPayment_amount(bill_payment_amount[0]);
        dataSourceBillB.close();
        Log.i("CEBMOBI", "Fiscalize #4: calculating ZOI");
        // A result starting with "ERR;" is treated as failure; step 1 shows the text after that
        // four-character prefix as the error.
        String zoiCode = ZOI.calculateZOI(myApp.getApplicationContext(), storedBill, billInfo, myApp, myApp.state.isTest_mode());
        if (!zoiCode.startsWith("ERR;")) {
            Log.i("CEBMOBI", "Fiscalize #5: calculating ZOI 2");

            String zoiCodeDecimal = ZOI.toDecimalForm(zoiCode);
            // The barcode is built from the decimal form of the ZOI, the state's tax id and the
            // current time, not the bill's stored creation date.
            String barCodeText = ZOI.getBarcodeString(zoiCodeDecimal, myApp.state.getTax_id(), new Date());

            // store generated codes to records
            billInfo.set_id(storedBill.get_id());
            // Bill info shares the bill's id, which gives one info row per bill and is what the
            // delete-then-add below keys on.
            billInfo.setZoi_code(zoiCode);
            billInfo.setBar_code(barCodeText);

            // The bill data source is closed on both branches; here it is closed before the bill
            // info write.
            dataSourceBill.close();

            // Deleting first and then adding replaces any existing row, so running this twice
            // still leaves a single info row for the bill.
            new DataSourceBillInfo(myApp) {
                @Override
                public void withOpenDb() {
                    deleteRecordById(billInfo.get_id());
                    addRecord(billInfo, true);
                }
            }.go();

        } else {
            // On ZOI failure nothing is stored and no message is shown.
            dataSourceBill.close();
        }
    }

    /* -------------------------------------- FISCALIZE ------------------------------------- */
    public void finalizeAndMaybeFiscalizeBillStep1(final long idOfBill, final ActivityWithAsyncTask callingActivity, final DataSourceBillB datBillB, final DataSourceBillP datBillP, final boolean forceWait, final boolean doAsync, final CommandTaskFursCall.action actionType, final Button btnFinalize) {
        // Same as the full overload with shareAsPdf false.
        finalizeAndMaybeFiscalizeBillStep1(idOfBill, callingActivity, datBillB, datBillP, forceWait, doAsync, actionType, btnFinalize, false);
    }

    /**
     * Nothing is stored when a check fails or the ZOI fails. Otherwise the bill is stored as
     * finalized before any FURS call, and the button is disabled. With doAsync a TaskFursCall runs
     * the command; without it, the command goes straight to the activity with false. The bill data
     * source is closed at the end on every path.
     */
    public void finalizeAndMaybeFiscalizeBillStep1(final long idOfBill, final ActivityWithAsyncTask callingActivity, final DataSourceBillB datBillB, final DataSourceBillP datBillP, final boolean forceWait, final boolean doAsync, final CommandTaskFursCall.action actionType, final Button btnFinalize, final boolean shareAsPdf) {
        Log.i("CEBMOBI", "Fiscalize #1: reading data");
        DataSourceBill dataSourceBill = new DataSourceBill(myApp);
        dataSourceBill.open();

        RecordBill storedBill = dataSourceBill.getRecordWTags(idOfBill);
        RecordSetup setup = myApp.getLastSetup();

        // Zero means a check failed and its toast was already shown; any other value is the
        // document number to assign.
        long nextDocNum = checkBeforeFinalizeAndGetDocnum(storedBill, dataSourceBill, setup);

        if(nextDocNum != 0) {
            Log.i("CEBMOBI", "Fiscalize #2: reading more data ");
            // REPORT BILL TO FURS -------------------------------------------- //
            String dateCreatedISO = MyUtils.getCurrentTimeISO();

            RecordFirm firm = getRecordFirm(myApp.state.getId_firm());

            RecordCompany company = null;
            if (storedBill.getId_company() > 0) {
                company = getRecordCompany(storedBill);
                storedBill.setId_company(company.get_id());
            }

            Log.i("CEBMOBI", "Fiscalize #3: creating bill info");
            RecordBillInfo billInfo = new RecordBillInfo(myApp.state, firm, storedBill.getValue(), company != null ? company.getTax_id() : "");

            // The bill is stamped in memory only; the record reaches the database in
            // storeBillAsFinalized. These fields are set before calculateZOI, which receives the
            // whole bill record.
            storedBill.setTest_mode(myApp.state.isTest_mode() ? 1 : 0);
            storedBill.setNofiscal_mode(0); // we are sure we fiscalize
            storedBill.setDoc_num(nextDocNum);
            storedBill.setDate_created(dateCreatedISO);
            storedBill.setId_setup(setup.get_id());
            // get and store payment and bill amount: the ZOI is computed over the bill amount
            double bill_payment_amount[] = datBillB.getBillSums(storedBill.get_id());
            // Sums come from the caller's line data source, which is expected to be open already;
            // it is not opened or closed here.
            billInfo.setBill_amount(bill_payment_amount[0]);
            billInfo.setPayment_amount(bill_payment_amount[0]);

            Log.i("CEBMOBI", "Fiscalize #4: calculating ZOI");
            String zoiCode = ZOI.calculateZOI(myApp.getApplicationContext(), storedBill, billInfo, myApp, myApp.state.isTest_mode());

            if (!zoiCode.startsWith("ERR;")) {
                //the zoicode is not an error message - calculate barcode and fiscalize bill

                Log.i("CEBMOBI", "Fiscalize #5: calculating ZOI 2");
                String zoiCodeDecimal = ZOI.toDecimalForm(zoiCode);
                String barCodeText = ZOI.getBarcodeString(zoiCodeDecimal, myApp.state.getTax_id(), new Date());

                // store generated codes to records

                billInfo.set_id(storedBill.get_id());
                billInfo.setZoi_code(zoiCode);
                billInfo.setBar_code(barCodeText);
                // The action type comes from the caller; storeBillAsFinalized only writes for
                // REPORT_BILL and NOFISCAL_BILL, so other actions store nothing here.
                CommandTaskFursCall command = new CommandTaskFursCall(actionType, storedBill, billInfo, company, datBillB, datBillP, forceWait, firm);
                command.setSendPdf(shareAsPdf);

                Log.i("CEBMOBI", "Fiscalize #6: storing bill");
                // Storing happens before the task starts, so the stored bill does not depend on
                // the task's outcome.
                storeBillAsFinalized(command);
                if (btnFinalize != null) btnFinalize.setEnabled(false);

                if (doAsync) {
                    Log.i("CEBMOBI", "Fiscalize #7: Starting task");
                    TaskFursCall task1 = new TaskFursCall(myApp);
                    task1.execute_command(command, callingActivity);
                } else {
                    callingActivity.afterTaskFinished(command, false);
                }
            }else {
                // ERROR WHILE TRYING TO CALCULATE ZOI, RETURN ERROR
                Toast.makeText(myApp.getApplicationContext(), "Napaka ZOI "+zoiCode.substring(4), Toast.LENGTH_LONG).show();
            }
        }
        // Reached on every path, including failed checks and ZOI errors.
        dataSourceBill.close();
    }
    /**
     * Reports an already finalized bill to FURS.
     * @param idOfBill
     * @param callingActivity
     * @param datBillB
     * @param datBillP
     * @param forceWait
     */
    public void fiscalizeFinalizedBill(final long idOfBill, final ActivityWithAsyncTask callingActivity, final DataSourceBillB datBillB, final DataSourceBillP datBillP, final boolean forceWait){
        // Discards the boolean result of the start method.
        startFiscalizeFinalizedBill(idOfBill, callingActivity, datBillB, datBillP, forceWait);
    }
    /**
     * Resends a bill that is already numbered: it requires doc_num to be non-zero, the reverse of
     * the finalize check. It reads the stored bill info instead of computing a new ZOI and sends a
     * REPORT_BILL_AFTER command. It returns false for a missing or unnumbered bill, otherwise
     * whatever tryExecuteCommand returns; the finally block closes the data source in both cases.
     */
    public boolean startFiscalizeFinalizedBill(final long idOfBill, final ActivityWithAsyncTask callingActivity, final DataSourceBillB datBillB, final DataSourceBillP datBillP, final boolean forceWait){
        DataSourceBill dataSourceBill = new DataSourceBill(myApp);
        dataSourceBill.open();

        try {
            RecordBill storedBill = dataSourceBill.getRecordWTags(idOfBill);
            if (storedBill == null || storedBill.getDoc_num() == 0) {
                Toast.makeText(myApp.getApplicationContext(), "Trenutni račun je prazen.", Toast.LENGTH_SHORT).show();
                return false;
            }

            RecordFirm firm = getRecordFirm(myApp.state.getId_firm());
            RecordCompany company = null;
            if (storedBill.getId_company() > 0) {
                company = getRecordCompany(storedBill);
                storedBill.setId_company(company.get_id());
            }
            // Looked up by the bill's id, the same id the bill info was stored under.
            RecordBillInfo billInfo = getRecordBillInfo(storedBill);
            CommandTaskFursCall command = new CommandTaskFursCall(CommandTaskFursCall.action.REPORT_BILL_AFTER, storedBill, billInfo, company, datBillB, datBillP, forceWait, firm);

            // RUN TASK TO SEND TO FURS
            TaskFursCall task1 = new TaskFursCall(myApp);
            return task1.tryExecuteCommand(command, callingActivity);
        } finally {
            dataSourceBill.close();
        }
    }
    /**
     * Only REPORT_BILL and NOFISCAL_BILL write anything: the updated bill row, inventory log
     * entries and a replaced bill info row. REPORT_LOCATION and REPORT_BILL_AFTER fall through
     * with no effect.
     */
    public void   storeBillAsFinalized(CommandTaskFursCall commandTaskFursCall){
        final RecordBillInfo billInfo = commandTaskFursCall.getBillInfo();

        if(commandTaskFursCall.getActionType() == CommandTaskFursCall.action.REPORT_BILL ||
           commandTaskFursCall.getActionType() == CommandTaskFursCall.action.NOFISCAL_BILL){
            final RecordBill bill = commandTaskFursCall.getBill();
            DataSourceBill dataSourceBill = new DataSourceBill(myApp);
            dataSourceBill.open();
            dataSourceBill.updateRecord(bill); // we are storing final bill to DB
            // Uses dataSourceBill while it is still open, so the close below must stay after this
            // call.
            storeToInvLogs(bill, dataSourceBill);

            new DataSourceBillInfo(myApp) {
                @Override
                public void withOpenDb() {
                    deleteRecordById(billInfo.get_id());
                    addRecord(billInfo, true);
                }
            }.go();
            dataSourceBill.close();
        }else if(commandTaskFursCall.getActionType() == CommandTaskFursCall.action.REPORT_LOCATION){

        }else if(commandTaskFursCall.getActionType() == CommandTaskFursCall.action.REPORT_BILL_AFTER){
            // ignore because it should be sent after storing already without real processing for now
        }
    }
    /**
     * Passes no continuation and automationMode false, so the current bill in state is always
     * cleared afterwards.
     */
    public void finalizeBillLastStep(CommandTaskFursCall commandTaskFursCall, final Context callingActivity, final boolean bill_reported_to_furs) {
        finalizeBillLastStepInternal(commandTaskFursCall, callingActivity, null, bill_reported_to_furs, false);
    }

    /**
     * Throws IllegalArgumentException without a continuation. A null, finishing or destroyed
     * activity is replaced by the application context; since that is not an Activity, the dialog
     * and the PDF share are skipped.
     */
    public void finalizeBillLastStepForPos2(CommandTaskFursCall commandTaskFursCall, final Activity callingActivity, final ActivityWithAsyncTask automationContinuation, final boolean bill_reported_to_furs){
        if (automationContinuation == null) {
            throw new IllegalArgumentException("Automation callback required");
        }
        Context networkContext = (callingActivity == null || callingActivity.isFinishing() || callingActivity.isDestroyed()) ?
                myApp : callingActivity;
        finalizeBillLastStepInternal(commandTaskFursCall, networkContext, automationContinuation, bill_reported_to_furs, true);
    }

    /**
     * Runs in this order: bill info update, tag close, optional external post, text and QR
     * rendering, dialog, toast, clearing the current bill, and last the PDF share, which may
     * return early when the activity is gone.
     */
    private void finalizeBillLastStepInternal(CommandTaskFursCall commandTaskFursCall, final Context callingActivity, final ActivityWithAsyncTask automationContinuation, final boolean bill_reported_to_furs, final boolean automationMode) {
        //update billInfo in DB
        RecordBillInfo billInfo = commandTaskFursCall.getBillInfo();
        // Writes the command's current bill info over the stored row.
        updateBillInfo(billInfo);
        final RecordBill bill = commandTaskFursCall.getBill();
        // switch tag to closed if so
        if (bill.getId_tag() > 0) {
            final long tagId = bill.getId_tag();
            // Each DataSourceTag subclass runs one query through its own go call.
            int tagType = new DataSourceTag(myApp) {
                @Override
                public int withOpenDbInt() {
                    return getTagTypeOf(tagId);
                }
            }.goGetInt();
            // update
            if (tagType == 10) { // Status 99 = status bill closed
                // Only tags of type 10 are switched; a tag of any other type keeps its status.
                new DataSourceTag(myApp) {
                    @Override
                    public void withOpenDb() {
                        updateStatus(tagId, 99);
                    }
                }.go();
            }
        }

        // The post runs only when the automation setup flag is on and a non-empty bill post URL is
        // set.
        boolean useAutomationPostBill = myApp.getAutomationSetup();

        // POST ONLY THE BILL TO EXTERNAL API BECAUSE WE HAVE THE BILL AND FIRM AUTOMATION TOKEN
        if (useAutomationPostBill && myApp.automationBillPostUrl != null && !myApp.automationBillPostUrl.isEmpty()){
            String customerString = "";
            // get the tag here
            if (bill.getId_tag() > 0){
                RecordTag ralTag = new DataSourceTag(myApp) {
                    @Override
                    public RecordTag withOpenDbRecord() {
                        return getRecord(bill.getId_tag());
                    }
                }.goGetRecord();
                if(ralTag != null){
                    // The fragment begins with a comma so it can follow the last field of the JSON
                    // object; JSONObject.quote adds the surrounding quotes and escapes, e.g. Bar
                    // "X" becomes "Bar \"X\"".
                    customerString = ", \n\"tag_name\": " + JSONObject.quote(ralTag.getName()) + ", \n\"customer_ident\": " + JSONObject.quote(ralTag.getCustomer_ident());
                }
            }

            // The bill record carries no sums of its own: value and tax value come from its lines.
            bill.setValue(billInfo.getBill_amount());
            // Tax is added to whatever tax value the bill already holds; starting at 0 with tax
            // sums of 1.20 and 0.45, the total ends at 1.65.
            for (RecordTax tax : commandTaskFursCall.getDataSourceBillB().getTaxSums(bill.get_id())) bill.setTax_value(bill.getTax_value() + tax.calcTaxAmount());
            // Built by string concatenation: every value, numbers included, is sent as a JSON
            // string, and the device identifier comes from the install identifier.
            String billPostDataJson = "{ \"location_id\": \"" + bill.getId_location() + "\", \n\"bill_num\": \"" + bill.getDoc_num() + "\", \n\"date_of\": \"" + bill.getDate_created() + "\", \n\"device_ident\": \"" + ClockerToServer.getInstallIdentifier(myApp) + "\", \n\"operator_id\": \"" + bill.getId_operator() + "\", \n\"value\": \"" + bill.getValue() + "\", \n\"tax_value\": \"" + bill.getTax_value() + "\"" + customerString + "}";
            Log.i("cebiz XYYYY", "ABOUT TO MAKE TASK EXTERNAL API CALL");
            TaskExternApiCall apiTask = new TaskExternApiCall(myApp);

            // Without a continuation, callingActivity is cast to ActivityWithAsyncTask, so callers
            // that reach this branch without one must pass such an activity.
            apiTask.execute_postFinalizedBill(automationContinuation != null ? automationContinuation : (ActivityWithAsyncTask) callingActivity,
                    myApp.automationBillPostUrl, myApp.automationBillPostTok,
                    billPostDataJson);
        }

        // ROUGHLY AFTER BILL => PRINTING etc. ----------------------------------------------- //
        boolean printToRolledPaperOrDisplayOnScreen = (commandTaskFursCall.isSendPdf() ||
                commandTaskFursCall.isShowInDialog()) ? false : true;
        // Roll-paper text is produced only when neither a PDF share nor a dialog is requested; the
        // same text feeds both the dialog and the PDF.
        String vsebina2 = new GeneratorSmallBill(myApp, myApp, commandTaskFursCall.getBill(), commandTaskFursCall.getBillInfo(), commandTaskFursCall.getCompany(), commandTaskFursCall.getDataSourceBillB(), commandTaskFursCall.getDataSourceBillP(), printToRolledPaperOrDisplayOnScreen, 0, commandTaskFursCall.getFirm()).getOutput();

        Bitmap barcodeImage = null;
        // Without a barcode the bitmap stays null, and null is what the dialog and the PDF
        // receive.
        if(billInfo.getBar_code() != null && !billInfo.getBar_code().isEmpty()) {
            // The QR side is 220 pixels, doubled to 440 for PDF output.
            int sizeX = 150 + 70;
            if (commandTaskFursCall.isSendPdf()) sizeX = sizeX * 2;
            QRGEncoder qrgEncoder = new QRGEncoder(billInfo.getBar_code(), null, QRGContents.Type.TEXT, sizeX);
            qrgEncoder.setColorBlack(Color.BLACK);
            qrgEncoder.setColorWhite(Color.WHITE);
            barcodeImage = qrgEncoder.getBitmap(0);
        }
        // The dialog needs a live Activity and is not shown when a PDF is being shared.
        if(!commandTaskFursCall.isSendPdf() && commandTaskFursCall.isShowInDialog() && callingActivity instanceof Activity) {
            Activity activity = (Activity) callingActivity;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                MyUtils.showTextPrintInDialog2(activity, "Prikaz računa", vsebina2, R.layout.dialog_txt_img_txt, barcodeImage);
            }
        }
        // Toasts use the application context, so they still appear when the calling activity is
        // already gone.
        if(commandTaskFursCall.getActionType() == CommandTaskFursCall.action.REPORT_BILL){
            Toast.makeText(myApp, "Račun "+ bill.getDoc_num() +" zaključen" + (bill_reported_to_furs ? " in poslan na " + (myApp.state.isTest_mode()?"TESTNI FURS.":"FURS.") : " brez EOR."), Toast.LENGTH_LONG).show();
        }else if(commandTaskFursCall.getActionType() == CommandTaskFursCall.action.NOFISCAL_BILL){
            Toast.makeText(myApp, "Račun "+ bill.getDoc_num() +" je bil " + (myApp.state.isTest_mode()?"TESTNO":"") + " izdan brez potrjevanja.", Toast.LENGTH_LONG).show();
        }else if(commandTaskFursCall.getActionType() == CommandTaskFursCall.action.REPORT_BILL_AFTER){
            Toast.makeText(myApp, "Račun "+ bill.getDoc_num() +" naknadno poslan na " + (myApp.state.isTest_mode()?"TESTNI ":"") + "FURS.", Toast.LENGTH_LONG).show();
        }

        // Clearing the bill and the tag in state and saving them lets the next sale start without
        // a selected bill.
        if (shouldClearCurrentBill(automationMode, myApp.state.getId_bill(), bill.get_id())){
            myApp.state.setId_bill(0);
            myApp.state.setId_lTag(0);
            myApp.saveState();
        }
        // A share failure is caught, logged and shown as a toast instead of propagating to the
        // caller.
        if (commandTaskFursCall.isSendPdf() && callingActivity instanceof Activity) {
            Activity appCompatActivity = (Activity) callingActivity;
            if (appCompatActivity.isFinishing() || appCompatActivity.isDestroyed()) {
                return;
            }
            try {
                PosPdf.share(appCompatActivity, vsebina2, barcodeImage, bill, billInfo);
            } catch (Exception e) {
                android.util.Log.e("cebelcamobi", "Unable to share finalized bill PDF", e);
                Toast.makeText(appCompatActivity, R.string.pdf_share_failed, Toast.LENGTH_LONG).show();
            }
    }
    }

    public void finalizeBillNoFiscalMode(final long idOfBill, final ActivityWithAsyncTask callingActivity, final DataSourceBillB datBillB, final DataSourceBillP datBillP, final boolean forceWait){
        // Same as the full overload with shareAsPdf false.
        finalizeBillNoFiscalMode(idOfBill, callingActivity, datBillB, datBillP, forceWait, false);
    }

    /**
     * Uses the same checks, numbering and storing as step 1 but computes no ZOI or barcode and
     * starts no task; the NOFISCAL_BILL command goes straight to the activity with false.
     */
    public void finalizeBillNoFiscalMode(final long idOfBill, final ActivityWithAsyncTask callingActivity, final DataSourceBillB datBillB, final DataSourceBillP datBillP, final boolean forceWait, final boolean shareAsPdf) {
        // SAME AS FISCALIZATION, JUST DON'T COMMUNICATE WITH FURS
        DataSourceBill dataSourceBill = new DataSourceBill(myApp);
        dataSourceBill.open();

        RecordBill storedBill = dataSourceBill.getRecordWTags(idOfBill);
        RecordSetup setup = myApp.getLastSetup();

        long nextDocNum = checkBeforeFinalizeAndGetDocnum(storedBill, dataSourceBill, setup);

        if(nextDocNum != 0) {
            String dateCreatedISO = MyUtils.getCurrentTimeISO();

            RecordFirm firm = getRecordFirm(myApp.state.getId_firm());

            RecordCompany company = null;
            if (storedBill.getId_company() > 0) {
                company = getRecordCompany(storedBill);
                storedBill.setId_company(company.get_id());
            }
            RecordBillInfo billInfo = new RecordBillInfo(myApp.state, firm, storedBill.getValue(), company != null ? company.getTax_id() : "");

            storedBill.setTest_mode(myApp.state.isTest_mode() ? 1 : 0);
            // Stored as a no-fiscal bill, also when the register is in fiscal mode (a QR order
            // transferred to another device is closed this way).
            storedBill.setNofiscal_mode(1);
            storedBill.setDoc_num(nextDocNum);
            storedBill.setDate_created(dateCreatedISO);
            storedBill.setId_setup(setup.get_id());

            // no need for zoi calculation
            billInfo.set_id(storedBill.get_id());

            // get and store payment and bill amount
            double bill_payment_amount[] = datBillB.getBillSums(storedBill.get_id());
            billInfo.setBill_amount(bill_payment_amount[0]);
            billInfo.setPayment_amount(bill_payment_amount[0]);

            CommandTaskFursCall command = new CommandTaskFursCall(CommandTaskFursCall.action.NOFISCAL_BILL, storedBill, billInfo, company, datBillB, datBillP, forceWait, firm);
            command.setSendPdf(shareAsPdf);
            storeBillAsFinalized(command);

            // Called only after the bill has been stored; if a check fails, nothing is stored and
            // the activity is not called.
            callingActivity.afterTaskFinished(command, false);
        }
        dataSourceBill.close();

    }

    /**
     * Location registration always goes through the asynchronous task, with no local storing.
     */
    public void registerLocationToFurs(ActivityWithAsyncTask callingActivity, RecordLocation location, RecordFirm firm) {
        TaskFursCall task = new TaskFursCall(myApp);
        task.execute_command(new CommandTaskFursCall(CommandTaskFursCall.action.REPORT_LOCATION, location, firm), callingActivity);
    }

    /* ----------------------------------------- DATABASE ----------------------------------- */

    private void updateBillInfo(final RecordBillInfo billInfo) {
        // Each database helper overrides one hook of an anonymous data source subclass and runs it
        // through go or goGetRecord.
        new DataSourceBillInfo(myApp){
            @Override
            public void withOpenDb() {
                updateRecord(billInfo);
            }
        }.go();
    }

    private RecordBillInfo getRecordBillInfo(final RecordBill bill) {
        return new DataSourceBillInfo(myApp){
            @Override
            public RecordBillInfo withOpenDbRecord() {
                return getRecord(bill.get_id());
            }
        }.goGetRecord();
    }

    private RecordCompany getRecordCompany(final RecordBill storedBill) {
        return new DataSourceCompany(myApp){
            @Override
            public RecordCompany withOpenDbRecord() {
                // Returns the variant record for the bill's company id; callers copy its id back
                // into the bill.
                return getVariant(storedBill.getId_company());
            }
        }.goGetRecord();
    }


    private RecordFirm getRecordFirm(final long id_firm){
        return new DataSourceFirm(myApp){
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(id_firm);
            }
        }.goGetRecord();
    }


    /**
     * Checks run in this order: the bill exists, the state's location is registered for the
     * current test and no-fiscal modes, the bill has no document number, a next number could be
     * obtained, and the operator tax id. The first failing check shows one toast and makes the
     * method return 0. The setup must not be null, since its yearly-reset flag is read here.
     */
    private long checkBeforeFinalizeAndGetDocnum(RecordBill storedBill, DataSourceBill dataSourceBill, RecordSetup setup) {
        if(storedBill != null) {
            boolean locationIsReady = dataSourceBill.checkIfLocationExistsAndRegistered(myApp.state.getId_location()
                    , myApp.state.isTest_mode(), myApp.state.isANYNofiscal_mode());
            if (locationIsReady) {
                if(storedBill.getDoc_num() == 0) {
                    // A yearly_docnum_reset greater than 0 asks for numbering that restarts each
                    // year.
                    long nextDocNum = dataSourceBill.getNextDocNum(myApp.state.getId_location(), myApp.state.isTest_mode(), setup.getYearly_docnum_reset() > 0);
                    if (nextDocNum != 0) {
                        // An operator tax id containing the sample digit sequence is accepted only
                        // in test mode.
                        if (myApp.state.getOperator_tax_id().indexOf("23456") == -1 || myApp.state.isTest_mode()) {
                            return nextDocNum;
                        } else { // sample operator tax id is allowed only in test mode
                            Toast.makeText(myApp.getApplicationContext(), "Osebna davčna št. prodajalca je še vedno vzorčna! (12345678)", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(myApp.getApplicationContext(), "Napaka pri pridobivanju št. dokumenta.", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(myApp.getApplicationContext(), "Ta račun je že bil zaključen.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(myApp.getApplicationContext(), "Trenutno izbran poslovni prostor ni vnešen ali potrjen.", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(myApp.getApplicationContext(), "Trenutni račun je prazen.", Toast.LENGTH_LONG).show();
        }
        return 0;
    }

    /**
     * The header entry is written first because its returned id links the line entries that
     * follow; both use the caller's open bill data source.
     */
    private void storeToInvLogs(final RecordBill bill, final DataSourceBill dataSource) {
        //store into invLog
        final int regId = new DataSourceInvLogH(myApp) {
            @Override
            public int withOpenDbInt() {
                return storeBillToInvLog(dataSource, bill.get_id(), null);
            }
        }.goGetInt();
        //log items - bill items in invlog
        new DataSourceInvLogB(myApp) {
            @Override
            public void withOpenDb() {
                storeBillToInvLog(dataSource, bill.get_id(), regId, null);
            }
        }.go();
    }

    /**
     * Outside automation this always clears; in automation it clears only when the finalized bill
     * is the one currently active. For example, an automation run that finalizes bill 42 while
     * bill 57 is open leaves 57 selected.
     */
    static boolean shouldClearCurrentBill(boolean automationMode, long activeBillId, long finalizedBillId) {
        return !automationMode || activeBillId == finalizedBillId;
    }
}
