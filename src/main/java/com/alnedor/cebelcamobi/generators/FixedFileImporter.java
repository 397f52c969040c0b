/*
 * Helpers for reading in from device storage: a readability check for external storage and a byte
 * copy of a chosen file into private app storage.
 */
package com.alnedor.cebelcamobi.generators;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FixedFileImporter {

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Copies the chosen file to the app-private cert.p12, the file CertTools reads. An IOException
	 * is only printed.
	 */
	public static void importFiscalCert(Application app, String path) {
		// The try-with-resources closes both streams even when the read or the write fails.
		try (InputStream myInput = new FileInputStream(path);
			 OutputStream myOutput = app.openFileOutput("cert.p12", Context.MODE_PRIVATE)) {
			byte[] buffer = new byte[1024];
			int length;
			// Copies in chunks of at most 1024 bytes until read returns -1 at the end of the file.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
