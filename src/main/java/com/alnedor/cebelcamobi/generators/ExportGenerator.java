/*
 * Builds a one-sheet .xls workbook in memory with Apache POI and writes it to a file. setupXLS
 * must return OK before writeLine or saveFile is called, since the stream, workbook and sheet they
 * use stay null until then. Nothing reaches the disk before saveFile.
 */
package com.alnedor.cebelcamobi.generators;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * One-sheet .xls writer: setupXLS opens the file, each writeLine adds a row, saveFile writes the
 * workbook into the file and closes it.
 */
public class ExportGenerator {

	public enum Errors {OK, NO_FILE, WRITE_FAILED}

	private FileOutputStream fos;
	private HSSFWorkbook wb;
	private Sheet sheet;
	/**
	 * Index of the next row to create, raised by every writeLine, so the first line goes to row 0.
	 */
	private int rows = 0;

	public Errors setupXLS(File f) {
		try {
			fos = new FileOutputStream(f);
		} catch (IOException e) {
			e.printStackTrace();
			return Errors.NO_FILE;
		}
		wb = new HSSFWorkbook();
		sheet = wb.createSheet("Sheet 1");
		return Errors.OK;
	}

	public void writeLine(String c0, String c1, String c2, String c3) {
		Row row = sheet.createRow(rows++);
		row.createCell(0).setCellValue(c0);
		row.createCell(1).setCellValue(c1);
		row.createCell(2).setCellValue(c2);
		row.createCell(3).setCellValue(c3);
	}

	// The two numbers become numeric cells.
	public void writeLine(String c0, double c1, double c2, String c3) {
		Row row = sheet.createRow(rows++);
		row.createCell(0).setCellValue(c0);
		row.createCell(1).setCellValue(c1);
		row.createCell(2).setCellValue(c2);
		row.createCell(3).setCellValue(c3);
	}

	public Errors saveFile() {
		try {
			wb.write(fos);
			fos.close();
			wb.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Each close is tried on its own, so a failing stream close still lets the workbook
			// close.
			try { fos.close(); } catch (IOException ignored) { }
			try { wb.close(); } catch (IOException ignored) { }
			return Errors.WRITE_FAILED;
		}
		return Errors.OK;
	}
}
