/*
 * Records each saved export against the activity that saved it and, after a short quiet period,
 * shows one dialog listing the batched files with a button to share them. saved() looks for an
 * Activity in the context's wrapper chain; without one it only shows a toast. Otherwise, on the
 * main thread, it appends the file to that activity's Pending queue in a weak map and reschedules
 * the Pending run. Pending.run takes a snapshot of the queue, shows the dialog, and on dismiss
 * either drops its map entry or reposts itself if more files arrived meanwhile. The share button
 * builds a content-URI send intent with shareIntent and opens it through a chooser.
 */
package com.alnedor.cebelcamobi.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/** Collects saved export files per activity and offers to share them. */
public final class ExportShareOffer {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final WeakHashMap<Activity, Pending> PENDING = new WeakHashMap<>();

    private ExportShareOffer() { }

    /**
     * Compares the extension case-insensitively using Locale.ROOT, so "Report.XLSX" matches the
     * first branch; any unlisted extension falls back to application/octet-stream, and name must
     * not be null.
     */
    public static String mimeType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (n.endsWith(".xls")) return "application/vnd.ms-excel";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".xml")) return "application/xml";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /**
     * Can be called from any thread, because every activity and UI step is posted to the main
     * looper.
     */
    public static void saved(Context context, String name, Uri uri) {
        Activity activity = activity(context);
        if (activity == null) {
            // With no activity there is nothing to host a dialog, so only a toast is shown, using
            // the application context.
            MAIN.post(() -> Toast.makeText(context.getApplicationContext(),
                "Datoteka shranjena v Downloads: " + name, Toast.LENGTH_LONG).show());
            return;
        }
        // The weak reference keeps the queued post from holding a finished activity in memory.
        WeakReference<Activity> ref = new WeakReference<>(activity);
        MAIN.post(() -> {
            Activity owner = ref.get();
            // The activity may have gone away between posting and running, in which case the file
            // is dropped.
            if (owner == null || owner.isFinishing() || owner.isDestroyed()) return;
            Pending pending = PENDING.get(owner);
            // PENDING is only read and written inside main-looper callbacks, so this get-then-put
            // cannot race.
            if (pending == null) { pending = new Pending(owner); PENDING.put(owner, pending); }
            String shownName = name;
            // Prefers the provider's display name; a null cursor, no row, a null column or a
            // RuntimeException keeps the name that was passed in.
            try (Cursor cursor = owner.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    shownName = cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
                // Fall back to the given file name.
            }
            pending.files.add(new Saved(shownName, uri));
            // Debounce: every save cancels the scheduled run and schedules it again 350 ms later,
            // so saves at 0 and 200 ms produce a single dialog at about 550 ms.
            MAIN.removeCallbacks(pending);
            MAIN.postDelayed(pending, 350);
        });
    }

    /**
     * Follows getBaseContext() until it reaches an Activity; it stops at a context that is not a
     * wrapper, or at a wrapper that returns itself, so the loop always ends, and it returns null
     * when no activity is found.
     */
    private static Activity activity(Context context) {
        for (Context c = context; c instanceof ContextWrapper; ) {
            if (c instanceof Activity) return (Activity) c;
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) break;
            c = base;
        }
        return null;
    }

    /** Builds a non-persistent content-URI share intent; no filesystem path is used. */
    static Intent shareIntent(List<Uri> uris, List<String> names) {
        // Both lists must be non-empty and the same length, and every URI must use the content
        // scheme; otherwise IllegalArgumentException is thrown before any intent is returned.
        if (uris.isEmpty() || uris.size() != names.size()) {
            throw new IllegalArgumentException("Missing share files");
        }
        // One file uses ACTION_SEND with a single EXTRA_STREAM, and more than one uses
        // ACTION_SEND_MULTIPLE with an array list.
        Intent share = new Intent(uris.size() == 1
            ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        String common = mimeType(names.get(0));
        ArrayList<Uri> streamUris = new ArrayList<>();
        // ClipData holds every URI so that the read-permission flag reaches all of them; the first
        // URI is added here, which is why the loop only adds items for i > 0.
        ClipData clip = ClipData.newRawUri("Izvoz", uris.get(0));
        for (int i = 0; i < uris.size(); ++i) {
            Uri uri = uris.get(i);
            if (!"content".equals(uri.getScheme())) {
                throw new IllegalArgumentException("Sharing requires content URIs");
            }
            if (!common.equals(mimeType(names.get(i)))) common = "*/*";
            streamUris.add(uri);
            if (i > 0) clip.addItem(new ClipData.Item(uri));
        }
        share.setType(common);
        share.setClipData(clip);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) share.putExtra(Intent.EXTRA_STREAM, streamUris.get(0));
        else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streamUris);
        return share;
    }

    /**
     * Splits the saved files into the parallel lists that shareIntent expects. A chooser that
     * cannot be started, or a SecurityException, turns into a toast instead of a crash.
     */
    private static void share(Activity activity, List<Saved> files) {
        List<Uri> uris = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Saved file : files) { uris.add(file.uri); names.add(file.name); }
        Intent share = shareIntent(uris, names);
        try {
            activity.startActivity(Intent.createChooser(share, "Deli izvoz"));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(activity,
                "Datoteke so shranjene, vendar jih ni mogoče deliti.", Toast.LENGTH_LONG).show();
        }
    }

    private static final class Saved {
        final String name; final Uri uri;
        Saved(String name, Uri uri) { this.name = name; this.uri = uri; }
    }

    /**
     * Acts as both the per-activity queue and the delayed Runnable that shows it; showing prevents
     * a second dialog while one is open.
     */
    private static final class Pending implements Runnable {
        final List<Saved> files = new ArrayList<>();
        final WeakReference<Activity> owner;
        boolean showing;

        Pending(Activity owner) { this.owner = new WeakReference<>(owner); }

        @Override public void run() {
            Activity activity = owner.get();
            if (activity == null) return;
            // For a finishing activity the map entry is removed and any queued files are
            // discarded.
            if (activity.isFinishing() || activity.isDestroyed()) {
                PENDING.remove(activity); return;
            }
            // Files saved while a dialog is open wait in files until the dismiss listener reposts
            // this runnable.
            if (showing || files.isEmpty()) return;
            // The share button uses this snapshot, so it shares exactly the files listed in the
            // dialog even though files keeps filling up.
            List<Saved> snapshot = new ArrayList<>(files);
            files.clear();
            showing = true;
            StringBuilder message = new StringBuilder("Shranjeno v Downloads:\n");
            boolean containsBackup = false;
            for (Saved file : snapshot) {
                message.append(file.name).append('\n');
                // Any .mkv name, in any letter case, adds the warning paragraph after the list.
                containsBackup |= file.name.toLowerCase(Locale.ROOT).endsWith(".mkv");
            }
            if (containsBackup) {
                message.append("\nVarnostna kopija vsebuje podatke aplikacije. Delite jo samo z zaupanja vrednim prejemnikom.");
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Izvoz").setMessage(message.toString())
                .setPositiveButton("V redu", null)
                .setNeutralButton("Deli …", (d, w) -> share(activity, snapshot))
                .create();
            // Dismissal clears showing; if more files are queued, this runnable is posted again to
            // show a fresh dialog, otherwise the entry is removed so the next save creates a new
            // Pending.
            dialog.setOnDismissListener(d -> {
                showing = false;
                if (files.isEmpty()) PENDING.remove(activity);
                else MAIN.post(this);
            });
            dialog.show();
        }
    }
}
