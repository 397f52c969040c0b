/*
 * Builds a monthly ledger XML file and places it in the public Downloads folder after the user
 * confirms. show reads firm, location and test mode from app state when the dialog opens and
 * passes them, with the period cut to seven characters, to start. start checks the storage
 * permission on systems before API 29, blocks concurrent runs with a static flag, and loads,
 * writes and publishes on a background thread. The XML is written to a cache temp file first,
 * copied out by publish, and the resulting URI is offered for sharing from a result dialog on the
 * UI thread.
 */
package com.alnedor.cebelcamobi.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alnedor.cebelcamobi.ApplicationMy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Starts the manual monthly VOD export and presents the stored Downloads URI. */
public final class VodMonthlyExportAction {
    /**
     * Process-wide guard shared by every activity: it is claimed in start before the worker begins
     * and cleared in the worker's finally block, so a second tap during an export only shows a
     * toast.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private VodMonthlyExportAction() {
    }

    /**
     * Nothing is exported until the positive button is pressed, and the cancel button does
     * nothing.
     */
    public static void show(Activity activity, ApplicationMy app, String period) {
        // Periods shorter than seven characters are ignored silently, and longer ones keep only
        // their first seven characters.
        if (period == null || period.length() < 7) return;
        final String monthPeriod = period.substring(0, 7);
        // These values are read now rather than on confirm, so switching firm or location while
        // the dialog is open does not change what gets exported.
        final long firmId = app.state.getId_firm();
        final long locationId = app.state.getId_location();
        final boolean testMode = app.state.isTest_mode();
        new AlertDialog.Builder(activity)
                .setTitle("Izvoz VOD XML — " + monthPeriod)
                .setMessage((testMode ? "Trenutno ste v testnem načinu\n\n" : "")
                        + "Izvoz za trenutno podjetje in poslovni prostor v Downloads.\n\n"
                        + "Gotovina → 1000, Kartica → 1600, drugi načini in neplačano → 1200. "
                        + "Preslikava uporablja imeni načinov plačila Gotovina in Kartica.\n\n"
                        + "Potrošniki se združijo po dnevih; računi z davčno številko kupca "
                        + "se izvozijo posamezno. Izvoz se ustavi ob neusklajenih zneskih "
                        + "ali nepodprtih primerih. Združevanje potrošniških dobropisov še ni omogočeno.\n\n"
                        + "Ponovni uvoz istega meseca lahko podvoji knjižbe v računovodstvu.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Izvozi", (dialog, which) ->
                        start(activity, firmId, locationId, monthPeriod, testMode))
                .show();
    }

    private static void start(Activity activity, long firmId, long locationId,
            String period, boolean testMode) {
        // Before API 29 the file is written through a plain File path, which needs the runtime
        // storage permission; this branch only informs the user and returns.
        if (Build.VERSION.SDK_INT < 29
                && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(activity)
                    .setMessage("Za shranjevanje v Downloads dovolite dostop do shrambe "
                            + "v nastavitvah aplikacije in nato ponovite izvoz.")
                    .setPositiveButton("V redu", null).show();
            return;
        }
        // compareAndSet checks and claims in one atomic step, so two quick confirmations cannot
        // both start a worker.
        if (!RUNNING.compareAndSet(false, true)) {
            Toast.makeText(activity, "VOD izvoz že poteka.", Toast.LENGTH_LONG).show();
            return;
        }
        // The worker uses the application context for loading, cache access and publishing, while
        // the activity is still needed at the end for the result dialog.
        final Context appContext = activity.getApplicationContext();
        Toast.makeText(appContext, "Pripravljam VOD XML …", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File file = null;
            String message;
            Uri openUri = null;
            try {
                // Any exception from loading, writing or publishing ends in the catch below and
                // becomes the failure message.
                List<VodXmlExporter.Document> documents = new VodMonthlyData().load(
                        appContext, firmId, locationId, period, testMode);
                // Staging in the app cache means a failed write never leaves a partial file in
                // Downloads.
                file = File.createTempFile("vod-", ".xml", appContext.getCacheDir());
                try (Writer out = new OutputStreamWriter(
                        new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    // The test flag makes the exporter add a TestFile marker after the header.
                    new VodXmlExporter().write(out, "2.66", "Cebelca MOBI", documents, testMode);
                }
                // The millisecond suffix keeps names distinct between runs, which matters because
                // the legacy publish path refuses to overwrite an existing file; firm 12 and
                // location 3 in test mode give VOD_TEST_12_3_<period>_<millis>.xml.
                String name = (testMode ? "VOD_TEST_" : "VOD_")
                        + firmId + "_" + locationId + "_" + period
                        + "_" + System.currentTimeMillis() + ".xml";
                openUri = publish(appContext, file, name);
                message = "Shranjeno v Downloads/" + name + " (" + documents.size() + " dokumentov).";
            } catch (Exception e) {
                // Falls back to the exception's simple class name when it has no message.
                String detail = e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage();
                message = "VOD izvoz ni uspel: " + detail;
            } finally {
                // The final XML has either been copied into Downloads or the export has
                // failed; in both cases this temporary copy must not linger in Cache.
                if (file != null) file.delete();
                // The flag is cleared before the result is shown, so a new export may start while
                // the result dialog is still open.
                RUNNING.set(false);
            }
            String resultMessage = message;
            Uri shareUri = openUri;
            activity.runOnUiThread(() -> {
                // If the activity is gone, only a toast on the application context reports the
                // outcome, and no share option is offered.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    Toast.makeText(appContext, resultMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog.Builder result = new AlertDialog.Builder(activity)
                        .setTitle("VOD XML").setMessage(resultMessage)
                        .setPositiveButton("V redu", null);
                // Share is offered only on success, because openUri stays null whenever publishing
                // did not return.
                if (shareUri != null) {
                    result.setNeutralButton("Deli …", (dialog, which) ->
                            share(activity, shareUri));
                }
                result.show();
            });
        }, "vod-month-export").start();
    }

    /**
     * Sets the URI both as EXTRA_STREAM and as ClipData together with the read-grant flag, so the
     * receiving app can open the MediaStore or FileProvider URI.
     */
    private static void share(Activity activity, Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/xml");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.setClipData(ClipData.newRawUri("VOD XML", uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send, "Deli VOD XML"));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity,
                    "Datoteka je shranjena v Downloads, vendar je ni mogoče deliti.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Publishes into Downloads with MediaStore on Android 10+ and a staged file rename on older systems. */
    static Uri publish(Context context, File source, String displayName) throws IOException {
        // The entry is inserted with IS_PENDING set to 1 so it stays hidden until the bytes are
        // written and is then switched to 0. If any step fails, the row is deleted and the
        // original exception is rethrown, with any cleanup failure attached as suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/xml");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Downloads ni na voljo.");
            try {
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    if (out == null) throw new IOException("Datoteke ni mogoče odpreti.");
                    copy(source, out);
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // Exactly one updated row counts as success; anything else is treated as failure,
                // which removes the entry.
                if (context.getContentResolver().update(uri, values, null, null) != 1) {
                    throw new IOException("Datoteke ni mogoče objaviti.");
                }
                return uri;
            } catch (IOException | RuntimeException e) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (RuntimeException cleanup) {
                    e.addSuppressed(cleanup);
                }
                throw e;
            }
        }
        File downloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        if (!downloads.isDirectory() && !downloads.mkdirs())
            throw new IOException("Downloads ni na voljo.");
        // The copy goes to a temp name in the same folder, so the final name appears only through
        // a rename of complete content.
        File staged = File.createTempFile("vod-", ".tmp", downloads);
        File target = new File(downloads, displayName);
        try {
            try (OutputStream out = new FileOutputStream(staged)) { copy(source, out); }
            // An existing target is never overwritten; that case and a failed rename both raise.
            if (target.exists() || !staged.renameTo(target))
                throw new IOException("Datoteke ni mogoče shraniti.");
            // FileProvider resolves this only when a provider is registered for the package name
            // plus ".fileprovider".
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", target);
        } finally {
            // After a successful rename the staged file no longer exists, so this delete only
            // removes leftovers from a failure.
            staged.delete();
        }
    }

    /**
     * Copies in 8 KB chunks and closes only the input; the caller owns and closes the output
     * stream.
     */
    private static void copy(File source, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
    }
}
