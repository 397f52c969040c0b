/*
 * Renders a plain-text bill into a PDF in the app cache and hands it to a share chooser; lines
 * recognised as QR markers are drawn as the supplied bitmap instead of text. share builds a file
 * name from the location id, register id and document number, calls generate, then wraps the file
 * in a FileProvider URI. generate goes over the same lines twice. The first pass sets the page
 * width and splits the lines into pages under MAX_PAGE_HEIGHT, and the second draws each page with
 * the same per-line heights, so the measured and drawn layouts agree. isQrPlaceholder decides in
 * every pass which lines become the bitmap.
 */
package com.alnedor.cebelcamobi.pdf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class PosPdf {

    /**
     * Height cap used when splitting lines into pages: a new page starts when the next item would
     * push the running height past it.
     */
    private static final int MAX_PAGE_HEIGHT = 842;
    private static final float PADDING = 12f;
    /**
     * Side of the square the QR bitmap is scaled to; each QR line takes this plus an 8-point gap
     * below.
     */
    private static final float QR_SIZE = 160f;

    private PosPdf() {
    }

    public static void share(Activity activity, String bill_text, Bitmap bill_qr, RecordBill bill,
                             RecordBillInfo bill_info) throws IOException {
        // The key is location-register-number, e.g. location P1, register "B 2" and bill 15 give
        // "P1-B 2-15"; it names the file and fills the subject string.
        String bill_key = bill_info.getLocation_id() + "-" + bill_info.getRegister_id() + "-" + bill.getDoc_num();
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so the example yields racun_P1-B_2-15.pdf.
        String file_name = "racun_" + bill_key.replaceAll("[^\\p{L}\\p{N}._-]", "_") + ".pdf";
        File pdf_file = generate(activity, bill_text, bill_qr, file_name);
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        Uri pdf_uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", pdf_file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.pdf_bill_subject, bill_key));
        intent.putExtra(Intent.EXTRA_STREAM, pdf_uri);
        // Putting the URI in ClipData as well as in EXTRA_STREAM lets the read grant below reach
        // the app picked in the chooser.
        intent.setClipData(ClipData.newUri(activity.getContentResolver(), file_name, pdf_uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_pdf)));
    }

    public static File generate(Context context, String bill_text, Bitmap bill_qr, String file_name)
            throws IOException {
        Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text_paint.setTypeface(Typeface.MONOSPACE);
        text_paint.setTextSize(10f);
        Paint.FontMetrics font_metrics = text_paint.getFontMetrics();
        // Line height is the font's ascent-to-descent span (ascent is negative) plus 3 points of
        // leading.
        float line_spacing = (font_metrics.descent - font_metrics.ascent) + 3f;

        // A limit of -1 keeps trailing empty strings, so blank lines at the end still take
        // vertical space.
        String[] lines = bill_text.split("\n", -1);
        // Page width is at least 226 points and grows to the widest text line plus padding on both
        // sides, e.g. a line measuring 250 gives 274.
        float content_width = 226f;
        for (String line : lines) {
            if (isQrPlaceholder(line)) {
                // Checked before any directory or file is created, so a missing bitmap fails
                // without leaving anything in the cache.
                if (bill_qr == null) {
                    throw new IOException("Bill contains a QR placeholder but no QR image");
                }
            } else {
                content_width = Math.max(content_width, text_paint.measureText(line) + PADDING * 2f);
            }
        }
        int page_width = (int) Math.ceil(content_width);

        // QR code takes its size plus a small gap below it
        List<List<String>> pages = new ArrayList<>();
        List<String> page_lines = new ArrayList<>();
        float used = PADDING * 2f;
        for (String line : lines) {
            float item_height = isQrPlaceholder(line) ? QR_SIZE + 8f : line_spacing;
            // The emptiness check stops an item from opening a page with nothing on it, so an item
            // taller than a whole page still lands on a page of its own.
            if (used + item_height > MAX_PAGE_HEIGHT && !page_lines.isEmpty()) {
                pages.add(page_lines);
                page_lines = new ArrayList<>();
                used = PADDING * 2f;
            }
            page_lines.add(line);
            used += item_height;
        }
        // The last page is always added; split returns at least one string, so the document always
        // has at least one page.
        pages.add(page_lines);

        File cache_dir = new File(context.getCacheDir(), "receipts");
        if (!cache_dir.isDirectory() && !cache_dir.mkdirs()) {
            throw new IOException("Cannot create PDF directory");
        }
        // A fresh random subdirectory per export lets repeated exports of the same bill name
        // coexist; mkdir fails rather than reuse an existing folder.
        File export_dir = new File(cache_dir, UUID.randomUUID().toString());
        if (!export_dir.mkdir()) {
            throw new IOException("Cannot create PDF export directory");
        }
        File output_file = new File(export_dir, file_name);

        PdfDocument document = new PdfDocument();
        try {
            int page_num = 1;
            for (List<String> current_lines : pages) {
                // Recomputes the same sum used during splitting so each page is exactly as tall as
                // its content.
                float content_height = PADDING * 2f;
                for (String line : current_lines) {
                    content_height += isQrPlaceholder(line) ? QR_SIZE + 8f : line_spacing;
                }

                // Short pages are raised to 200 points, e.g. a bill of three text lines still gets
                // a page at least 200 points tall.
                int page_height = Math.max(200, (int) Math.ceil(content_height));
                PdfDocument.PageInfo page_info = new PdfDocument.PageInfo.Builder(page_width, page_height, page_num).create();
                PdfDocument.Page page = document.startPage(page_info);
                try {
                    Canvas canvas = page.getCanvas();
                    float y = PADDING;
                    for (String line : current_lines) {
                        if (isQrPlaceholder(line)) {
                            // Centers the QR horizontally, e.g. at width 226 it starts at x 33.
                            float x = (page_width - QR_SIZE) / 2f;
                            Paint bitmap_paint = new Paint();
                            // With filtering off, the QR modules keep hard edges when the bitmap
                            // is scaled to 160 points.
                            bitmap_paint.setFilterBitmap(false);
                            canvas.drawBitmap(bill_qr, null, new RectF(x, y, x + QR_SIZE, y + QR_SIZE), bitmap_paint);
                            y += QR_SIZE + 8f;
                        } else {
                            // drawText takes a baseline, so subtracting the negative ascent puts
                            // the top of the glyphs at y.
                            canvas.drawText(line, PADDING, y - font_metrics.ascent, text_paint);
                            y += line_spacing;
                        }
                    }
                } finally {
                    // The page is finished even if drawing throws, before the document is closed
                    // below.
                    document.finishPage(page);
                }
                page_num++;
            }
            try (FileOutputStream output_stream = new FileOutputStream(output_file)) {
                document.writeTo(output_stream);
            }
        } catch (IOException | RuntimeException e) {
            //noinspection ResultOfMethodCallIgnored
            output_file.delete();
            //noinspection ResultOfMethodCallIgnored
            export_dir.delete();
            // On failure the partial file and its folder are removed before the error is rethrown;
            // the catch also covers RuntimeException from PdfDocument or Canvas calls.
            throw e;
        } finally {
            document.close();
        }
        return output_file;
    }

    /**
     * Matches lines that start with "[QR" and end with the fixed suffix; the same test drives
     * measuring, splitting and drawing.
     */
    private static boolean isQrPlaceholder(String line) {
        return line.startsWith("[QR") && line.endsWith("..natisne na tiskalniku]");
    }
}
