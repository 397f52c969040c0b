/*
 * Lets the user pick one document through the system document picker and copies it into the app's
 * cache folder "document_imports". The copy runs on a background thread owned by a retained
 * ImportModel, so it survives rotation. On success the activity returns RESULT_OK with the copy's
 * absolute path in the "result" extra; otherwise it finishes with RESULT_CANCELED, after a toast
 * if the copy failed. The copy is accepted only if its display name ends with the "extension"
 * extra (".p12" when absent), it is non-empty, and it is at most 256 MB. The saved "copying" flag
 * detects a copy lost when the process was killed, and deleteStagedFile lets callers remove a
 * returned file from that folder.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Copies the selected document (a P12 certificate by default) to private storage and returns its path.
 */
public class ActivityChooserCert extends ComponentActivity {
    /**
     * Request code that onActivityResult uses to recognise the picker's answer.
     */
    private static final int PICK_DOCUMENT = 4809;

    /**
     * Taken from ViewModelProvider, so the same instance, with its running copy and last result,
     * is handed back after a configuration change.
     */
    private ImportModel model;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every early finish (back press, picker cancelled, missing picker,
        // failed copy) reports a cancellation.
        setResult(RESULT_CANCELED);

        TextView progress = new TextView(this);
        progress.setText("Izberite dokument. Med branjem datoteke počakajte …");
        progress.setPadding(24, 24, 24, 24);
        setContentView(progress);

        model = new ViewModelProvider(this).get(ImportModel.class);
        // LiveData keeps its last value, so an activity recreated after the copy finished still
        // receives the result and finishes. An error leaves RESULT_CANCELED in place.
        model.result.observe(this, result -> {
            if (result.error != null) {
                Toast.makeText(this, result.error, Toast.LENGTH_LONG).show();
            } else {
                Intent out = new Intent();
                out.putExtra("result", result.file.getAbsolutePath());
                setResult(RESULT_OK, out);
            }
            finish();
        });

        // The picker is launched only on the first creation; on recreation the retained model
        // continues the work.
        if (savedInstanceState == null) {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType("*/*");
            picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(picker, PICK_DOCUMENT);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Sistemski izbirnik dokumentov ni na voljo.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (savedInstanceState.getBoolean("copying") && !model.started) {
            Toast.makeText(this, "Branje je bilo prekinjeno. Ponovno izberite dokument.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records whether a copy was under way, for the check in onCreate.
        outState.putBoolean("copying", model.started);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_DOCUMENT) return;
        Uri source = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || source == null) {
            finish(); // preserves RESULT_CANCELED set at startup
            return;
        }
        // The extension must include its dot, because it is matched as a plain suffix of the
        // display name.
        String extension = getIntent().getStringExtra("extension");
        if (extension == null) extension = ".p12";
        model.copy(source, extension);
    }

    /**
     * Deletes a file only if its direct parent is the document_imports cache folder. Both paths
     * are compared in canonical form, so a path that resolves anywhere else is left alone. A null
     * name or an IOException does nothing.
     */
    public static void deleteStagedFile(Context context, String filename) {
        if (filename == null) return;
        try {
            File candidate = new File(filename).getCanonicalFile();
            File imports = new File(context.getCacheDir(), "document_imports").getCanonicalFile();
            if (imports.equals(candidate.getParentFile())) candidate.delete();
        } catch (IOException ignored) {
        }
    }

    public static class ImportModel extends AndroidViewModel {
        /**
         * Receives exactly one ImportResult per copy, posted from the worker thread.
         */
        final MutableLiveData<ImportResult> result = new MutableLiveData<>();
        /**
         * Read and written on the main thread only; it makes copy run at most once per model.
         */
        boolean started;
        /**
         * Volatile because onCleared sets it on the main thread while the worker thread polls it.
         */
        private volatile boolean abandoned;

        public ImportModel(@NonNull Application application) {
            super(application);
        }

        void copy(Uri source, String extension) {
            // A second call returns without starting another thread.
            if (started) return;
            started = true;
            new Thread(() -> {
                File destination = null;
                try {
                    String displayName;
                    try (Cursor cursor = getApplication().getContentResolver().query(
                            source, new String[] {OpenableColumns.DISPLAY_NAME},
                            null, null, null)) {
                        // A null cursor or no row gives a null name, which the next check rejects.
                        displayName = cursor != null && cursor.moveToFirst()
                                ? cursor.getString(0) : null;
                    }
                    // Case-insensitive suffix test: "Cert.P12" passes with ".p12", while
                    // "cert.pfx" or a nameless document fails.
                    if (displayName == null || !displayName.toLowerCase(Locale.ROOT)
                            .endsWith(extension.toLowerCase(Locale.ROOT)))
                        throw new IOException("Izberite dokument " + extension + ".");

                    File imports = new File(getApplication().getCacheDir(), "document_imports");
                    if (!imports.isDirectory() && !imports.mkdirs())
                        throw new IOException("Ni prostora za dokument.");
                    // Prunes earlier staged copies whose names start with "selected-" and that are
                    // older than seven days (7 × 86,400,000 ms = 604,800,000 ms).
                    File[] old = imports.listFiles();
                    if (old != null) for (File f : old)
                        if (f.getName().startsWith("selected-") && f.isFile()
                                && System.currentTimeMillis() - f.lastModified() > 7L * 86_400_000L)
                            f.delete();
                    // The "selected-" prefix of this temporary name is what the pruning above
                    // matches.
                    destination = File.createTempFile("selected-", ".tmp", imports);
                    try (InputStream input = getApplication().getContentResolver().openInputStream(source);
                         FileOutputStream output = new FileOutputStream(destination)) {
                        if (input == null) throw new IOException("Dokumenta ni mogoče odpreti.");
                        byte[] buffer = new byte[8192];
                        // Limit is 268,435,456 bytes. It is checked before each write, so the
                        // staged file never grows beyond it.
                        long written = 0, limit = 256L * 1024L * 1024L;
                        for (;;) {
                            int count = input.read(buffer);
                            if (count == -1) break;
                            // Checked once per chunk, so clearing the model stops a long copy at
                            // the next read.
                            if (abandoned) throw new IOException("Branje preklicano.");
                            written += count;
                            if (written > limit) throw new IOException("Dokument presega 256 MB.");
                            output.write(buffer, 0, count);
                        }
                        if (written == 0) throw new IOException("Izbrani dokument je prazen.");
                    }
                    // The lambda's this is the model, and onCleared synchronizes on the same
                    // instance. Either the result is posted before clearing, or the file is
                    // deleted and nothing is posted.
                    synchronized (this) {
                        if (abandoned) destination.delete();
                        else result.postValue(new ImportResult(destination, null));
                    }
                } catch (IOException | RuntimeException e) {
                    if (destination != null) destination.delete();
                    if (!abandoned)
                        result.postValue(new ImportResult(null,
                                "Dokumenta ni mogoče prebrati. Izberite datoteko " + extension + " (do 256 MB) ter preverite dostop in prostor."));
                }
            }, "document-import-copy").start();
        }

        @Override
        protected synchronized void onCleared() {
            abandoned = true;
            super.onCleared();
        }
    }

    /**
     * Each construction site sets exactly one field: the file on success, or the error text on
     * failure.
     */
    static final class ImportResult {
        final File file;
        final String error;

        ImportResult(File file, String error) {
            this.file = file;
            this.error = error;
        }
    }
}
