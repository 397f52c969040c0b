/*
 * Builds export files from the app's bill, bill-body, item and inventory-log data and delivers
 * them, and also copies the database file out as a backup or overwrites it on import. A typical
 * export widens its start date to a full day and writes a header plus one row per cursor row into
 * a temporary file with CSVWriter, FWVWriter or ExportGenerator. It then closes the writer, turns
 * the CSV into Excel through convertCsvToXls, and passes the result to uploadWithFallback.
 * uploadWithFallback uploads to Dropbox when credentials are saved. Without credentials, or after
 * a failed upload, it calls saveToLocalStorage. saveToLocalStorage tries saveToPublicDownloads
 * (MediaStore on Android 10 and later, a copied file on older versions) and then falls back to an
 * app-owned folder; most exports report failures by toast instead of throwing.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceInvLogB;
import com.alnedor.cebelcamobi.datasources.DataSourceInvLogH;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.export.ExportShareOffer;
import com.alnedor.cebelcamobi.generators.CSVWriter;
import com.alnedor.cebelcamobi.generators.ExportGenerator;
import com.alnedor.cebelcamobi.generators.FWVWriter;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.Converter;
import com.alnedor.cebelcamobi.utils.MyDropboxClient;
import com.alnedor.cebelcamobi.utils.StoragePermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no instance fields, so an instance can be created on demand; uploadWithFallback and
 * exportDatabaseToLocalStorage do this with new DataExporter() just to call saveToLocalStorage.
 */
public class DataExporter {
    
    /**
     * Request code given to startActivityForResult in sendFileToWriteTo; the activity passed there
     * gets it back with the result, which is how that result is told apart from other started
     * activities.
     */
    public static final int ACTIVITY_RESULT_CSV2XLS = 1001;
    
	/**
	 * Makes sure the app directory on external storage exists.
	 */
	public void assureSdAppDirs() {
		// The two-argument constructor joins the parent string and the child, giving the path
		// external storage root, then cebelca, then mobi.
		File folder = new File(Environment.getExternalStorageDirectory() +
				"/cebelca", 
				"mobi");
		// mkdirs creates both missing levels in one call; when the folder already exists nothing
		// is touched.
		if (!folder.exists()) {
		    folder.mkdirs();
		}

	}
	
    /**
     * Always uses the extension csv, so the name ends in .csv even when the prefix already holds
     * another extension, as happens in exportItemsAsCSV.
     */
    public static File createFile(String prefix) {
        return createFile(prefix, "csv");
    }

    public static File createFile(String prefix, String extension) {
		File path = Environment.getExternalStorageDirectory();

        try {
            // createTempFile puts random digits between prefix and suffix, so each call creates a
            // new file in the default temporary-file directory. For example, prefix report.csv
            // with extension xls gives cebelca_mobi_report.csv, then digits, then .xls. A failure
            // is printed and turned into null, which the callers in this class check before
            // writing.
            return File.createTempFile("cebelca_mobi_" + prefix, "." + extension);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * For getting files from /data/data/apckage/files/xlss
     */
    public static File getXlssFile(Context context, String name) {


        // Only builds the path filesDir/xlss/name; nothing is created, so the returned file may
        // not exist yet.
        File f = new File(context.getFilesDir() + File.separator + "xlss" + File.separator + name);


        return f;
    }
    /**
     * For saving files  to /data/data/apckage/files/xlss
     */
    public static File createInternalXlssFile(Context context, String name) {
        File path = context.getFilesDir();

        File f = null;

        try {
            // A single-level mkdir is enough because only the xlss folder can be missing below the
            // app's files directory.
            File fileDirectory = new File(context.getFilesDir() + File.separator + "xlss");
            if (!fileDirectory.exists()) {
                fileDirectory.mkdir();
            }
            f = new File(context.getFilesDir() + File.separator + "xlss" + File.separator + name);
            // An existing file of the same name is kept rather than recreated; a FileWriter opened
            // on it later truncates it, so the fixed name temp1 used by
            // exportFiscalReportHeadsToExternalCSV is reused on each run.
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (IOException e) {
            // On failure the trace is printed and null returned, so callers must check for null
            // before writing.
            e.printStackTrace();
            return null;
        }

        return f;
    }

	/**
	 * NULL if there is no access to external, watchout!
	 * @param name
	 * @return
	 */
    public File createExtFile(String name) {
		// Only the path root/Download/name is built; the file itself is not created here. A null
		// storage root gives null, which callers must check.
		File path = Environment.getExternalStorageDirectory();

        if (path != null) {
        	this.assureSdAppDirs();
        	File folder = new File(path, "/Download/" + name);
        	return folder;
        }
        return null;
    }

    /**
     * Save file to public Downloads directory (MediaStore API on Android 10+)
     * @param context Application context
     * @param fileName Name for the file in Downloads
     * @param sourceFile Source file to copy
     * @return Uri of the created file
     * @throws IOException if the file could not be saved
     */
    private static Uri saveToPublicDownloads(Context context, String fileName, File sourceFile) throws IOException {
        // The source must be an existing, readable regular file. The name must be bare, because
        // new File(fileName).getName() equals fileName only when there is no separator: report.xls
        // passes, while sub/report.xls (whose name is report.xls) and the empty string are
        // rejected.
        if (sourceFile == null || !sourceFile.isFile() || !sourceFile.canRead()) {
            throw new IOException("Export source file is missing or unreadable");
        }
        if (fileName == null || fileName.isEmpty() || !new java.io.File(fileName).getName().equals(fileName)) {
            throw new IOException("Invalid export filename");
        }

        // Android 10 (API 29) and later publish through MediaStore without a storage permission.
        // Older versions write a real file into the public Downloads folder and need the
        // permission checked below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // For Android 10+ use MediaStore
			final ContentResolver resolver =
					context.getContentResolver();
			// The entry goes into Downloads with the given display name and the MIME type from
			// ExportShareOffer. IS_PENDING set to 1 keeps it hidden from other apps until the copy
			// is finished and published further down.
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);

            // Set proper MIME type for backup files
            String mimeType = ExportShareOffer.mimeType(fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            android.util.Log.d("DataExporter", "Attempting to save " + fileName + " to Downloads with MIME type: " + mimeType);
            
            Uri uri;
            try {
                // insert returns the content URI of the new pending entry, or null; an exception
                // from the provider is wrapped in IOException, so callers need to catch only that
                // type.
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                android.util.Log.d("DataExporter", "MediaStore insert result: " + uri);
            } catch (Exception e) {
                android.util.Log.e("DataExporter", "Failed to insert into MediaStore", e);
                throw new IOException("Failed to create MediaStore entry: " + e.getMessage(), e);
            }
            
            if (uri != null) {
                // Everything thrown while copying, including the null-stream and size checks
                // below, ends in the catch that deletes the pending entry. Try-with-resources
                // closes both streams before publishing starts, so the published file already
                // holds every byte.
                try {
                    // Copy file content to the MediaStore URI with buffering
                    try (java.io.OutputStream outputStream = resolver.openOutputStream(uri);
                         java.io.FileInputStream inputStream = new java.io.FileInputStream(sourceFile)) {

                        // openOutputStream can return null; that case becomes an IOException so
                        // the entry is cleaned up like any other copy failure.
                        if (outputStream != null) {
                            // Flush output stream before writing
                            outputStream.flush();
                            
                            // expectedSize is read before copying so the number of bytes written
                            // can be compared with the source length afterwards.
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            long totalBytesCopied = 0;
                            long expectedSize = sourceFile.length();
                            
                            android.util.Log.d("DataExporter", "Starting copy of " + expectedSize + " bytes");
                            
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                                totalBytesCopied += bytesRead;
                                
                                // Flush periodically
                                if (totalBytesCopied % 65536 == 0) {
                                    outputStream.flush();
                                }
                            }
                            
                            // Final flush
                            outputStream.flush();
                            
                            android.util.Log.d("DataExporter", "Successfully copied " + totalBytesCopied + " bytes to Downloads (expected " + expectedSize + " bytes)");
                            
                            // A count that differs from the length read before copying, for
                            // example 100000 bytes copied of a 120000-byte file, is treated as a
                            // failed copy and goes to the cleanup below.
                            if (totalBytesCopied != expectedSize) {
                                throw new IOException("Size mismatch: copied " + totalBytesCopied + " but file was " + expectedSize + " bytes");
                            }
                        } else {
                            throw new IOException("Could not open output stream for URI: " + uri);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("DataExporter", "Failed to copy file data", e);
                    // Clean up - delete the failed file entry
                    try {
                        resolver.delete(uri, null, null);
                    } catch (Exception deleteEx) {
                        android.util.Log.w("DataExporter", "Failed to clean up failed file", deleteEx);
                    }
                    throw new IOException("Failed to copy file data: " + e.getMessage(), e);
                }

                // Clearing IS_PENDING publishes the entry. The update must report exactly one row;
                // otherwise the entry is removed and any delete failure is attached to the thrown
                // error as suppressed.
                ContentValues publishedValues = new ContentValues();
                publishedValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                try {
                    int updated = resolver.update(uri, publishedValues, null, null);
                    if (updated != 1) {
                        throw new IOException("Failed to publish Downloads file");
                    }
                    return uri;
                } catch (Exception e) {
                    // Remove the unpublished entry
                    try {
                        resolver.delete(uri, null, null);
                    } catch (Exception deleteEx) {
                        e.addSuppressed(deleteEx);
                    }
                    throw new IOException("Failed to publish Downloads file", e);
                }
            } else {
                throw new IOException("Failed to create file in Downloads via MediaStore - insert returned null");
            }
        } else {
            // Legacy storage path requires explicit storage permissions.
            if (!StoragePermissionHelper.hasStoragePermissions(context)) {
                throw new IOException("Storage permissions not granted for Downloads access");
            }
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The Downloads folder must exist or be creatable; mkdirs is only tried when it is
            // missing.
            if (downloadsDir == null || (!downloadsDir.exists() && !downloadsDir.mkdirs())) {
                throw new IOException("Failed to access Downloads directory");
            }
            File destination = new File(downloadsDir, fileName);
            // A free name is found by adding a counter before the extension. If report.xls exists,
            // report (1).xls is tried, then report (2).xls and so on. A name with no dot, or whose
            // last dot is at index 0 such as .backup, gets the counter at the end, as .backup (1).
            int extensionStart = fileName.lastIndexOf('.');
            String base = extensionStart > 0 ? fileName.substring(0, extensionStart) : fileName;
            String extension = extensionStart > 0 ? fileName.substring(extensionStart) : "";
            int number = 1;
            while (destination.exists()) {
                destination = new File(downloadsDir, base + " (" + number++ + ")" + extension);
            }
            // The copy goes to a temporary file in the same folder and is then renamed, so the
            // final name appears only with a complete file and the rename stays within one
            // directory.
            File temporary = File.createTempFile("export-", ".tmp", downloadsDir);
            try {
                copyFile(sourceFile, temporary);
                // A short copy and a failed rename both throw; the message tells them apart by
                // whether the lengths match.
                if (temporary.length() != sourceFile.length() || !temporary.renameTo(destination)) {
                    throw new IOException(temporary.length() == sourceFile.length()
                            ? "Failed to publish Downloads file" : "Incomplete export copy");
                }
                // The URI uses the FileProvider authority made of the package name plus
                // .fileprovider, the same authority sendFileToWriteTo uses.
                return FileProvider.getUriForFile(
                        context, context.getPackageName() + ".fileprovider", destination);
            } finally {
                // Runs on success too; after a successful rename the temporary path no longer
                // exists, so the delete only has an effect when something failed.
                temporary.delete();
            }
        }
    }
    
    /**
     * Prefers the app-specific external Documents folder, which getExternalFilesDir gives as null
     * when external storage is unavailable. Otherwise it uses filesDir/exports. saveToLocalStorage
     * later tells the two apart by the word Documents in the path.
     */
    private static File getFallbackStorageDirectory(Context context) {
        // Try app-specific external storage directory first
        File appExternalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (appExternalDir != null && (appExternalDir.exists() || appExternalDir.mkdirs())) {
            return appExternalDir;
        }
        
        // Fallback to internal app directory
        File internalDir = new File(context.getFilesDir(), "exports");
        if (!internalDir.exists()) {
            internalDir.mkdirs();
        }
        return internalDir;
    }
    
    /**
     * Checks the single WRITE_EXTERNAL_STORAGE permission through ContextCompat.
     */
    private static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, 
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Save file to local public storage (Downloads folder)
     * @param context Application context
     * @param fileName Name for the file
     * @param sourceFile Source file to copy
     */
    public void saveToLocalStorage(Context context, String fileName, File sourceFile) {
        // For .mkv files (database backups), attempt to save to Downloads
        if (fileName.endsWith(".mkv")) {
            // Database backups take the same two steps as other files, public Downloads and then
            // the app folder. They show a short notice before falling back and use backup wording
            // in their messages.
            android.util.Log.d("DataExporter", "Attempting to save .mkv file to Downloads: " + fileName);
            try {
                Uri downloadsUri = saveToPublicDownloads(context, fileName, sourceFile);
				// ExportShareOffer.saved receives the file name and the URI of the saved copy: a
				// MediaStore content URI on Android 10 and later, or a FileProvider URI on older
				// versions.
				ExportShareOffer.saved(context, fileName, downloadsUri);
				android.util.Log.i("DataExporter", "Database backup saved to Downloads: " + fileName);
			} catch (IOException e) {
				android.util.Log.w("DataExporter", "Failed to save backup to Downloads: " + e.getMessage(), e);
				// Fallback to app's external storage immediately
				android.widget.Toast.makeText(context,
					"Ne morem shraniti v Downloads, uporabljam alternativno lokacijo...", 
					android.widget.Toast.LENGTH_SHORT).show();
				
				try {
					// The fallback copy keeps the same file name, so an earlier file of that name
					// in the folder is overwritten.
					File externalDir = getFallbackStorageDirectory(context);
					File destFile = new File(externalDir, fileName);
					copyFile(sourceFile, destFile);
					
					// Documents in the path means getFallbackStorageDirectory returned the app's
					// external Documents folder, which gets a relative location hint;
					// filesDir/exports is shown by its full path instead.
					String locationMsg = externalDir.getAbsolutePath().contains("Documents") ? 
						"Varnostna kopija shranjena v aplikacijski mapi: " + fileName + 
						"\nLokacija: Android/data/com.alnedor.cebelcamobi/files/Documents/" +
						"\nDostopna preko upravljalca datotek" :
						"Varnostna kopija shranjena: " + fileName + "\nLokacija: " + externalDir.getAbsolutePath();
					
					android.widget.Toast.makeText(context, locationMsg, 
						android.widget.Toast.LENGTH_LONG).show();
					android.util.Log.i("DataExporter", "Database backup saved to fallback: " + destFile.getAbsolutePath());
				} catch (Exception fallbackError) {
					android.util.Log.e("DataExporter", "Failed to save database backup", fallbackError);
					android.widget.Toast.makeText(context, 
						"Napaka pri shranjevanju varnostne kopije: " + fallbackError.getMessage(), 
						android.widget.Toast.LENGTH_LONG).show();
				}
			}
			// Returning here keeps the general path below from saving the backup a second time.
			return;
		}
        
        // For other files, try direct public storage first, then fallback
        try {
            // Any other file takes the same route: public Downloads first, then the app folder.
            // Only IOException starts the fallback, and saveToPublicDownloads wraps its own
            // failures in that type.
            Uri downloadsUri = saveToPublicDownloads(context, fileName, sourceFile);
            ExportShareOffer.saved(context, fileName, downloadsUri);
            android.util.Log.i("DataExporter", "File saved directly to public Downloads: " + fileName);
        } catch (IOException e) {
            android.util.Log.w("DataExporter", "Failed to save to public Downloads, using fallback", e);

            // Final fallback - save to app's external storage directory (more accessible)
            try {
                // Same fallback folder and same-name overwrite as the backup branch above.
                File externalDir = getFallbackStorageDirectory(context);
                File destFile = new File(externalDir, fileName);
                
                // Copy file contents
                copyFile(sourceFile, destFile);
                
                String locationMsg = externalDir.getAbsolutePath().contains("Documents") ? 
                    "Datoteka shranjena v aplikacijski mapi: " + fileName + 
                    "\nLokacija: Android/data/com.alnedor.cebelcamobi/files/Documents/" +
                    "\nDostopna preko upravljalca datotek" :
                    "Datoteka shranjena: " + fileName + "\nLokacija: " + externalDir.getAbsolutePath();
                
                android.widget.Toast.makeText(context, locationMsg, 
                    android.widget.Toast.LENGTH_LONG).show();
                    
                android.util.Log.i("DataExporter", "File saved to fallback location: " + destFile.getAbsolutePath());
                
            } catch (Exception fallbackError) {
                android.util.Log.e("DataExporter", "All local storage options failed", fallbackError);
                
                // Show error message to user
                android.widget.Toast.makeText(context, 
                    "Napaka pri shranjevanju datoteke: " + fallbackError.getMessage(), 
                    android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Upload to configured Dropbox, otherwise keep a local copy.
     * The upload works on a staging copy that is removed once the upload completes. The source,
     * a temporary export file, is deleted once it is saved locally or staged.
     */
    public static void uploadWithFallback(Context context, String fileName, File sourceFile) {
        // Without saved Dropbox credentials the file is saved locally at once. saveToLocalStorage
        // reports its own failures and throws no checked exception, so the temporary source is
        // deleted right after in both outcomes.
        if (!MyDropboxClient.isCredentialSaved(context)) {
            new DataExporter().saveToLocalStorage(context, fileName, sourceFile); sourceFile.delete(); return;
        }
        File staging = null;
        try {
            // The upload works on a private copy, so the source is deleted while the transfer is
            // in flight. If the copy cannot be made, the export is saved locally and no upload
            // starts.
            staging = File.createTempFile("dropbox-export-", ".tmp", context.getCacheDir());
            copyFile(sourceFile, staging);
        } catch (IOException | RuntimeException storageFailure) {
            if (staging != null) staging.delete();
            new DataExporter().saveToLocalStorage(context, fileName, sourceFile); sourceFile.delete(); return;
        }
        // From here on the staging copy is the only copy. The source can go because the callback
        // below works only on the staging file.
        sourceFile.delete();
        // The completion callback may run more than once; compareAndSet lets only the first call,
        // the one that turns false into true, act on the result.
        AtomicBoolean finished = new AtomicBoolean();
        // staging is reassigned inside the try, so it is not effectively final and the lambda
        // cannot capture it; pending refers to the same file.
        File pending = staging; // Only the first completion is handled.
        MyDropboxClient.uploadWithCompletion(context, fileName, staging, uploaded -> {
            if (!finished.compareAndSet(false, true)) return;
            try {
                // On success only a toast is shown. On failure the staging copy is saved locally
                // under the export name before the finally block deletes it, so the local save
                // reads a complete file.
                if (uploaded) Toast.makeText(context, "Datoteka izvozena v Dropbox: " + fileName,
                        Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(context, "Prenos v Dropbox ni uspel. Shranjujem lokalno …",
                            Toast.LENGTH_SHORT).show();
                    new DataExporter().saveToLocalStorage(context, fileName, pending);
                }
            } finally {
                // The staging file is removed after either outcome; a failed delete is only
                // logged.
                if (!pending.delete()) Log.w("DataExporter", "Could not remove upload staging file");
            }
        });
    }
    
    /**
     * Copy file contents from source to destination
     * @param source Source file
     * @param dest Destination file
     */
    private static void copyFile(File source, File dest) throws IOException {
        // FileOutputStream truncates its target on open, so copying a file onto itself would empty
        // it before anything is read. Comparing canonical paths also catches one file reached
        // through different paths.
        if (source.getCanonicalFile().equals(dest.getCanonicalFile())) {
            throw new IOException("Export source and destination are the same file");
        }
        // The destination is created or overwritten, and both streams close even when a read or
        // write fails.
        try (java.io.FileInputStream input = new java.io.FileInputStream(source);
            java.io.FileOutputStream output = new java.io.FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at the end of the file; each chunk is written with its real
            // length, so the last partial buffer carries no stale bytes.
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        }
    }
	
	
	public File convertCsvToXls(Context context, String xlsFilename, File tempFile) throws IOException {
        // The destination is a new temporary file, e.g. "cebelca_mobi_report.xls", then random
        // digits, then ".xls". The ".xls" inside the prefix comes from the caller's replace. The CSV
        // is deleted once converted.
        File dest = createFile(xlsFilename, "xls");
        // createFile signals failure with null, so conversion never starts without a destination
        // file.
        if (dest == null) throw new IOException("Cannot create Excel export destination");
        if (tempFile == null || !tempFile.isFile()) {
            throw new IOException("CSV export source is missing");
        }
        // Same-file guard as in copyFile: opening the destination for writing would truncate the
        // CSV before Converter could read it.
        if (tempFile.getCanonicalFile().equals(dest.getCanonicalFile())) {
            throw new IOException("CSV source and Excel destination are the same file");
        }
        try {
            try (FileInputStream input = new FileInputStream(tempFile);
                FileOutputStream output = new FileOutputStream(dest)) {
                // Converter reads the CSV with comma as separator and double quote as quote
                // character; both streams close before the CSV is deleted.
                Converter.convertFile(context, input, output, ',', '"');
            }
            // The CSV is removed only after a successful conversion; the caller then uploads the
            // returned Excel file.
            tempFile.delete();
            return dest;
        } catch (IOException | RuntimeException conversionError) {
            if (dest.exists() && !dest.delete()) {
                Log.w("DataExporter", "Could not remove failed Excel export");
            }
            throw new IOException(
                    "Pretvorba v Excel ni uspela; datoteka ni bila izvožena.", conversionError);
        }
	}
		
	/**
	 * @param fromDate YYYY or YYYY-MM or YYYY-mm-dd
	 */
	public void exportBillsToExternalCSV(Context context, String csvFilename, String fromDate, long companyId, boolean isTest, boolean excludeZeroBills, boolean countercash) {
		
		// A shorter date is widened to a full day: YYYY-MM becomes YYYY-MM-01 and YYYY becomes
		// YYYY-01-01. The month check runs first, and its 10-character result is not matched by
		// the year check. A full YYYY-MM-DD passes both unchanged, and the same steps open the
		// other dated exports below.
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}
		
		File f = createFile(csvFilename);
		// Without a temporary file the export stops after a toast and the data source is never
		// opened.
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			// The data source is opened before the try and closed after the IOException handler,
			// so it is also closed when an IOException occurred.
			DataSourceBill mDataSourceBill = new DataSourceBill(context);
			mDataSourceBill.open();
			try {
				// Payment method names are read once and used both for the extra header columns
				// and for reading each row, so header and values keep the same order.
				List<String> paymentMethods = mDataSourceBill.getPaymentMethodNames();
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// moveToFirst on an empty cursor leaves it after the last row, so the loop is
				// skipped and the file holds just the header, plus the marker row in test mode.
				Cursor curCSV = mDataSourceBill.getDailyCurWTagsAndPayments(companyId, fromDate, isTest, excludeZeroBills, countercash, true);
				curCSV.moveToFirst();

				List<String> headerList = new ArrayList<>();
				headerList.add("Prost.-Blag.");
				headerList.add("Zap.Št.");
				headerList.add("Izdano");
				headerList.add("Stranka");
				headerList.add("Vrednost");
				headerList.add("Osn9.5");
				headerList.add("DDV9.5");
				headerList.add("Osn22");
				headerList.add("DDV22");
				headerList.add("Osn0");
				headerList.add("Oper");
				headerList.add("Oper d.s.");
				headerList.add("Zoi");
				headerList.add("Eor");
				headerList.add("Miza");
				headerList.add("Naziv Stranke");

				// Payment methods become columns after the sixteen fixed ones; with two methods
				// each row has eighteen cells.
				for (String paymentMethod : paymentMethods) {
					headerList.add(paymentMethod);
				}

				String[] header = headerList.toArray(new String[headerList.size()]);
				csvWrite.writeNext(header);

				while (!curCSV.isAfterLast()) {
					List<String> dataList = new ArrayList<>();
					// Sixteen fixed values in header order: Stranka takes the customer VAT number,
					// Miza takes the tags column, and Naziv Stranke takes the customer name.
					dataList.add(curCSV.getString(curCSV.getColumnIndex("locreg")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("doc_num")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("date_created")));
					String customerVatNumber = curCSV.getString(curCSV.getColumnIndex("customer_vat_number"));
					dataList.add(customerVatNumber);
					dataList.add(curCSV.getString(curCSV.getColumnIndex("value")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("base9_5")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("tax9_5")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("base22")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("tax22")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("base0")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("operator_name")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("operator_tax_id")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("zoi_code")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("eor_code")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("tags")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("customer_name")));

					// Each payment column is looked up by the method's name, and a missing column
					// or a null value becomes 0.00. For example, with methods cash and card and a
					// row whose card value is null, the row ends with the cash value and then
					// 0.00.
					for (String paymentMethod : paymentMethods) {
						int columnIndex = curCSV.getColumnIndex(paymentMethod);
						String value = (columnIndex != -1) ? curCSV.getString(columnIndex) : "0.00";
						if (value == null) {
							value = "0.00";
						}
						dataList.add(value);
					}

					String[] data = dataList.toArray(new String[dataList.size()]);
					csvWrite.writeNext(data);
					curCSV.moveToNext();
				}

				// In test mode one single-cell marker row is appended after the data.
				if (isTest) {
					csvWrite.writeNext(new String[]{"PREIZKUSNI NAČIN DELOVANJA"});
				}

				// The writer is closed before conversion so every buffered row reaches the file
				// Converter reads.
				curCSV.close();
				csvWrite.close();
				// replace changes every .csv in the name, so bills.csv becomes bills.xls; that
				// name is used both as the Excel temp file prefix and as the name for upload or
				// local saving.
				String dest = csvFilename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));
			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			mDataSourceBill.close();
		}
	}
		
	/**
	 * @param fromDate YYYY or YYYY-MM or YYYY-mm-dd
	 */
	public void exportBillsToExternalXMLVOD(Context context, String csvFilename, String fromDate, long companyId, boolean isTest, boolean excludeZeroBills, boolean countercash) {
		
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}
		
		File f = createFile(csvFilename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			DataSourceBill mDataSourceBill = new DataSourceBill(context);
			mDataSourceBill.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// Same flow as exportBillsToExternalCSV but with getDailyCurWTags and fifteen
				// fixed columns, without payment method columns or the customer name.
				Cursor curCSV = mDataSourceBill.getDailyCurWTags(companyId, fromDate, isTest, excludeZeroBills, countercash, true);
				curCSV.moveToFirst();

				String[] headerRecord = {"Prost.-Blag.","Zap.Št.","Izdano","Stranka","Vrednost","Osn9.5","DDV9.5","Osn22","DDV22","Osn0","Oper","Oper d.s.","Zoi","Eor", "Miza"};
				csvWrite.writeNext(headerRecord);

				while (!curCSV.isAfterLast()) {
					// Values follow the header order; Miza again takes the tags column.
					String arrStr[] = {
						curCSV.getString(curCSV.getColumnIndex("locreg")),
						curCSV.getString(curCSV.getColumnIndex("doc_num")),
						curCSV.getString(curCSV.getColumnIndex("date_created")),
						curCSV.getString(curCSV.getColumnIndex("customer_vat_number")),
						curCSV.getString(curCSV.getColumnIndex("value")),
						curCSV.getString(curCSV.getColumnIndex("base9_5")),
						curCSV.getString(curCSV.getColumnIndex("tax9_5")),
						curCSV.getString(curCSV.getColumnIndex("base22")),
						curCSV.getString(curCSV.getColumnIndex("tax22")),
						curCSV.getString(curCSV.getColumnIndex("base0")),
						curCSV.getString(curCSV.getColumnIndex("operator_name")),
						curCSV.getString(curCSV.getColumnIndex("operator_tax_id")),
						curCSV.getString(curCSV.getColumnIndex("zoi_code")),
						curCSV.getString(curCSV.getColumnIndex("eor_code")),
						curCSV.getString(curCSV.getColumnIndex("tags"))
					};
					
					csvWrite.writeNext(arrStr);
					curCSV.moveToNext();
				}

				if (isTest) {
					csvWrite.writeNext(new String[]{"PREIZKUSNI NAČIN DELOVANJA"});
				}

				curCSV.close();
				csvWrite.close();
				String dest = csvFilename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			mDataSourceBill.close();
		}	
	}

	/**
	 * Fixed-width export for GRAD.
	 * 
	 * @param fromDate YYYY or YYYY-MM or YYYY-mm-dd
	 */
	public void exportBillsToGradFixedWidth(Context context, String filename, String fromDate, long companyId, boolean isTest) {
		
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}

		
		File f = createFile(filename);
		
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			DataSourceBillB mDataSourceBillB = new DataSourceBillB(context);
			mDataSourceBillB.open();
			try {
				
				// Column widths and formats of the fixed-width record
				int[] len = {12, 8, 8, 3, 2, 8,8,10,6,15,40,9,20,20,7,10,6,20};
				int[] pac = {0, 10, 0, 1, 0,10,10,0,11,0,0,1,1,1,1,0,0,1};
				FWVWriter fwvWriter = new FWVWriter(new FileWriter(f), len, pac);

				String[] header = {"stdok", "date", "kupec", "rok", "vrstadok", "date", "date", "stroskovno", "obracuns", "artikel", "opis", "kolicina", "vrednost", "popust", "davek", "stroskovno", "tarifna", "zaplacilo"  };
				String[] separators = {";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";", ";"  };

				// Only the last assignment, -1, is in effect when the rows are written.
				fwvWriter.force_format = 0;
				
				fwvWriter.force_format = -1;
				
				Cursor curCSV = mDataSourceBillB.getDailyForGRADCur(companyId, fromDate, isTest, false);
				curCSV.moveToFirst();
				while (!curCSV.isAfterLast()) {
					
					// datum fills four slots of each row: the first date, both later date columns
					// and the slot under obracuns.
					String date = curCSV.getString(curCSV.getColumnIndex("datum"));

					String stdok = curCSV.getString(curCSV.getColumnIndex("stdok"));
					String kupec = curCSV.getString(curCSV.getColumnIndex("kupec"));
					String vrstadok = curCSV.getString(curCSV.getColumnIndex("vrstadok"));
					String stroskovno = curCSV.getString(curCSV.getColumnIndex("stroskovno"));
					String artikel = curCSV.getString(curCSV.getColumnIndex("artikel"));
					String opis = curCSV.getString(curCSV.getColumnIndex("opis"));

					// The numeric columns are read as doubles and turned into text by FWVWriter's
					// format helpers; the other columns are written as the cursor returns them.
					String kolicina = FWVWriter.formatDecimal5_3(curCSV.getDouble(curCSV.getColumnIndex("kolicina")));
					String vrednost = FWVWriter.formatDecimal11_8(curCSV.getDouble(curCSV.getColumnIndex("vrednost")));
					String popust = FWVWriter.formatDecimal11_8(curCSV.getDouble(curCSV.getColumnIndex("popust")));
					String davek = FWVWriter.formatDecimal_2(curCSV.getDouble(curCSV.getColumnIndex("davek")));
					// stroskovno is read a second time for the sixteenth slot, which carries the
					// same header name.
					String stroskovno2 = curCSV.getString(curCSV.getColumnIndex("stroskovno"));
					String tarifna = curCSV.getString(curCSV.getColumnIndex("tarifna"));
					String zaplacilo = FWVWriter.formatDecimal_2(curCSV.getDouble(curCSV.getColumnIndex("zaplacilo")));

					// Eighteen values matching len and pac; the fourth, under rok, is always the
					// constant 0.
					String[] rowData = {stdok, date, kupec, "0", vrstadok, date, date, stroskovno, date, artikel, opis, kolicina, vrednost, popust, davek, stroskovno2, tarifna, zaplacilo};
					fwvWriter.writeNext(rowData);
					
					curCSV.moveToNext();
				}

				if (isTest) {
					fwvWriter.writeNext(new String[]{"PREIZKUSNI NAČIN DELOVANJA"});
				}

				curCSV.close();
				fwvWriter.close();

				// There is no Excel conversion here: the fixed-width file is uploaded under
				// filename as given.
				uploadWithFallback(context, filename, f);

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			
			mDataSourceBillB.close();
		}
	}

	/**
	 * @param fromDate YYYY or YYYY-MM or YYYY-mm-dd
	 */
	public void exportMonthlyReportToExternalCSV(Context context, String filename, String fromDate, long companyId, boolean isTest) {

		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}

		File f = createFile(filename);

		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			DataSourceBill mDataSourceBill = new DataSourceBill(context);
			mDataSourceBill.open();
			try {
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// Rows come from getDaysCur and are written with seven values, from day to base0,
				// in header order.
				Cursor curCSV = mDataSourceBill.getDaysCur(companyId, fromDate, isTest, false, false);
				curCSV.moveToFirst();

				String[] headerRecord = {"Datum","Vrednost","Osnova9.5","DDV9.5","Osnova22","DDV22","Osnova0"};
				csvWrite.writeNext(headerRecord);

				while (!curCSV.isAfterLast()) {
					String[] arrStr = {
						curCSV.getString(curCSV.getColumnIndex("day")),
						curCSV.getString(curCSV.getColumnIndex("value")),
						curCSV.getString(curCSV.getColumnIndex("base9_5")),
						curCSV.getString(curCSV.getColumnIndex("tax9_5")),
						curCSV.getString(curCSV.getColumnIndex("base22")),
						curCSV.getString(curCSV.getColumnIndex("tax22")),
						curCSV.getString(curCSV.getColumnIndex("base0"))
					};

					csvWrite.writeNext(arrStr);
					curCSV.moveToNext();
				}

				if (isTest) {
					csvWrite.writeNext(new String[]{"PREIZKUSNI NAČIN DELOVANJA"});
				}

				curCSV.close();
				csvWrite.close();
				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));
			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			mDataSourceBill.close();
		}
	}

	/**
	 * @param fromDate YYYY or YYYY-MM or YYYY-mm-dd
	 */
	public void exportMonthlyReportWithPaymentsToExternalXLSX(Context context, String csvFilename, String fromDate, long companyId, boolean isTest) {
		
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}
		
		File f = createFile(csvFilename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		} else {
			DataSourceBill mDataSourceBill = new DataSourceBill(context);
			mDataSourceBill.open();
			try {
				// Same payment column handling as exportBillsToExternalCSV: names read once,
				// appended after the seven fixed columns, and filled with 0.00 when a column is
				// missing or null.
				List<String> paymentMethods = mDataSourceBill.getPaymentMethodNames();
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				Cursor curCSV = mDataSourceBill.getDaysCurAndPayments(companyId, fromDate, isTest, false, false);
				curCSV.moveToFirst();

				List<String> headerList = new ArrayList<>();
				headerList.add("Datum");
				headerList.add("Vrednost");
				headerList.add("Osnova9.5");
				headerList.add("DDV9.5");
				headerList.add("Osnova22");
				headerList.add("DDV22");
				headerList.add("Osnova0");

				for (String paymentMethod : paymentMethods) {
					headerList.add(paymentMethod);
				}

				String[] header = headerList.toArray(new String[headerList.size()]);
				csvWrite.writeNext(header);

				while (!curCSV.isAfterLast()) {
					List<String> dataList = new ArrayList<>();
					dataList.add(curCSV.getString(curCSV.getColumnIndex("day")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("value")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("base9_5")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("tax9_5")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("base22")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("tax22")));
					dataList.add(curCSV.getString(curCSV.getColumnIndex("base0")));

					for (String paymentMethod : paymentMethods) {
						int columnIndex = curCSV.getColumnIndex(paymentMethod);
						String value = (columnIndex != -1) ? curCSV.getString(columnIndex) : "0.00";
						if (value == null) {
							value = "0.00";
						}
						dataList.add(value);
					}

					String[] data = dataList.toArray(new String[dataList.size()]);
					csvWrite.writeNext(data);
					curCSV.moveToNext();
				}

				if (isTest) {
					csvWrite.writeNext(new String[]{"PREIZKUSNI NAČIN DELOVANJA"});
				}

				curCSV.close();
				csvWrite.close();
				String dest = csvFilename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			mDataSourceBill.close();
		}
	}

	public void exportBodiesToExternalCSV(Context context, String filename, String fromDate, long companyId, boolean isTest, boolean excludeZeroBills) {
		
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}
		
		File f = createFile(filename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		} else {
			DataSourceBillB mDataSourceBillB = new DataSourceBillB(context);
			mDataSourceBillB.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// excludeZeroBills is passed through, and unlike the bill exports no test marker
				// row is added at the end.
				Cursor curCSV = mDataSourceBillB.getDailyCur(companyId, fromDate, isTest, excludeZeroBills);
				curCSV.moveToFirst();
				
				String[] headerRecord = {"id","Id_bill","Id_item","Name","Price","Qty","Tax", "Discount", "Doc_num"};
				csvWrite.writeNext(headerRecord);
				
				while (!curCSV.isAfterLast()) {
					
					// cursorToRecord fills the record, and then doc_num and name are set from the
					// cursor columns of those names.
					RecordBillB rec = mDataSourceBillB.cursorToRecord(curCSV);
					rec.setDoc_num(curCSV.getString(curCSV.getColumnIndex("doc_num")));
					rec.setName(curCSV.getString(curCSV.getColumnIndex("name")));
					
					// Concatenating with an empty string turns numbers into text and a null name
					// into the text null; doc_num is added as is, so a null stays null.
					String arrStr[] ={
						rec.get_id() + "", 
						rec.getId_bill() + "",
						rec.getId_item() + "",
						rec.getName()+ "",
						rec.getPrice()+ "",
						rec.getQty()+ "",
						rec.getTax()+ "",
						rec.getDiscount()+"",
						rec.getDoc_num()
					};
					
					csvWrite.writeNext(arrStr);
					curCSV.moveToNext();
				}
				
				curCSV.close();
				csvWrite.close();
				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			
			mDataSourceBillB.close();
		}	
	}

	public String exportItemsSoldAsCSV(Context context, long companyId, String date, boolean isTest) {
		
		DataSourceBillB mDataSourceBillB = new DataSourceBillB(context);
		mDataSourceBillB.open();
		try {
		
			// The CSV is built in memory in a StringWriter rather than in a file, and date is used
			// as passed, without the widening the other exports apply.
			StringWriter sw = new StringWriter();

			CSVWriter csvWrite = new CSVWriter(sw);
			
			Cursor curCSV = mDataSourceBillB.getDailyItemsSoldForDailyDocCur(companyId, date, isTest); 
			curCSV.moveToFirst();
			
			while (!curCSV.isAfterLast()) {
				
				// Eight cells per row: name, an empty cell, qty_out, the constant kos, price, tax,
				// disct and a second constant cell. No header row is written.
				String arrStr[] ={curCSV.getString(curCSV.getColumnIndex("name")), 
						   "",
						   curCSV.getString(curCSV.getColumnIndex("qty_out")), 
						   "kos",
						   curCSV.getString(curCSV.getColumnIndex("price")),
						   curCSV.getString(curCSV.getColumnIndex("tax")),
						   curCSV.getString(curCSV.getColumnIndex("disct")),
						   "XYXY"
				};
				
				csvWrite.writeNext(arrStr);
				curCSV.moveToNext();
			}
			
			curCSV.close();
			csvWrite.close();

		} catch(IOException e){
			e.printStackTrace();
		}
		
		// The data source is closed after the try, also when an IOException was printed.
		mDataSourceBillB.close();
		
		return "TODO";	
	}
	
	public void exportItemsSoldToExternalCSV(Context context, String filename, String fromDate, long companyId, boolean isTest, boolean excludeZeroBills) {
		
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}
		
		File f = createFile(filename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		} 
		else {
			DataSourceBillB mDataSourceBillB = new DataSourceBillB(context);
			mDataSourceBillB.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				Cursor curCSV = mDataSourceBillB.getDailyItemsSoldCur(companyId, fromDate, isTest, false, excludeZeroBills);
				curCSV.moveToFirst();
				
				String[] headerRecord = {"id","name","tag","price","qty_out","val_out","disct_out"};
				csvWrite.writeNext(headerRecord);
				
				while (!curCSV.isAfterLast()) {
					
					// The header says price, but the value comes from the avg_price column. _id is
					// concatenated with an empty string, so a null id is written as the text null.
					String arrStr[] ={curCSV.getString(curCSV.getColumnIndex("_id"))+"", 
							   		  curCSV.getString(curCSV.getColumnIndex("name")), 
							   		  curCSV.getString(curCSV.getColumnIndex("tag")), 
									   curCSV.getString(curCSV.getColumnIndex("avg_price")),
							   		  curCSV.getString(curCSV.getColumnIndex("qty_out")), 
							   		  curCSV.getString(curCSV.getColumnIndex("val_out")),
									  curCSV.getString(curCSV.getColumnIndex("disct_out"))
									};
					
					csvWrite.writeNext(arrStr);
					curCSV.moveToNext();
				}
				
				curCSV.close();
				csvWrite.close();
				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			mDataSourceBillB.close();
		}
	}

	public void exportInvLogHeadsToExternalCSV(Context context, String filename) {
		
		// There is no date range here; every record returned by getAllRecordsCur is exported.
		File f = createFile(filename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			
			DataSourceInvLogH mDataSourceInvLogH = new DataSourceInvLogH(context);
			mDataSourceInvLogH.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				Cursor curCSV = mDataSourceInvLogH.getAllRecordsCur();
			
				String[] headerRecord = {"Dav st","Rac st","Rac dat","Rac ura","PE id","Blag id","Kupec","IŠ za DDV","Rac znesek","Rac 9,5% DDV","Rac 22% DDV","Plac got","Plac kart","Plac ostalo","Sprem dat","Sprem ura","Sprem st","Sprem id","Sprem razlog","Sprem upor","Sprem oseba","Rac opombe","Datum cas","Id rač"};
				csvWrite.writeNext(headerRecord);
				
				curCSV.moveToFirst();
				
				while (!curCSV.isAfterLast()) {
								
					// recordToCSVLine decides the cells and their order, so this header has to be
					// kept in step with it; false is passed as its second argument.
					ArrayList <String> arr = mDataSourceInvLogH.recordToCSVLine(mDataSourceInvLogH.cursorToRecord(curCSV), false);
					
					csvWrite.writeNext(arr.toArray(new String[arr.size()]));
					
					curCSV.moveToNext();			
				}
				
				curCSV.close();
				csvWrite.close();
				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

				
			} 
			catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake.", Toast.LENGTH_LONG).show();
			}					
			
			mDataSourceInvLogH.close();
		}
		
	}
		
	public void exportInvLogBodyToExternalCSV(Context context, String filename) {
		
		File f = createFile(filename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			
			DataSourceInvLogB mDataSourceInvLogB = new DataSourceInvLogB(context);
			mDataSourceInvLogB.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// Same flow as the heads export, using the body data source and its fifteen-column
				// header.
				Cursor curCSV = mDataSourceInvLogB.getAllRecordsCur();
			
				String[] headerRecord = {"Dav št","Rac st","Rac dat","PE id","Blag id","Post st","Post id","Post opis","Post kol","Post em","Post znesek","Post 9,5 % DDV","Post 22 % DDV","Sprem st","Post opombe"};
				csvWrite.writeNext(headerRecord);
				
				curCSV.moveToFirst();
				
				while (!curCSV.isAfterLast()) {
								
					ArrayList <String> arr = mDataSourceInvLogB.recordToCSVLine(mDataSourceInvLogB.cursorToRecord(curCSV), false);
					
					csvWrite.writeNext(arr.toArray(new String[arr.size()]));
					
					curCSV.moveToNext();			
				}
				
				curCSV.close();
				csvWrite.close();
				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

				
			} 
			catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}					
			
			mDataSourceInvLogB.close();
		}
	}


	public static void exportDatabaseToLocalStorage(Context context) {
		// tempFile is declared outside the try so the finally block can delete it after success or
		// failure; by then saveToLocalStorage has made its own copy.
		File tempFile = null;
		try {
			// The application object supplies the database name and the date string used in the
			// backup name.
			ApplicationMy app = ((ApplicationMy)context.getApplicationContext());
			String currentDBDateString = app.getCurrentDateString();
			String currentDBPath = context.getDatabasePath(app.getDatabaseName()).getPath();
			File currentDB = new File(currentDBPath);
			// A missing database file ends the export with a toast before any temporary file
			// exists, so finally has nothing to delete.
			if (!currentDB.exists()) {
				android.widget.Toast.makeText(context, "Datoteka baze podatkov ne obstaja", 
					android.widget.Toast.LENGTH_LONG).show();
				return;
			}
			// The name is varnostna_kopija_ followed by the date string and .mkv; the .mkv ending
			// is what sends saveToLocalStorage into its backup branch.
			String backupDBName = "varnostna_kopija_" + currentDBDateString + ".mkv";
			// Copy the database into a temporary file first
			tempFile = File.createTempFile("cebelca_db_backup", ".mkv");
			// transferFrom copies size bytes from position 0 of the database into the temporary
			// file, and closing each channel also closes its stream.
			try (FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(tempFile).getChannel()) {
				dst.transferFrom(src, 0, src.size());
			}
			// Save using public Downloads location with fallbacks
			new DataExporter().saveToLocalStorage(context, backupDBName, tempFile);
		} catch (Exception e) {
			// Any exception, including a failed cast of the application context, ends in a log
			// entry and a toast.
			android.util.Log.e("DataExporter", "Database export failed", e);
			android.widget.Toast.makeText(context, 
				"Prišlo je do napake pri izvozu baze podatkov: " + e.getMessage(), 
				android.widget.Toast.LENGTH_LONG).show();
		} finally {
			// Clean up temp file
			if (tempFile != null && !tempFile.delete()) {
				android.util.Log.w("DataExporter", "Could not delete temporary database backup: " + tempFile);
			}
		}
	}
	
	public static void exportDatabaseToSDCard(Context context) {
		// Delegates to the local storage export
		exportDatabaseToLocalStorage(context);
	}
	
	
	/**
	 * Overwrites the app database with the file at the given path.
	 * @param path
	 * @param context
	 * @param app
	 * @throws IOException
	 */
	public void importDatabase(String path, Context context, ApplicationMy app) throws IOException {
		// The input is opened first; if the database file then cannot be opened for writing, the
		// input is still closed by its own try.
		try (InputStream myInput = new java.io.FileInputStream(path)) {
		// Opening the database path for writing empties it first, so afterwards the file holds
		// exactly the bytes copied from the input.
		String currentDBPath = context.getDatabasePath( app.getDatabaseName() ).getPath();
		//Open the db as the output stream
		try (OutputStream myOutput = new java.io.FileOutputStream(currentDBPath)) {
		//transfer bytes from inputfile to outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read stops returning data.
		while ((length = myInput.read(buffer))>0){
		myOutput.write(buffer, 0, length);
		}
		// flushed here; the try blocks close both streams
		myOutput.flush();
		}
		}
	}

	public void importDatabaseNew(Uri uri, Context context, ApplicationMy app) throws IOException {
		// Same copy as importDatabase, but the source is a content URI opened through the
		// application's ContentResolver.
		try (InputStream myInput = app.getContentResolver().openInputStream(uri)) {

		String currentDBPath = context.getDatabasePath( app.getDatabaseName() ).getPath();
		//Open the db as the output stream
		try (OutputStream myOutput = new java.io.FileOutputStream(currentDBPath)) {
		//transfer bytes from inputfile to outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		// flushed here; the try blocks close both streams
		myOutput.flush();
		}
		}
	}
	
	public String exportItemsAsCSV(Context context, String filename) {
		
		// Excel is written directly, without a CSV step. createFile still appends .csv, so
		// items.csv gives a temporary name like cebelca_mobi_items.xls, then digits, then .csv,
		// while the upload uses items.xls.
		File f = createFile(filename.replace(".csv", ".xls"));
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		} else {
			
			DataSourceItem mDataSourceItem = new DataSourceItem(context);
			mDataSourceItem.open();
			
			try {
				
 				ExportGenerator exportGenerator = new ExportGenerator();
				// setupXLS must report OK before any row is written; anything else becomes an
				// IOException and ends in the error toast.
				if (exportGenerator.setupXLS(f) != ExportGenerator.Errors.OK) throw new IOException("Excel export storage is unavailable");
				Cursor curCSV = mDataSourceItem.getAllRecordsCur();
				curCSV.moveToFirst();
				// Four columns: name, tax rate, gross price and group tag.
				exportGenerator.writeLine("Naziv", "DDV", "Bruto Cena", "Skupina");
				
				while (!curCSV.isAfterLast()) {
					// The item table keeps the net price; the column is the gross one.
					exportGenerator.writeLine(curCSV.getString(curCSV.getColumnIndex("name")), 
							 curCSV.getDouble(curCSV.getColumnIndex("tax")), 
							 MyUtils.calcGrossPrice(curCSV.getDouble(curCSV.getColumnIndex("price")), curCSV.getDouble(curCSV.getColumnIndex("tax"))), 
							 curCSV.getString(curCSV.getColumnIndex("tag")));

					curCSV.moveToNext();			

				}
				
				curCSV.close();
				// saveFile writes the workbook to f, and only an OK result lets the upload start.
				if (exportGenerator.saveFile() != ExportGenerator.Errors.OK) {
					throw new IOException("Failed to write Excel export");
				}
				uploadWithFallback(context, filename.replace(".csv", ".xls"), f);
			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			
			mDataSourceItem.close();
		}
		
		// The empty string is returned in every case; outcomes are reported by toast.
		return "";
	}
	
	public void exportSoldByOperatorsToExternalCSV(Context context, String filename, String fromDate, long companyId, boolean isTest, boolean excludeZeroBills) {
		
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}
		
		File f = createFile(filename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		} 
		else {
			DataSourceBillB mDataSourceBillB = new DataSourceBillB(context);
			mDataSourceBillB.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// The third argument is 1 here and 2 in exportSoldByGroupsToExternalCSV; the rest
				// of the flow is the same, with the identifier read from ident.
				Cursor curCSV = mDataSourceBillB.getDailySoldByCur(companyId, fromDate, 1, isTest, excludeZeroBills);
				curCSV.moveToFirst();

				String[] headerRecord = {"id_operator","operator_name","qty_out","val_out","disct_out"};
				csvWrite.writeNext(headerRecord);

				while (!curCSV.isAfterLast()) {

					String arrStr[] ={curCSV.getString(curCSV.getColumnIndex("ident"))+"",
							curCSV.getString(curCSV.getColumnIndex("operator_name")),
							curCSV.getString(curCSV.getColumnIndex("qty_out")),
							curCSV.getString(curCSV.getColumnIndex("val_out")),
							curCSV.getString(curCSV.getColumnIndex("disct_out"))
					};

					csvWrite.writeNext(arrStr);
					curCSV.moveToNext();
				}

				curCSV.close();
				csvWrite.close();

				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}

			mDataSourceBillB.close();
		}
	}

	public void exportSoldByGroupsToExternalCSV(Context context, String filename, String fromDate, long companyId, boolean isTest, boolean excludeZeroBills) {
		
		if (fromDate.length() == 7) { // YYYY-MM
			fromDate = fromDate + "-01";
		}
		if (fromDate.length() == 4) { // YYYY
			fromDate = fromDate + "-01-01";
		}
		
		File f = createFile(filename);
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		} 
		else {
			DataSourceBillB mDataSourceBillB = new DataSourceBillB(context);
			mDataSourceBillB.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// Called with 2, and the group label comes from the tag column.
				Cursor curCSV = mDataSourceBillB.getDailySoldByCur(companyId, fromDate, 2, isTest, excludeZeroBills);
				curCSV.moveToFirst();

				String[] headerRecord = {"id","group","qty_out","val_out","disct_out"};
				csvWrite.writeNext(headerRecord);

				while (!curCSV.isAfterLast()) {

					String arrStr[] ={
						curCSV.getString(curCSV.getColumnIndex("ident")),
						curCSV.getString(curCSV.getColumnIndex("tag")), 
						curCSV.getString(curCSV.getColumnIndex("qty_out")),
						curCSV.getString(curCSV.getColumnIndex("val_out")),
						curCSV.getString(curCSV.getColumnIndex("disct_out"))
					};

					csvWrite.writeNext(arrStr);
					curCSV.moveToNext();
				}

				curCSV.close();
				csvWrite.close();

				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}

			mDataSourceBillB.close();
		}
	}
	
	/**
	 * Exports fiscal report heads, from fromDate until now.
	 */
	public void exportFiscalReportHeadsToExternalCSV(Activity activity, String filename, String fromDate, long companyId, boolean isTest) {
		
		// This export writes to the fixed internal file xlss/temp1, reused on each run, and
		// convertCsvToXls deletes it after a successful conversion. fromDate is used as passed,
		// without widening.
		File f = createInternalXlssFile(activity, "temp1");
		if (f == null) {
			Toast.makeText(activity, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			DataSourceBill mDataSourceBill = new DataSourceBill(activity);
			mDataSourceBill.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// Up to now, in the form that finalized bills are dated in.
				String toDate = MyUtils.getCurrentTimeISO();
					
				Cursor curCSV = mDataSourceBill.getFiscalReportHeadsCur(fromDate, toDate, companyId);
				curCSV.moveToFirst();

				String[] headerRecord = {"Dav st","Rac dat","Rac cas","Rac nac","Racst pp","Racst en","Racst zap","Kupec","Kupec id",
				  "Rac vred","Rac povr","Rac plac","Plac got","Plac kart","Plac ostalo","Dav st zav","Rac 9,5 % DDV osn","Rac 9,5 % DDV",
				  "Rac 22 % DDV osn","Rac 22 % DDV","Rac 8 % pav osn","Rac 8 % pav","Rac davki ostalo","Rac oprosc","Rac dob76a","Rac neobd",
				  "Rac poseb","Oper oznaka","Oper dav st","Zoi","Eor","Eor nakn","Sprem racst pp","Sprem racst en","Sprem racst zap",
				  "Sprem rac dat","Sprem rac cas","Sprem vkr st","Sprem vkr set","Sprem vkr ser","Sprem vkr dat","Sprem nep dat","Sprem nep cas","Sprem nep st","Rac opombe"};
				
				csvWrite.writeNext(headerRecord);
				
				while (!curCSV.isAfterLast()) {
				
					// Each cursor column has the same name as its header label, so values are read
					// by those labels in header order; a new column has to be added to both lists.
					String arrStr[] ={ 
							curCSV.getString(curCSV.getColumnIndex("Dav st")),
							curCSV.getString(curCSV.getColumnIndex("Rac dat")),
							curCSV.getString(curCSV.getColumnIndex("Rac cas")),
							curCSV.getString(curCSV.getColumnIndex("Rac nac")),
							curCSV.getString(curCSV.getColumnIndex("Racst pp")),
							curCSV.getString(curCSV.getColumnIndex("Racst en")),
							curCSV.getString(curCSV.getColumnIndex("Racst zap")),
							curCSV.getString(curCSV.getColumnIndex("Kupec")),
							curCSV.getString(curCSV.getColumnIndex("Kupec id")),
							curCSV.getString(curCSV.getColumnIndex("Rac vred")),
							curCSV.getString(curCSV.getColumnIndex("Rac povr")),
							curCSV.getString(curCSV.getColumnIndex("Rac plac")),
							curCSV.getString(curCSV.getColumnIndex("Plac got")),
							curCSV.getString(curCSV.getColumnIndex("Plac kart")),
							curCSV.getString(curCSV.getColumnIndex("Plac ostalo")),
							
							curCSV.getString(curCSV.getColumnIndex("Dav st zav")),
							curCSV.getString(curCSV.getColumnIndex("Rac 9,5 % DDV osn")),
							curCSV.getString(curCSV.getColumnIndex("Rac 9,5 % DDV")),
							curCSV.getString(curCSV.getColumnIndex("Rac 22 % DDV osn")),
							curCSV.getString(curCSV.getColumnIndex("Rac 22 % DDV")),
							curCSV.getString(curCSV.getColumnIndex("Rac 8 % pav osn")),
							curCSV.getString(curCSV.getColumnIndex("Rac 8 % pav")),
							curCSV.getString(curCSV.getColumnIndex("Rac davki ostalo")),
							curCSV.getString(curCSV.getColumnIndex("Rac oprosc")),
							curCSV.getString(curCSV.getColumnIndex("Rac dob76a")),
							curCSV.getString(curCSV.getColumnIndex("Rac neobd")),
							curCSV.getString(curCSV.getColumnIndex("Rac poseb")),		
							
							curCSV.getString(curCSV.getColumnIndex("Oper oznaka")),
							curCSV.getString(curCSV.getColumnIndex("Oper dav st")),
							curCSV.getString(curCSV.getColumnIndex("Zoi")),
							curCSV.getString(curCSV.getColumnIndex("Eor")),
							curCSV.getString(curCSV.getColumnIndex("Eor nakn")),
							
							curCSV.getString(curCSV.getColumnIndex("Sprem racst pp")),
							curCSV.getString(curCSV.getColumnIndex("Sprem racst en")),
							curCSV.getString(curCSV.getColumnIndex("Sprem racst zap")),
							curCSV.getString(curCSV.getColumnIndex("Sprem rac dat")),
							curCSV.getString(curCSV.getColumnIndex("Sprem rac cas")),
							curCSV.getString(curCSV.getColumnIndex("Sprem vkr st")),
							curCSV.getString(curCSV.getColumnIndex("Sprem vkr set")),
							curCSV.getString(curCSV.getColumnIndex("Sprem vkr ser")),
							curCSV.getString(curCSV.getColumnIndex("Sprem vkr dat")),
							
							curCSV.getString(curCSV.getColumnIndex("Sprem nep dat")),
							curCSV.getString(curCSV.getColumnIndex("Sprem nep cas")),
							curCSV.getString(curCSV.getColumnIndex("Sprem nep st")),
							curCSV.getString(curCSV.getColumnIndex("Rac opombe"))
						};

						csvWrite.writeNext(arrStr);
						curCSV.moveToNext();
					}
					

				curCSV.close();
				csvWrite.close();

				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(activity, dest, convertCsvToXls(activity, dest, f));

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(activity, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			mDataSourceBill.close();
		}
	}
	
	public boolean sendFileToWriteTo(Activity activity, String filename, File file) {
	    Uri uri = null;
	    // The file is shared through the FileProvider authority made of the package name plus
	    // .fileprovider, so it must lie under a path that provider exposes.
	    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

	    if (uri == null) return false;
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    // The intent targets one fixed component in another package. resolveActivity returns null
	    // when that app is not installed, and then only a toast is shown.
	    intent.setComponent( new ComponentName("com.alnedor.cebelcaxls", "com.alnedor.cebelcaxls.ConvertStrActivity") );
	    if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
           // if package isn't found
           Toast.makeText(activity, "No app installed that can perform this action", Toast.LENGTH_SHORT).show();
	    }
	    else {
	    	// Read and write grants let the receiving activity use the URI in both directions. The
	    	// data and destination extras carry the fixed value - and filename carries the name.
	    	intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	   
			intent.setDataAndType(uri, "application/vnd.ms-excel");
	    
			intent.putExtra("data", "-");
			intent.putExtra("destination", "-");
			intent.putExtra("filename", filename);
	    
    	 	activity.startActivityForResult(intent, ACTIVITY_RESULT_CSV2XLS);
	    }
 
	    // false is returned on both paths; the outcome of a started activity arrives back with the
	    // request code ACTIVITY_RESULT_CSV2XLS.
	    return false;
	}

	public void retrieveFromDropboxIfLinked(Context context, String filename, File f) throws IOException {
	}

	public void exportFiscalReportBodiesToExternalCSV(Context context, String filename, String fromDate, long companyId, boolean isTest) {
		
		// Uses a temporary file from createFile, unlike the heads export with its fixed internal
		// file; fromDate is used as passed.
		File f = createFile(filename);
		
		if (f == null) {
			Toast.makeText(context, "Prišlo je do težave.", Toast.LENGTH_LONG).show();
		}
		else {
			DataSourceBill mDataSourceBill = new DataSourceBill(context);
			mDataSourceBill.open();
			try {
				
				CSVWriter csvWrite = new CSVWriter(new FileWriter(f));

				// Same range as the heads export: from fromDate until now.
				String toDate = MyUtils.getCurrentTimeISO();
					
				Cursor curCSV = mDataSourceBill.getFiscalReportBodies(fromDate, toDate, companyId);
				curCSV.moveToFirst();

				String[] headerRecord = {"Dav st","Rac dat","Rac cas","Racst pp","Racst en","Racst zap","Dav st zav","Post id","Post opis",
				"Post kol","Post em","Post em cena","Post vrednost","Post 9,5 % DDV","Post 22 % DDV","Post 8 % pav","Post davki ostalo",
				"Post oprosc","Post dob76a","Post poseb","Sprem nep st","Post opombe"};
				
				csvWrite.writeNext(headerRecord);
				
				while (!curCSV.isAfterLast()) {

                    // Values are read by their header labels in header order, as in the heads
                    // export.
                    String arrStr[] ={ 
						curCSV.getString(curCSV.getColumnIndex("Dav st")),
						curCSV.getString(curCSV.getColumnIndex("Rac dat")),
						curCSV.getString(curCSV.getColumnIndex("Rac cas")),
						curCSV.getString(curCSV.getColumnIndex("Racst pp")),
						curCSV.getString(curCSV.getColumnIndex("Racst en")),
						curCSV.getString(curCSV.getColumnIndex("Racst zap")),
						curCSV.getString(curCSV.getColumnIndex("Dav st zav")),
						curCSV.getString(curCSV.getColumnIndex("Post id")),
						curCSV.getString(curCSV.getColumnIndex("Post opis")),
						curCSV.getString(curCSV.getColumnIndex("Post kol")),
						curCSV.getString(curCSV.getColumnIndex("Post em")),
						curCSV.getString(curCSV.getColumnIndex("Post em cena")),
						curCSV.getString(curCSV.getColumnIndex("Post vrednost")),
						curCSV.getString(curCSV.getColumnIndex("Post 9,5 % DDV")),
						curCSV.getString(curCSV.getColumnIndex("Post 22 % DDV")),
						curCSV.getString(curCSV.getColumnIndex("Post 8 % pav")),
						curCSV.getString(curCSV.getColumnIndex("Post davki ostalo")),
						curCSV.getString(curCSV.getColumnIndex("Post oprosc")),		
						curCSV.getString(curCSV.getColumnIndex("Post dob76a")),
						curCSV.getString(curCSV.getColumnIndex("Post poseb")),
						
						curCSV.getString(curCSV.getColumnIndex("Sprem nep st")),		
						curCSV.getString(curCSV.getColumnIndex("Post opombe"))
					};

					csvWrite.writeNext(arrStr);
					curCSV.moveToNext();
				}
				
				curCSV.close();
				csvWrite.close();
				String dest = filename.replace(".csv", ".xls");
				uploadWithFallback(context, dest, convertCsvToXls(context, dest, f));

			} catch(IOException e){
				e.printStackTrace();
				Toast.makeText(context, "Prišlo je do napake", Toast.LENGTH_LONG).show();
			}
			mDataSourceBill.close();
		}
	}

}
