/*
 * Builds a printer test page for a given printer mode. It prints a title, the printer's name, a
 * line of Slovene accented letters and a QR code, using the QR routine that matches that mode.
 * Some modes also add a paper cut or a stamp bitmap. The text is built in the constructor and read
 * through getOutput. Mode 15, and any number without a case, gets only the opening and closing
 * lines.
 */
package com.alnedor.cebelcamobi.generators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.utils.BitmapUtils;

/**
 * Creates a test page for the selected thermal printer mode
 */

public class GeneratorPrintTest {

    String output;

    /**
     * Unlike the reports, the width here is always 32 columns and the serial service is always
     * passed, even for the wider modes 14 and 16.
     */
    public GeneratorPrintTest(Context context, ApplicationMy my, int printer_mode) {

        FormatterPOSPrint formatterPOSPrint = new FormatterPOSPrint(32, my.getSerialService(), printer_mode);
        formatterPOSPrint.init();

        formatterPOSPrint.printLn("*Preizkus tiskalnika*");

        // Modes that share a QR routine differ only in their name line here. A number with no
        // matching case skips the switch entirely.
        switch (printer_mode) {
            case 0:
            // Modes 0 and 1 produce the same page.
            case 1:
                formatterPOSPrint.printLn("Tiskalnik: OCOM");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeOCOM("TO JE TEST");
                break;
            case 2:
                formatterPOSPrint.printLn("Tiskalnik: RONGTA 1");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeRongta1("TO JE TEST");
                break;
            case 3:
                formatterPOSPrint.printLn("Tiskalnik: RONGTA 2 (cp1250)");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStandard("TO JE TEST");
                break;
            case 4:
                formatterPOSPrint.printLn("Tiskalnik: STAR");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStandard("TO JE TEST");
                break;
            case 5:
                formatterPOSPrint.printLn("Tiskalnik: HOIN");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeHoin("TO JE TEST");
                break;
            case 6:
                formatterPOSPrint.printLn("Tiskalnik: BIXOLON");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStandard("TO JE TEST");
                break;
            case 7:
                formatterPOSPrint.printLn("Tiskalnik: RONGTA 2 (cp852)");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStandard("TO JE TEST");
                break;
            // The cutting modes feed blank lines before the cut, so the QR code sits above the cut
            // and the closing lines print after it.
            case 8:
                formatterPOSPrint.printLn("Tiskalnik: OCOM CUTTER");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeOCOM("TO JE TEST");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("Odrez:");
                formatterPOSPrint.printCut();
                break;
            case 9:
                formatterPOSPrint.printLn("Tiskalnik: ZHYANG");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeOCOM("TO JE TEST");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printCut();
                break;
            case 10:
                formatterPOSPrint.printLn("Tiskalnik: SUNMI INTERNAL");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStandard("TO JE TEST", (byte)4);
                formatterPOSPrint.printLn("");
                break;
            case 11:
                formatterPOSPrint.printLn("Tiskalnik: Star SM-200");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStarSM200("TO JE TEST");
                formatterPOSPrint.printLn("");
                break;
            case 12:
                formatterPOSPrint.printLn("Tiskalnik: ISSYZONEPOS INTERNAL");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStandardV2("TO JE TEST", (byte)4);
                // Only mode 12 adds the stamp bitmap after its QR code.
                printPhoto(my, formatterPOSPrint);
                break;
            case 13:
                formatterPOSPrint.printLn("Tiskalnik: GOOJPRT");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStarSM200("TO JE TEST");
                break;
            case 14:
                formatterPOSPrint.printLn("Tiskalnik: ZJ 80 Cutter");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeOCOM("TO JE TEST");
                formatterPOSPrint.printLn("Odrez:");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printCut();
                break;
            case 16:
                formatterPOSPrint.printLn("Tiskalnik: Imin 4D Pro");
                formatterPOSPrint.printLn("šumniki: čšž ČŠŽ");
                formatterPOSPrint.printQRCodeStandard("TO JE TEST");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("");
                formatterPOSPrint.printLn("Odrez:");
                formatterPOSPrint.printCut();
                break;

        }

        // These closing lines are printed for every mode, including those with no case in the
        // switch.
        formatterPOSPrint.printLn("*Konec preizkusa*");
        formatterPOSPrint.printLn("");
        formatterPOSPrint.printLn("");
        formatterPOSPrint.printLn("");

        output = formatterPOSPrint.getResult();

    }

    /**
     * Decodes the stamp drawable, converts it through BitmapUtils.decodeBitmap and adds the result
     * to the given formatter. If decoding yields null, it only logs an error and prints nothing.
     * Any exception is caught and logged, so a missing or bad image never stops the test page.
     */
    public void printPhoto(ApplicationMy my, FormatterPOSPrint pdf) {
        try {
            Bitmap logoBmp = BitmapFactory.decodeResource(my.getResources(), R.drawable.alnedor_stamp_bee_pos);
            if (logoBmp != null) {
                pdf.print(BitmapUtils.decodeBitmap(logoBmp));
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
    }


    public String getOutput() {
        return output;
    }

}
