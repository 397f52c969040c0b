package com.alnedor.cebelcamobi.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes a handful of common entity-encoded HTML characters in text returned
 * by the cloud APIs (e.g. {@code &apos;} → {@code '}). Keep the supported
 * set minimal and safe: only decode the common ASCII-range entities; numeric
 * entities are accepted only for ASCII-range values.
 */
public final class ApiTextDecoder {

    /**
     * Only the quote, ampersand, apostrophe and slash code points are matched, in decimal or hex
     * with any number of leading zeros, so "&#039;" and "&#x27;" both decode to "'". Any other
     * entity stays as literal text.
     */
    private static final Pattern ENTITIES = Pattern.compile(
            "&(apos|quot|amp|#0*(?:34|38|39|47)|#[xX]0*(?:22|26|27|2[fF]));");

    private ApiTextDecoder() {
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ENTITIES.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            if (entity.equals("apos")) {
                replacement = "'";
            } else if (entity.equals("quot")) {
                replacement = "\"";
            } else if (entity.equals("amp")) {
                replacement = "&";
            } else {
                // The entity here always starts with "#", so charAt(1) selects hex. For example,
                // "#x2F" parses "2F" in base 16, giving '/'.
                boolean hex = entity.charAt(1) == 'x' || entity.charAt(1) == 'X';
                int start = hex ? 2 : 1;
                replacement = String.valueOf((char) Integer.parseInt(entity.substring(start), hex ? 16 : 10));
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        // The text after the last match is copied here. Decoding is a single pass, so "&amp;quot;"
        // yields "&quot;", not a quote.
        matcher.appendTail(out);
        return out.toString();
    }
}
