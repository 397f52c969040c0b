/*
 * Boolean checks on form input strings: absence of spaces or newlines, non-blank and length bounds
 * measured after trimming, number parsing, email format, and digit patterns for tax numbers.
 */
package com.alnedor.cebelcamobi.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class RawValidator {

    public static boolean noSpaces(String value)
    {
        return !(value.indexOf(" ") != -1);
    }

    public static boolean noNewlines(String value) {
        return !(value.indexOf("\n") != -1);
    }

    public static boolean required(String value)
    {
        return value.trim().length() > 0;
    }

    public static boolean houseNum(String value)
    {
        // Accepts one to five digits followed by at most one word character, so "12a" passes and
        // "123456" fails.
        return value.matches("\\d{1,5}\\w?");
    }

    public static boolean siTaxId(String val)
    {
        // \w allows digits or '_' in the prefix, so "SI12345678" passes; so do 8 digits alone, and
        // 11 digits with a three-character prefix.
        return val.matches("^(\\w{2})?\\d{8}$") || // optional 2-character prefix and 8 numbers
               val.matches("^(\\w{3})?\\d{11}$");  // optional 3-character prefix and 11 numbers
    }

    public static boolean asciiCharsAndNums(String value) { return value.matches("^[a-zA-Z0-9]*$"); }

    public static boolean length(String val, int len)
    {
        // Surrounding whitespace is ignored, so "  ab " has length 2 in all three length checks.
        return val.trim().length() == len;
    }

    public static boolean lengthLessThan(String val, int len)
    {
        return val.trim().length() < len;
    }

    public static boolean lengthMoreThan(String val, int len)
    {
        return val.trim().length() > len;
    }

    public static boolean isValidEmail(String emailStr){
        if (TextUtils.isEmpty(emailStr))
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(emailStr).matches();
    }

    public static boolean decimal(String val)
    {
        try {
            // Only a dot decimal separator is accepted here; "1,5" fails.
            Double db = Double.parseDouble(val);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    public static boolean integer(String val)
    {
        try {
            Integer ii = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    // form personalna ista kot za firmo za zdaj
    public static boolean personalTaxNum(String val)
    {
        return val.matches("^\\d{8}$");
    }

    public static boolean vatIdOrTaxNum(String val)
    {
        // Unlike siTaxId, the prefix must be two ASCII letters, so "AB12345678" passes and
        // "1212345678" fails.
        return val.matches("^\\d{8}$") || // 8 numbers
               val.matches("^[A-Za-z]{2}\\d{8}$");  // 2 letters and 8 numbers
    }
}
