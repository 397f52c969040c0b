package com.alnedor.cebelcamobi.generators;

import java.io.Writer;

/**
 * The CSV writer of the exports: opencsv's writer with its defaults (separator ',', quote '"',
 * null written as an empty field), so opencsv's CSVReader in Converter reads the fields back.
 */
public class CSVWriter extends au.com.bytecode.opencsv.CSVWriter {

	public CSVWriter(Writer writer) {
		super(writer);
	}
}
