/*
 * Builds price messages for a Libela scale and parses its replies. encodeMessage puts "98" in
 * front of the price in hundredths, then appends the digit-XOR checksum from calcCheckSum and CR
 * LF. getDataFromResponse parses a reply into a Response, which checks the "99" prefix, reads
 * fixed character positions and verifies the same checksum. It then condenses the result into a
 * ShortResponse holding an OK flag, an error code and the mass.
 */
package com.alnedor.cebelcamobi;

import android.util.Log;

public class LibelaScale {

	/**
	 * Encodes the price message sent to the scale: machine code "98", the price
	 * in hundredths (5 digits), the checksum character and CR LF.
	 *
	 * @param totalAmount - price
	 * @return Encoded message.
	 */
	public static String encodeMessage(double totalAmount) {

		String kodaStroja = "98";
		String data = kodaStroja + LibelaScale.formatPrice(totalAmount);
		// For a price of 1.50 the data is "9800150"; its digits XOR to 5, so the checksum
		// character is '5'.
		char checkSumChar = LibelaScale.calcCheckSum(data);

		return data + checkSumChar + "\r\n";

	}

	public static ShortResponse getDataFromResponse(String message) {
		ShortResponse ret = new ShortResponse(false, ShortResponse.ERROR_BADRESPONSE, 0d);

		Log.d("Bluetooth", message);
		Response r = new Response(message);
		Log.d("Bluetooth", "message");

		// A reply without the "99" prefix, with a wrong checksum or with fields that do not parse
		// as numbers yields ERROR_BADRESPONSE with mass 0.
		if (!r.isResponse || !r.isCheckSumOk) {
			return ret;
		}

		if (r.status == Response.STATUS_STABILE) {
			ret = new ShortResponse(true, ShortResponse.ERROR_NONE, r.mass);
		} else {
			ret = new ShortResponse(false, ShortResponse.ERROR_NONSTABILE, r.mass);
		}

		return ret;

	}

	private static String formatPrice(double totalAmount) {
		// Rounds to hundredths, so 12.345 becomes 1235 and then "01235"; %05d pads the number to
		// at least five digits.
		totalAmount = Math.round(totalAmount * 100);
		return String.format("%05d", (long) totalAmount);
	}

	public static char calcCheckSum(String str) {
		short checkSum = 0;
		String strTmp = "" + str.charAt(0);
		// Every character must be a decimal digit, otherwise parseShort throws
		// NumberFormatException; the XOR of digits lies between 0 and 15, so the returned
		// character ranges from '0' to '?'.
		checkSum = Short.parseShort(strTmp);

		for (int i = 1; i < str.length(); i++) {
			strTmp = "" + str.charAt(i);
			checkSum = (short) (checkSum ^ Short.parseShort(strTmp));
		}
		checkSum = (short) (checkSum + '0');
		return (char) checkSum;
	}

	public static char calcCheckSum2(String str) {
		int checkSum = 0;
		byte[] dtBytes = str.getBytes();
		checkSum = 0;
		for (int i = 1; i < dtBytes.length; i++) {
			int sss = dtBytes[i];
			checkSum = (byte) (checkSum ^ sss);
		}
		checkSum += 30;
		return (char) checkSum;
	}

	public static class Response {

		public static final short STATUS_STABILE = 0;
		public static final short STATUS_NONSTABILE = 1;

		public boolean isResponse = false;
		public boolean isCheckSumOk = false;

		public short status = -1; // 0 stabilno, 1 nestabilno
		public double mass = 0.0; // XX.XXX kg
		public short statusAmount = -1; // 0 izpricna 0, 1 cena, 2 znesek
		public double amount = 0.00;
		public short checkSum = 0;

		public Response(String response) {
			if (response.substring(0, 2).equals("99")) {
				// It is response !
				isResponse = true;

				try {

					// The reply layout is a status digit at index 2, the mass in grams at 3–7
					// (divided by 1000 to give kg), the amount status at 8, the amount at 9–14,
					// and the checksum at 15, computed over the first 15 characters.
					status = Short.parseShort("" + response.charAt(2));
					Double dMass = Double.parseDouble(response.substring(3, 8));
					if (dMass != null)
						mass = dMass / 1000;
					statusAmount = Short.parseShort("" + response.charAt(8));

					amount = Double.parseDouble(response.substring(9, 15));

					if (response.charAt(15) == calcCheckSum(response.substring(0, 15))) {
						// ok
						isCheckSumOk = true;
					}

				} catch (NumberFormatException nfe) {
					isCheckSumOk = false;
				}
			} else {
				isResponse = false;
			}
		}
	}

	public static class ShortResponse {

		public static final short ERROR_NONE = -1;
		public static final short ERROR_NONSTABILE = -2;
		public static final short ERROR_BADRESPONSE = -3;

		public boolean allOK;
		public short error;
		public double mass;

		public ShortResponse(boolean allOK, short error, double mass) {
			this.allOK = allOK;
			this.error = error;
			this.mass = mass;

		}
	}

}
