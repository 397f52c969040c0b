/*
 * Turns a list of string rows into a legacy .xls workbook with Apache POI, and reports the state
 * of external storage. writeExcelFile builds the workbook in memory through fillData and writes it
 * to a stream the caller opened. The caller still closes that stream.
 */
package com.alnedor.cebelcamobi.utils;

import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class XlsGenerator {

	static void writeExcelFile(FileOutputStream fos, List<String[]> dataToSave)
			throws IOException {
		// try-with-resources closes the workbook but not fos. Runtime failures from POI or from
		// the data, such as a null cell value, are rethrown as IOException so callers handle one
		// exception type.
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			fillData(wb, dataToSave);
			wb.write(fos);
			fos.flush();
		} catch (RuntimeException e) {
			throw new IOException("Failed to generate Excel workbook", e);
		}
	}

    private static void fillData(HSSFWorkbook wb, List<String[]> dataToSave) {
        Sheet sheet1;
        Row row;
        // One shared style is made per workbook rather than per cell, since .xls files hold a
        // limited number of cell styles.
        CellStyle cs = wb.createCellStyle();
        cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        sheet1 = wb.createSheet("Sheet 1");

        // Row i of the list becomes sheet row i, so the first array is the header row and is
        // shaded grey.
        for (int i = 0; i < dataToSave.size(); i++) { /* rows */
            row = sheet1.createRow(i);
            String[] data = dataToSave.get(i);
            for (int j = 0; j < data.length; j++) { /* columns */
                Cell cell = row.createCell(j);
                if (i == 0) {
                    cell.setCellStyle(cs);
                }
                // Strings that look numeric are stored as numbers so the spreadsheet can calculate
                // with them; all others stay text.
                if (isDecimalNumber(data[j]))
                    cell.setCellValue(Double.parseDouble(data[j]));
                else {
                    cell.setCellValue(data[j]);
                }

            }
        }
    }

	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		// True only when storage is mounted read-only; a writable mount or missing media both give
		// false.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}

    private static boolean isDecimalNumber(String str) {
        // Accepts plain digits with an optional dot: "12", "1.5", ".5" and "5." count as numbers.
        // "-3", "1e5", "1,5" and "" stay text.
        return str.matches("^\\d*\\.?\\d+|\\d+\\.?\\d*$");
    }
}
