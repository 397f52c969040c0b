/*
 * Builds a 32-column payment receipt with the recipient firm, the current time, the register, the
 * transaction and recipient ids and the amount, followed by a receipt link built from
 * transaction_id and mid. The link is printed as text and then as a QR code through
 * GeneratorSmallBill.printQRCode using the printer mode of the application's last setup. All work
 * happens in the constructor, which leaves the formatted text in output and the URL in link for
 * the two getters.
 */
package com.alnedor.cebelcamobi.generators;

import android.content.Context;
import android.text.format.Time;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.records.RecordSetup;

public class GeneratorSumupReceipt {

	/**
	 * Each label and value row fills all 32 columns, as in 11+21, 14+18, 15+17 and 13+19.
	 */
	public GeneratorSumupReceipt(Context cx, ApplicationMy app_state, String mid, String transaction_id, Double total_amount, boolean use_serial) {
		RecordSetup setup = app_state.getLastSetup();
		FormatterPOSPrint boss = new FormatterPOSPrint(32, use_serial ? app_state.getSerialService() : null, setup.getPrinter_mode());
		int w=32;

		boss.init();
		
		FormatterMyPOS[] caption = { boss.new fField("", 0, w) };
		boss.printLn(boss.custom(caption));

		FormatterMyPOS[] centerLineReceipt = {
				boss.new fField("Prejemnik:", 0, 11),
				boss.new fField(app_state.state.getFirm(), 1, 21)
		};
		boss.printLn(boss.custom(centerLineReceipt));
		
		FormatterMyPOS[] payLine = {
				boss.new fField("Način plačila:", 0, 14),
				boss.new fField("", 1, 18)
		};
		boss.printLn(boss.custom(payLine));
		
		// The payment time is the device's local time when the receipt is built.
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		String paid_at_str = now.format("");
		
		payLine = new FormatterMyPOS[]{
				boss.new fField("Čas plačila:", 0, 14),
				boss.new fField(paid_at_str, 1, 18)
		};
		boss.printLn(boss.custom(payLine));
		
		payLine = new FormatterMyPOS[]{
				boss.new fField("Blagajna:", 0, 14),
				boss.new fField(app_state.state.getLocation() + "-" + app_state.state.getRegister(), 1, 18)
		};
		boss.printLn(boss.custom(payLine));
		
		payLine = new FormatterMyPOS[]{
				boss.new fField("ID transakcije:", 0, 15),
				boss.new fField(transaction_id, 1, 17)
		};
		boss.printLn(boss.custom(payLine));
		
		payLine = new FormatterMyPOS[]{
				boss.new fField("ID prejemnika:", 0, 14),
				boss.new fField(mid, 1, 18)
		};
		boss.printLn(boss.custom(payLine));
					
		payLine = new FormatterMyPOS[]{
				boss.new fField("", 0, 13),
				boss.new fField(1, total_amount, 1, 19)
		};
		boss.printLn(boss.custom(payLine));
		
		// The URL is stored in the field before printing, so getLink returns exactly the printed
		// address.
		link = "https://receipts-ng.sumup.com/v0.1/receipts/" + transaction_id + "?mid=" + mid + "&format=html";
		
		boss.printLn("Več informacij na povezavi:");
		boss.printLn(link);
		
		GeneratorSmallBill.printQRCode(use_serial, boss, setup.getPrinter_mode(), link);
		
		FormatterMyPOS[] caption2 = { boss.new fField("-----www.shop.example/mobi-----", 0, w) };
		boss.printLn(boss.custom(caption2));
		boss.printLn("");
		
		output = boss.getResult();
	}



	/**
	 * Both fields are set only by the constructor.
	 */
	String output;
	String link;

	public String getOutput() {
		return output;
	}

	public String getLink() {
		return link;
	}
	
	
}
