/*
 * Static helpers for the point-of-sale screens: parsing numbers that may use a comma decimal
 * separator, formatting amounts and local date strings, converting between net and tax-inclusive
 * prices, splitting hashtags out of item names, wrapping text to fixed-width lines for printed
 * output, building URL query strings, resolving theme colors, and showing printable text in a
 * dialog. Both showTextPrintInDialog overloads end in showTextPrintInDialog2 with no bitmap, so
 * only direct callers of the latter can get the QR split.
 */
package com.alnedor.cebelcamobi.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyUtils {

    /**
     * Matches a '#' followed by letters of any script, digits, '-' or '_', preceded by the start
     * of the text, whitespace, or punctuation other than '/'. Group 1 holds only the tag, while
     * the whole match also includes the preceding separator character.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("(?:^|\\s|[\\p{Punct}&&[^/]])(#[\\p{L}0-9-_]+)");
    /**
     * The dot does not cross line breaks, so a find() from the start yields only the first line,
     * which may be empty.
     */
    private static final Pattern ITEM_NAME_PATTERN = Pattern.compile("(.*+)");
    private static final Pattern LTRIM = Pattern.compile("^\\s+");

    public static String toSingleLine(String input){
        // Each run of CR and LF characters becomes one space, so "a\r\nb" gives "a b".
        return input.replaceAll("[\n\r]+", " ");
    }

    public static double parseDouble(String str)
    {
        return parseDouble(str, 0);
    }

    /**
     * Commas become dots first, so "1,5" gives 1.5. "1.234,5" becomes "1.234.5", fails to parse
     * and yields defaultVal, as does null input, because the exception is swallowed.
     */
    public static double parseDouble(String str, double defaultVal)
    {
        double ret = defaultVal;
        try {
            ret = Double.parseDouble(str.replace(",", "."));
        } catch (Exception exception) {
            //nothing
        }
        return ret;
    }

    /**
     * Applies the same comma-to-dot conversion as parseDouble, so "1,5" passes here but fails
     * RawValidator.decimal.
     */
    public static boolean canParseDouble(String str)
    {
        try {
            Double.parseDouble(str.replace(",","."));
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public static String formatPrice(double num)
    {
        return ApplicationMy.numberFormat.format(num);
    }

    /**
     * A decimalPlaces of 1 forces two fixed decimals (3.5 gives "3.50"); any other value allows up
     * to two and drops trailing zeros (3.5 gives "3.5", 3.0 gives "3").
     */
    public static String formatNum(int decimalPlaces, double num)
    {
        DecimalFormat df;
        if (1 == decimalPlaces)
            df = new DecimalFormat("0.00");
        else
            df = new DecimalFormat("0.##");

        return df.format(num);
    }

    /**
     * Always produces two decimals with a dot, whatever decimalPlaces is, so 3.5 gives "3.50".
     */
    public static String formatNumEN(int decimalPlaces, double num)
    {
        return String.format(Locale.ENGLISH, "%.2f", num);
    }

    public static String getCurrentTimeISO()
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTime()); //Format as ISO 8601 (underspecified, not UTC)
    }

    public static String getCurrentDateISO()
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()); //Format as ISO 8601 (underspecified, not UTC)
    }

    /**
     * Get right tax id format without the "SI" prefix and spaces.
     *
     * @param fullTaxId Full customer/subject tax id.
     * @param inCounty If it is tax for country tax_id is set constant to supplier tax id.
     */
    public static String getRightTaxId(String fullTaxId, boolean inCounty)
    {
        // When inCounty is true, a fixed value is returned. Otherwise every "SI" substring and
        // every space is removed, not only a leading prefix, so "SI 1234 5678" gives "12345678".
        String ret = inCounty ? "10217177" : fullTaxId.replace("SI", "").replace(" ", "");
        return ret.trim();
    }

    public static String getYesterdayDateString() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls the month and year back as needed on the first day of a month.
        cal.add(Calendar.DATE, -1);
        return dateFormat.format(cal.getTime());
    }

    public static double calcNetPrice(double grossPrice, double taxPercent) {
        // Net price is gross / (1 + rate/100), rounded to 8 decimals so that it converts back
        // cleanly; 12.20 at 22 percent gives 10.0.
        return Math.round(grossPrice / (1 + (taxPercent / 100)) * 100000000) / 100000000.0;
    }

    public static double calcGrossPrice(double netPrice, double taxPercent) {
        // The result is rounded to cents, so 10 at 22 percent gives 12.2.
        return Math.round(netPrice * (1 + (taxPercent / 100)) * 100) / 100.0;
    }

    public static String parseOutItemName(String inp) {
        // Strips every tag together with its preceding separator, so "Coffee #drink" becomes
        // "Coffee" before the first line is taken.
        inp = TAG_PATTERN.matcher(inp).replaceAll("");
        final Matcher m = ITEM_NAME_PATTERN.matcher(inp);
        if (m.find()) {
            String res = m.group(1).trim();

            return res;
        }
        return inp.trim();
    }

    public static String parseOutHashTag(String inp) {
        // Returns only the first tag, including the '#'; "Tea #hot #drink" gives "#hot", and text
        // with no tag gives "".
        final Matcher m = TAG_PATTERN.matcher(inp);
        if (m.find()) {
            return m.group(1);
        }

        return "";
    }

    /**
     * Cuts chunks of indent characters while the remainder is longer than limit, and adds "-" when
     * the cut falls inside a word. For example, "abcdefgh" with limit 5 and indent 4 gives
     * "abcd-\nefgh".
     */
    public static String limitToRow(String text, int limit, int indent) {
        String line = "";
        String rem = text;
        while (rem.length() > limit) {
            line += rem.substring(0,Math.min(indent, rem.length()));
            // A hyphen is added only when the characters on both sides of the cut are non-spaces.
            if (((rem.length() > indent) && !rem.substring(indent,indent+1).equals(" ")) && !rem.substring(indent -1,indent).equals(" ")) {
                line += "-";
            }
            line += "\n";
            if (Math.min(indent, rem.length()) > 0)
                rem = rem.substring(Math.min(indent, rem.length())).trim();
        }
        line += rem;
        return line;
    }

    /**
     * Wraps each LF or CRLF line at the last space at or before limit, or cuts hard at limit when
     * there is none. For example, "aaa bbb ccc" with limit 7 gives "aaa bbb\nccc". Blank lines
     * before the first text are dropped, because the newline separator is only added once the
     * output is non-empty.
     */
    public static String splitToWordLines(String text, int limit) {
        String[] textLines = text.split("\\r?\\n");
        String line = "";
        for (String textLine : textLines) {
            if (textLine.length() > limit) {
                int separatorAt;
                while (textLine.length() > limit) {
                    separatorAt = textLine.lastIndexOf(" ", limit);
                    if (separatorAt <= 0)
                        separatorAt = limit;
                    line += (!line.isEmpty() ? "\n" : "") + textLine.substring(0, separatorAt);
                    // Removes the leading space left by the split so that the next line does not
                    // start with whitespace.
                    textLine = ltrim(textLine.substring(separatorAt));
                }
                line += (!line.isEmpty() ? "\n" : "") + textLine;
            } else {
                line += (!line.isEmpty() ? "\n" : "") + textLine;
            }
        }
        return line;
    }

    public static String ltrim(String s) {
        return LTRIM.matcher(s).replaceAll("");
    }

    /**
     * Pairs come out in HashMap iteration order, not insertion order. Only the values are
     * URL-encoded; the names are appended as given. An empty map gives "".
     */
    public static String mapToUrlParams(HashMap<String, String> parameters) throws UnsupportedEncodingException {
        String res = "";
        boolean first = true;
        for (String pName : parameters.keySet()) {
            res += (!first ? "&" : "") +
                    pName + "=" + URLEncoder.encode(parameters.get(pName), "UTF-8")
            ;
            first = false;
        }

        return res;
    }

    public static int getColorFromAttribute(Context context,
                                            int attrColor) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows references, so an attribute that points to a color resource
        // resolves to the final color value held in data.
        context.getTheme().resolveAttribute(attrColor, typedValue, true);
        int color = typedValue.data;
        return color;
    }

    public static Dialog showTextPrintInDialog(Context ctx, String title, String text, int layout) {
        return showTextPrintInDialog(ctx, title, text, layout, "");
    }

    public static Dialog showTextPrintInDialog(Context ctx, String title, String text, int layout, String testMode) {
        Bitmap qrImage = null;
        // With a null bitmap there is no QR split, and the whole text goes to the R.id.text view.
        return showTextPrintInDialog2(ctx, title, text, layout, qrImage);
    }

    /**
     * The layout must contain an R.id.text TextView. R.id.image is needed only when qrImage is
     * given, and R.id.text2 is optional. The dialog is returned even when showing it fails, so
     * callers can still look up its views.
     */
    public static Dialog showTextPrintInDialog2(Context ctx, String title, String text, int layout, Bitmap qrImage) {
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(layout);
        dialog.setTitle(title);
        String text2 = "";
        if (qrImage != null) {
            ((ImageView) dialog.findViewById(R.id.image)).setImageBitmap(qrImage);
            // text before the [QR...] marker goes to the first view, text after it to the second
            int iQR = text.indexOf("[QR");
            // For "A[QR:x]B", iQR is 1 and j is 7, so the first view shows "A" and the second
            // shows "B".
            int j = text.indexOf("]", iQR) + 1;
            text2 = text.substring(j);
            text = text.substring(0, iQR);
        }
        ((TextView) dialog.findViewById(R.id.text)).setText(text);
        TextView text2View = ((TextView) dialog.findViewById(R.id.text2));
        if (text2View != null)
            text2View.setText(text2);
        try {
            // If the activity window has gone away, the exception is logged and the unshown dialog
            // is still returned.
            dialog.show();
        } catch (WindowManager.BadTokenException x) {
            Log.w("MyUtils", "showTextPrintInDialog2: activity window no longer valid, dialog skipped");
        }
        return dialog;
    }
}
