/*
 * Parses CSV text into a list of rows, one String array per record. It reads from the string when
 * one is given and from the file stream otherwise.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class CsvParser {

    public static final List<String[]> parseCsv(Context context, FileInputStream fIn, String s, char separator, char quoteChar) {

        List<String[]> rows = new ArrayList<String[]>();
        try {

            Reader reader = null;
            if (s != null ) {
                reader = new StringReader( s );
            } else {
                reader = new InputStreamReader( fIn );
            }
            CSVReader csvReader = new CSVReader( reader, separator, quoteChar);
            String[] line;
            // readNext returns null at end of input. Rows read before an IOException are kept and
            // returned, so the result may be partial or empty but is never null.
            while ((line = csvReader.readNext()) != null) {
                rows.add(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return rows;
    }

}
