package com.alnedor.cebelcamobi.admin;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric has no PDF writer behind android.graphics.pdf.PdfDocument (its native document is
 * never made, so every page start fails as "document is closed"). This stand-in lets the
 * document, its pages and their canvases exist and writes a minimal PDF with one empty page per
 * page started, so that the app's own code around it (files, FileProvider, share intent) runs.
 * Use with @Config(shadows = PdfStandIn.class).
 */
@Implements(PdfDocument.class)
public class PdfStandIn {
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return 1;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 226 200] >> endobj\n");
        }
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n"
                + objects + "trailer << /Root 1 0 R >>\n%%EOF\n";
        try {
            out.write(pdf.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
