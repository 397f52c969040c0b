/*
 * Reads comma-separated rows, from a file stream or from a string, using a caller-chosen separator
 * and quote character, and rewrites the output file from its start with those rows through
 * XlsGenerator.writeExcelFile. Both entry points read every row before touching the output, so a
 * parse failure happens before the output is truncated.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

public class Converter {

    public static void convertFile(Context context, FileInputStream fIn, FileOutputStream fOut, char separator, char quoteChar) throws IOException {
        try {
            CSVReader reader = new CSVReader(new InputStreamReader(fIn), separator, quoteChar);
            List<String[]> rows = reader.readAll();
            write(fOut, rows);
        }
        catch (RuntimeException e) {

            // Runtime errors from parsing or writing are wrapped, so callers only have to handle
            // IOException.
            throw new IOException("CSV-to-XLS conversion failed", e);
        }

    }

    public static void convertString(Context context, String s, FileOutputStream fOut, char separator, char quoteChar) throws IOException {

        try {
            CSVReader reader = new CSVReader(new StringReader(s), separator, quoteChar);

            List<String[]> rows = reader.readAll();
            write(fOut, rows);
        }
        catch (RuntimeException e) {

            throw new IOException("CSV-to-XLS conversion failed", e);
        }

    }

    private static void write( FileOutputStream fOut, List<String[]> rows) throws IOException {
        // Truncating and rewinding the channel makes the new content replace the old content even
        // when the previous file was longer.
        fOut.getChannel().truncate(0);
        fOut.getChannel().position( 0 );
        XlsGenerator.writeExcelFile(fOut, rows);
    }
}
