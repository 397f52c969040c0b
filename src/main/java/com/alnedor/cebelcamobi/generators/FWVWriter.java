package com.alnedor.cebelcamobi.generators;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Fixed-width writer (Grad export): one record per line, no separators, each field padded with
 * spaces or cut to its width. Format codes: 0 text left-aligned, 1 number right-aligned,
 * 10 date "yyyy-MM-dd HH:mm:ss" written as ddMMyyyy, 11 the same date written as the period MMyyyy.
 */
public class FWVWriter {

	// -1 takes the code of each column from pac; 0 or more forces that code on every column.
	public int force_format = -1;

	private Writer writer;
	private int[] len;
	private int[] pac;

	public FWVWriter(Writer w, int[] len, int[] pac) {
		this.writer = w;
		this.len = len;
		this.pac = pac;
	}

	// A row shorter than len (the test marker row) is written as far as it goes.
	public void writeNext(String[] row) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < row.length; i++) {
			String s = row[i] == null ? "" : row[i];
			int format = force_format >= 0 ? force_format : pac[i];
			if (format == 10) s = s.substring(8, 10) + s.substring(5, 7) + s.substring(0, 4);
			if (format == 11) s = s.substring(5, 7) + s.substring(0, 4);
			if (s.length() > len[i]) s = s.substring(0, len[i]);
			line.append(String.format("%" + (format == 1 ? "" : "-") + len[i] + "s", s));
		}
		writer.write(line.append("\n").toString());
	}

	public void close() throws IOException {
		writer.close();
	}

	public static String formatDecimal5_3(double d) {
		return String.format(Locale.US, "%.3f", d);
	}

	public static String formatDecimal11_8(double d) {
		return String.format(Locale.US, "%.8f", d);
	}

	public static String formatDecimal_2(double d) {
		return String.format(Locale.US, "%.2f", d);
	}
}
