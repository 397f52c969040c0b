/*
 * Renders one stored bill as fixed-width receipt text with FormatterPOSPrint, and with use_serial
 * set also passes the serial service to it, all inside the constructor. The bill's items, sums,
 * payments and tax totals come from the bill data sources. They are laid out in order as header,
 * buyer block, item table, totals, payments, a tax table or exemption note, fiscal codes with QR,
 * footer, paper feed or cut, and optional delivery slips grouped by item tag. Column widths follow
 * from the printer mode, and the finished text is read back through getOutput. The other generator
 * in this package calls the static printQRCode.
 */
package com.alnedor.cebelcamobi.generators;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceSetup;
import com.alnedor.cebelcamobi.datasources.DataSourceTemplate;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.records.RecordCompany;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.records.RecordTax;
import com.alnedor.cebelcamobi.records.RecordTemplate;
import com.alnedor.cebelcamobi.utils.MyUtils;

import java.util.ArrayList;

public class GeneratorSmallBill {

	/**
	 * Formatted receipt text, taken from the formatter once at the end of the constructor and
	 * returned by getOutput.
	 */
	String output;

	/**
	 * The caller's data sources may be open or closed. A closed one is replaced by a fresh local
	 * instance that is opened here and closed at the end. An open one is used as is and left open.
	 * isPreview and firm are only handed on to the formatter header.
	 */
	public GeneratorSmallBill(Context cx, ApplicationMy app_state, RecordBill active_bill, RecordBillInfo bill_info, RecordCompany crec, DataSourceBillB dataSourceBill, DataSourceBillP dataSourceBillP, boolean use_serial, int isPreview, RecordFirm firm) {
		boolean closeBisToo = false;
		if(!dataSourceBill.isOpen()){
			dataSourceBill = new DataSourceBillB(app_state);
			dataSourceBill.open();
			closeBisToo = true;
			Log.i("cebelcamobi", "GeneratorSmallBill: dataSourceBIsClosed");
		}
		else{
			Log.i("cebelcamobi", "GeneratorSmallBill: dataSourceBWasOpen");
		}
		boolean closePisToo = false;
		if(!dataSourceBillP.isOpen()){
			dataSourceBillP = new DataSourceBillP(app_state);
			dataSourceBillP.open();
			closePisToo = true;
			Log.i("cebelcamobi", "GeneratorSmallBill: dataSourcePIsClosed");
		}
		else{
			Log.i("cebelcamobi", "GeneratorSmallBill: dataSourcePWasOpen");
		}
		//Setup the bill was made with.
		DataSourceSetup dss = new DataSourceSetup(cx);
		dss.open();
		// Falls back to the application's last setup when the bill's setup id finds no record.
		RecordSetup setup = dss.getRecord(active_bill.getId_setup());
		if(setup==null){
			setup=app_state.getLastSetup();
		}
		// When a current setup exists, its printer mode replaces the one in the bill's setup, so
		// QR and cut commands follow the printer in use while footer settings stay those of the
		// bill's setup.
		RecordSetup setupLocal = app_state.getLastSetup();
		if(setupLocal!=null){
			setup.setPrinter_mode(setupLocal.getPrinter_mode());
		}
		
		dss.close();
		// Line width in characters is 46 only for serial output on printer modes 14, 15 or 16, and
		// 32 otherwise, including every non-serial preview.
		int w=32;
		if(use_serial==true){
			if(setup.getPrinter_mode()==14||setup.getPrinter_mode()==15||setup.getPrinter_mode()==16){
				w=46;
			}
			else{
				w=32;
			}
		}
		else{
			w=32;
		}
		FormatterPOSPrint boss = new FormatterPOSPrint(w,use_serial ? app_state.getSerialService() : null, setup.getPrinter_mode());
		boss.init();
		ArrayList<FormatterMyPOS> sPh = boss.header(bill_info, active_bill, true, isPreview, firm);
		boss.printLn(sPh);
		
		// suma[0] is printed as the amount to pay. suma[1] selects whether the item table has a
		// discount column and is printed again after the payments when positive.
		ArrayList<RecordBillB> items = dataSourceBill.getRecordsOf(active_bill.get_id());
		double[] suma = dataSourceBill.getBillSums(active_bill.get_id());
		//Recepient of items.
		if(crec != null){
			// Each non-empty buyer field gets its own centered line, and postal code and city
			// share one line when either is set.
			ArrayList<FormatterMyPOS> addressFieldsArray = new ArrayList<FormatterMyPOS>();
			
			addressFieldsArray.add(boss.new fCenter("Kupec:"));
			if((crec.getName()!=null)&&(!crec.getName().isEmpty())){
				String ss = crec.getName();
				addressFieldsArray.add(boss.new fCenter(ss));
			}
			if((crec.getStreet()!=null)&&(!crec.getStreet().isEmpty())){
				String ss = crec.getStreet();
				addressFieldsArray.add(boss.new fCenter(ss));
			}
			if(((crec.getPostal()!=null)&&(!crec.getPostal().isEmpty()))||((crec.getCity()!=null)&&(!crec.getCity().isEmpty()))){
				String ss = crec.getPostal()+" "+crec.getCity();
				addressFieldsArray.add(boss.new fCenter(ss));
			}
			if((crec.getTax_id()!=null)&&(!crec.getTax_id().isEmpty())){
				// The label before the tax id is left out when the buyer's tax_reg is positive.
				String ss = ( crec.getTax_reg() > 0 ? "" : "Davčna št: " ) + crec.getTax_id();
				addressFieldsArray.add(boss.new fCenter(ss));
			}
			boss.print(addressFieldsArray);
		}
		
		FormatterMyPOS[] hr = {
				boss.new fHr("=")
		};
		boss.printLn(boss.custom(hr));
		
		// For a tax-registered firm the title row reserves the last 8 columns to match the
		// per-item tax rate printed below, so at width 32 the name gets 24.
		if(bill_info != null && bill_info.isFirm_tax_reg()){
			FormatterMyPOS[] hrTitle = { boss.new fField("Blago/stor.", 0, w-8), boss.new fField("", 1, 8) };
			boss.printLn(boss.custom(hrTitle));
		}
		else{
			FormatterMyPOS[] hrTitle = {
					boss.new fField("Blago/stor.", 0, w)
			};
			boss.printLn(boss.custom(hrTitle));
		}
		
		// Numeric column width is 8 at line width 32 and 11 at width 46.
		int wValSpaces = 8;
		if(w==32){
			wValSpaces = 8;
		}
		else{
			wValSpaces = 11;
		}
		// With suma[1] effectively zero the header has no discount column, and at width 32 the
		// columns add up to 2+8+2+8+3+9 = 32 characters.
		if(suma[1]<0.000001){
			FormatterMyPOS[] hrTitle2 = {
					boss.new fField("  ", 0, 2),
					boss.new fField("", 0, wValSpaces),
					boss.new fField("  ", 0, 2),
					boss.new fField("Cena", 1, wValSpaces),
					boss.new fField("   ", 0, 3),
					boss.new fField("Vrednost", 1, wValSpaces + 1)
			};
			boss.printLn(boss.custom(hrTitle2));
		}
		else{
			// The discount layout narrows the value columns to fit the extra column: at width 32
			// it is 1+4+2+7+7+3+8 = 32, at width 46 it is 1+7+2+10+10+3+11 = 44.
			int wValSpaces2 = 10;
			if(w==32){
				wValSpaces2 = 7;
			}
			else{
				wValSpaces2 = 10;
			}

			FormatterMyPOS[] hrTitle2 = {
					boss.new fField(" ", 0, 1),
					boss.new fField("", 0, wValSpaces2-3),
					boss.new fField("   ", 0, 2),
					boss.new fField("Cena", 1, wValSpaces2),
					boss.new fField("Pop.", 1, wValSpaces2),
					boss.new fField("   ", 0, 3),
					boss.new fField("Vredn.", 1, wValSpaces2 + 1)
			};
			boss.printLn(boss.custom(hrTitle2));
		}
		
		FormatterMyPOS[] hr2 = {
				boss.new fHr("-")
		};
		boss.printLn(boss.custom(hr2));
		
		//Items.
		for(RecordBillB rb : items){
			// Each item prints a name line, then a quantity, price and value line whose layout
			// follows the header chosen above by the same suma[1] test.
			if(bill_info != null && bill_info.isFirm_tax_reg()){
				FormatterMyPOS[] lineName = {
						boss.new fField(rb.getName(), 0, w-8, 0, true),
						boss.new fField(" (" + MyUtils.formatNum(2, rb.getTax()) + "%)", 1, 8)
				};
				boss.printLn(boss.custom(lineName));
			}
			else{
				FormatterMyPOS[] lineName = {
						boss.new fField(rb.getName(), 0, w, 0, true)
				};
				boss.printLn(boss.custom(lineName));
			}
			
			if(suma[1]<0.000001){
				int wVSpaces = 0;
				if(w==32){
					wVSpaces = 8;
				}
				else{
					wVSpaces = 11;
				}

				// The value is gross price times quantity less the percentage discount, even in
				// this layout that does not show the discount. For example, price 10, quantity 3
				// and discount 10 give 10*3*0.9 = 27.
				FormatterMyPOS[] line2 = {
						boss.new fField("  ", 0, 2),
						boss.new fField(1, rb.getQty(), 0, wVSpaces),
						boss.new fField("", 0, 2),
						boss.new fField(1, rb.getBrutoPrice(), 1, wVSpaces),
						boss.new fField(" = ", 0, 3),
						boss.new fField(1, rb.getBrutoPrice()*rb.getQty()*(1.0-(rb.getDiscount()/100.0)), 1, wVSpaces + 1)
				};
				boss.printLn(boss.custom(line2));
			}
			else{
				int wVSpaces2 = 10;
				if(w==32){
					wVSpaces2 = 7;
				}
				else{
					wVSpaces2 = 10;
				}
			
				FormatterMyPOS[] line2 = {
						boss.new fField(" ", 0, 1),
						boss.new fField(2, rb.getQty(), 0, wVSpaces2-3),
						boss.new fField("", 0, 2),
						boss.new fField(1, rb.getBrutoPrice(), 1, wVSpaces2),
						boss.new fField(" -" + MyUtils.formatNum(2, rb.getDiscount()) + "%", 1, wVSpaces2),
						boss.new fField(" = ", 0, 3),
						boss.new fField(1, (1.0-(rb.getDiscount()/100.0))*(rb.getBrutoPrice()*rb.getQty()), 1, wVSpaces2 + 1)
				};
				boss.printLn(boss.custom(line2));
			}
			
		}
		// The label takes w-12 columns and the amount the last 12, the same split used for
		// payments, change and the suma[1] line below.
		boss.printHr("-");
		if(use_serial) boss.print(new byte[] {});
		
		//Sums.
		FormatterMyPOS[] nas2 = {
				boss.new fField("Za plačilo " + (app_state.state.isNofiscal_mode_hrfarm() ? "" : ""), 0, w-12),
				boss.new fField(1, suma[0], 1, 12)
		};
		boss.printLn(boss.custom(nas2));
		if(use_serial) boss.print(new byte[] {});
		
		// With isNofiscal_mode_hrfarm set, a second total multiplies suma[0] by the fixed rate
		// shown in its label, so 10.00 becomes 75.345.
		if(app_state.state.isNofiscal_mode_hrfarm()){
			FormatterMyPOS[] nas3 = {
					boss.new fField("HRK (tečaj 7,53450) " + (app_state.state.isNofiscal_mode_hrfarm() ? "" : ""), 0, w-12),
					boss.new fField(1, suma[0] * 7.5345, 1, 12)
			};
			boss.printLn(boss.custom(nas3));
		}
		boss.printHr("=");
		ArrayList<RecordBillP> vecP = dataSourceBillP.getRecordsOf(active_bill.get_id());
		//Payments.
		for(RecordBillP bp : vecP){
			// Payments within 0.01 of zero are skipped, while negative amounts beyond that still
			// print.
			if(bp.getAmount() > 0.01 || bp.getAmount() < -0.01){
				FormatterMyPOS[] nas4 = {
						boss.new fField(bp.getName(), 0, w-12),
						boss.new fField(1, bp.getAmount(), 1, 12)
				};
				boss.printLn(boss.custom(nas4));
			}
		}
		
		//Vračilo.
		double vracilo = dataSourceBillP.getPaidSum(active_bill.get_id()) - suma[0];
		// Change is what was paid beyond suma[0]: paid 20.00 on 17.50 leaves 2.50. Nothing prints
		// when the payments do not exceed the total.
		if(vracilo > 0.00001){
			FormatterMyPOS[] nas5 = {
					boss.new fField("" + (app_state.state.isNofiscal_mode_hrfarm() ? "" : ""), 0, w-12),
					boss.new fField(1, vracilo, 1, 12)
			};
			boss.printLn(boss.custom(nas5));
		}
		
		//Odprto.
		if(suma[1] > 0.00001){
			FormatterMyPOS[] nas5 = {
					boss.new fField("", 0, w-12),
					boss.new fField(1, suma[1], 1, 12)
			};
			boss.printLn(boss.custom(nas5));
		}
		
		if(bill_info != null && bill_info.isFirm_tax_reg()){
			boss.printLn("");
			
			// The tax table takes 5+9+9+9 = 32 columns at width 32, and 7+11+11+11 = 40 at width
			// 46.
			int wTax = 0;
			if(w==32){
				wTax = 9;
			}
			else{
				wTax = 11;
			}
			
			FormatterMyPOS[] taxTitle = {
					boss.new fField("", 0, wTax - 4),
					boss.new fField("Osnova", 1, wTax),
					boss.new fField("", 1, wTax),
					boss.new fField("Bruto", 1, wTax)
			};
			boss.printLn(boss.custom(taxTitle));
			
			ArrayList<RecordTax> taxRecordsList = dataSourceBill.getTaxSums(active_bill.get_id());
			
			for(RecordTax taxRecord : taxRecordsList){
				// Each tax level from getTaxSums gets one row, where gross is net plus the amount
				// calcTaxAmount returns for that level.
				double taxLevelAmount = taxRecord.calcTaxAmount();
						
				FormatterMyPOS[] taxLine = {
						boss.new fField(MyUtils.formatNum(2, taxRecord.getLevel()) + "%", 0, wTax - 4),
						boss.new fField(1, taxRecord.getNeto(), 1, wTax),
						boss.new fField(1, taxLevelAmount, 1, wTax),
						boss.new fField(1, taxRecord.getNeto() + taxLevelAmount, 1, wTax)
				};
				boss.printLn(boss.custom(taxLine));
			}
			
		}
		else if(bill_info != null){
			// Without firm tax registration a note is printed: the stored template's content when
			// getRecordByName finds one, otherwise a fixed two-line statement. Nothing prints here
			// when bill_info is null.
			DataSourceTemplate dst = new DataSourceTemplate(cx);
			dst.open();
			RecordTemplate rec_template = dst.getRecordByName("");
			if(rec_template != null){
				String pNas8 = rec_template.getContent();
				FormatterMyPOS[] nas8 = {
						boss.new fCenter(pNas8)
				};
				boss.printLn("");
				boss.printLn(boss.custom(nas8));
			}
			else{
				FormatterMyPOS[] nas8 = {
						boss.new fField("DDV ni obračunan v skladu s", 2, w),
				};
				FormatterMyPOS[] nas8_1 = {
						boss.new fField("1.odstavkom 94.člena ZDDV.", 2, w),
				};
				boss.printLn("");
				boss.printLn(boss.custom(nas8));
				boss.printLn(boss.custom(nas8_1));
			}
			dst.close();
		}
		
		//Bar code and firm info.
		if(bill_info != null && active_bill.getNofiscal_mode() != 1){
			
			// This block is skipped for bills whose nofiscal mode is 1. A null getEor_code prints
			// as "/", and the QR code uses the bar code with the effective printer mode.
			boss.printLn("");
			boss.printLn("");
			boss.printLn(bill_info.getEor_code()!=null ? bill_info.getEor_code() : "/");
			boss.printLn("");
			boss.printLn(bill_info.getZoi_code());
			
			printQRCode(use_serial, boss, setup.getPrinter_mode(), bill_info.getBar_code());
		}
		
		boss.printLn("");
		
		boss.printLn(boss.footer(setup, active_bill, bill_info));
		
		//Cut the paper if on.
		if(setup.getPrinter_mode()==8||setup.getPrinter_mode()==14||setup.getPrinter_mode()==15||setup.getPrinter_mode()==16){
			boss.printLn("");
			boss.printLn("");
			boss.printLn("");
			boss.printCut();
		}
		if(setup.getPrinter_mode()==9){
			boss.printLn("");
			boss.printLn("");
		}
		if(setup.getPrinter_mode()==12){
			boss.printLn("");
		}
		// Bill lines are joined to their items and ordered by tag, so rows with the same tag
		// arrive together and form one slip each.
		if((setup.getPrint_delivery_receipts_by_groups() > 0)){
			Cursor ditemCursor = dataSourceBill.database.rawQuery(
					"SELECT bb.*, i.tag FROM bill_b bb " +
					"JOIN item i ON bb.id_item = i._id " +
					"WHERE bb.id_bill = ? " +
					"ORDER BY i.tag",
					new String[]{String.valueOf(active_bill.get_id())});
			// On an empty result the cursor counts as after last, so the loop does not run and no
			// slip or cut is printed.
			ditemCursor.moveToFirst();
			String prevTag = null;
			boolean firstItem = true;
			
			while (!ditemCursor.isAfterLast()) {
				int tagColIndex = ditemCursor.getColumnIndex("tag");
				// Falls back to column 0 if no tag column is found. Null or empty tags are grouped
				// under "Brez skupine".
				String currentTag = ditemCursor.getString(tagColIndex >= 0 ? tagColIndex : 0);
				
				if (currentTag == null || currentTag.isEmpty()) {
					currentTag = "Brez skupine";
				}
				// A changed tag starts a slip: the previous slip, if any, is fed and cut first,
				// then a header with the bill number and the bill's tags is printed.
				if (prevTag == null || !prevTag.equals(currentTag)) {

					// Zaključi prejšnjo skupino
					if (!firstItem) {
						boss.printLn("");
						boss.printLn("");
						boss.printLn("");
						boss.printCut();
					}
					
					// Glava nove grupe
					boss.printLn("");
					boss.printLn("");
					boss.printLn(boss.custom(hr2));
					
					FormatterMyPOS[] groupHeader = {
							boss.new fCenter("DOBAVNICA - " + currentTag),
							boss.new fCenter("Račun št.: " + (bill_info!=null ? bill_info.getLocation_id() + "-" + bill_info.getRegister_id() + "-" + active_bill.getDoc_num() : "")),
							boss.new fCenter("Miza: " + (active_bill!=null ? active_bill.getTags() : "")),
							boss.new fHr("-")
					};
					boss.printLn(boss.custom(groupHeader));
					
					prevTag = currentTag;
					firstItem = false;
				}
				
				if (use_serial) boss.print(new byte[] {});
				
				// Slip lines show only the item name in w-12 columns and the quantity in the last
				// 12, with no prices.
				RecordBillB groupItem = dataSourceBill.cursorToRecord(ditemCursor);
				FormatterMyPOS[] itemLine = {
						boss.new fField(groupItem.getName(), 0, w - 12),
						boss.new fField(1, groupItem.getQty(), 1, 12)
				};
				boss.printLn(boss.custom(itemLine));
				
				if (use_serial) boss.print(new byte[] {});
				
				// The cursor moves on here and the next row's tag is read with the same empty-tag
				// mapping, so the footer with the creation date prints after the last row of each
				// group. For example, tags A, A, B give a footer after the second row and another
				// after the third. The date is replaced by "/" while doc_num is 0.
				ditemCursor.moveToNext();
				int tagCol2 = ditemCursor.getColumnIndex("tag");
				String nextTag = ditemCursor.isAfterLast() ? null : ditemCursor.getString(tagCol2 >= 0 ? tagCol2 : 0);
				if (ditemCursor.isAfterLast() || !currentTag.equals(nextTag == null || nextTag.isEmpty() ? "Brez skupine" : nextTag)) {
					boss.printLn("");
					FormatterMyPOS[] groupFooter = {
							boss.new fHr("-"),
							boss.new fCenter(ApplicationMy.formatSQLiteDateTimeToLocal((active_bill.getDoc_num()!=0L) ? active_bill.getDate_created() : "/", 3))
					};
					boss.printLn(boss.custom(groupFooter));
				}
			}
			
			// Zaključi zadnjo skupino
			if (!firstItem) {
				boss.printLn("");
				boss.printLn("");
				boss.printLn("");
				boss.printCut();
			}
			
			ditemCursor.close();
		}
		
		// Only data sources opened by this constructor are closed, and caller-owned ones stay
		// open.
		if(closeBisToo) dataSourceBill.close();
		if(closePisToo) dataSourceBillP.close();
		output = boss.getResult();
	}

	/**
	 * With serial output, printerMode picks a printer-specific QR command, and modes outside 0 to
	 * 16 print only the blank line. Otherwise a text placeholder shows the first five characters,
	 * or none for values of five characters or fewer.
	 */
	static public void printQRCode(boolean use_serial, FormatterPOSPrint boss, int printerMode, String s) {
		if(use_serial){
			boss.printLn("");
			switch(printerMode){
				case 0 :
				case 1 :
					boss.printQRCodeOCOM(s);
					break;
				case 2 :
					boss.printQRCodeRongta1(s);
					break;
				case 3 :
					boss.printQRCodeStandard(s);
					break;
				case 4 :
					boss.printQRCodeStandard(s);
					break;
				case 5 :
					boss.printQRCodeHoin(s);
					break;
				case 6 :
					boss.printQRCodeStandard(s);
					break;
				case 7 :
					boss.printQRCodeStandard(s);
					break;
				case 8 :
					boss.printQRCodeOCOM(s);
					break;
				case 9 :
					boss.printQRCodeOCOM(s);
					break;
				case 10 :
					boss.printQRCodeStandard(s, (byte)4);
					break;
				case 11 :
					boss.printQRCodeStarSM200(s);
					break;
				case 12 :
					boss.printQRCodeStandardV2(s, (byte)5);
					break;
				case 13 :
					boss.printQRCodeStarSM200(s);
					break;
				case 14 :
					boss.printQRCodeOCOM(s);
					break;
				case 15 :
					boss.printQRCodeOCOM(s);
					break;
				case 16 :
					boss.printQRCodeStandard(s);
					break;
			}
		}
		else{
			if(s!=null&&s!=""){
				String sB = s.length() > 5 ? s.substring(0, 5) : "";
				boss.printLn("");
				boss.printLn("[QR " + sB + "...natisne na tiskalniku]");
			}
		}
	}

	/**
	 * Returns the text built by the constructor.
	 */
	public String getOutput() {
		return output;
	}
	
	
}
