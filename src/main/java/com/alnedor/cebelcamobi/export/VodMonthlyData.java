/*
 * Reads one month of bills for a firm, location and test mode from the app database, opened
 * read-only, and turns them into VodXmlExporter.Document objects, failing on the first bill that
 * breaks a check. load validates the month, reads inside one savepoint, and for each bill calls
 * postings, which builds tax and payment lines and checks them against the stored bill amount.
 * Bills with a tax number become individual documents with a partner; the others are merged into
 * one document per day, appended after the individual ones. Per-bill failures are rethrown with
 * the bill id in front.
 */
package com.alnedor.cebelcamobi.export;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnedor.cebelcamobi.ApplicationMy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Loads and validates the monthly bill rows for the VOD XML export. */
public final class VodMonthlyData {

    /**
     * Rounds half-up to two decimals, so 1.005 becomes 1.01 and 2.344 becomes 2.34.
     */
    private static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Parses the column's text with BigDecimal, which keeps decimal values exact; null throws
     * IllegalArgumentException, and non-numeric text throws NumberFormatException, which load
     * still wraps with the bill id.
     */
    private static BigDecimal decimal(Cursor cursor, int column) {
        if (cursor.isNull(column)) {
            throw new IllegalArgumentException("Manjka znesek na računu.");
        }
        return new BigDecimal(cursor.getString(column));
    }

    /**
     * Maps null to an empty string and trims, so callers test emptiness with isEmpty().
     */
    private static String text(Cursor cursor, int column) {
        return cursor.isNull(column) ? "" : cursor.getString(column).trim();
    }

    public List<VodXmlExporter.Document> load(Context context, long firmId, long locationId,
                                              String month, boolean testMode) {
        // Requires a four-digit year, a hyphen and a month from 01 to 12, which is also the prefix
        // the query compares with substr(date_created,1,7).
        if (!month.matches("[0-9]{4}-(0[1-9]|1[0-2])")) {
            throw new IllegalArgumentException("Neveljaven mesec.");
        }
        // The cast requires the application context to be an ApplicationMy.
        String path = context.getDatabasePath(
            ((ApplicationMy) context.getApplicationContext()).getDatabaseName()).getAbsolutePath();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null,
            SQLiteDatabase.OPEN_READONLY);
        try {
            // An explicit transaction makes every query in this export read one consistent
            // snapshot. The finally block always ends it with RELEASE and always closes the
            // database, even if the release throws.
            database.execSQL("SAVEPOINT vod_export");
            List<VodXmlExporter.Document> documents = new ArrayList<>();
            Map<String, List<VodXmlExporter.Posting>> daily = new TreeMap<>();
            // Bills with doc_num 0 are excluded. LEFT JOINs keep bills that have no bill_info or
            // partner row, and the checks below reject those cases. Ordering by date and then id
            // gives a stable output order.
            try (Cursor cursor = database.rawQuery(
                    "SELECT b._id,b.date_created,b.doc_type,b.doc_num,b.id_company," +
                    "bi.bill_amount,bi.customer_vat_number,bi.location_id," +
                    "bi.register_id,cv.name,cv.tax_id,cv.tax_reg,cv.country,b.nofiscal_mode " +
                    "FROM bill b " +
                    "LEFT JOIN bill_info bi ON bi._id=b._id " +
                    "LEFT JOIN company_variant cv ON cv._id=b.id_company " +
                    "WHERE b.id_firm=? AND b.id_location=? AND b.test_mode=? " +
                    "AND b.doc_num!=0 " +
                    "AND substr(b.date_created,1,7)=? " +
                    "ORDER BY b.date_created,b._id",
                    new String[]{String.valueOf(firmId), String.valueOf(locationId),
                        testMode ? "1" : "0", month})) {
                while (cursor.moveToNext()) {
                    long billId = cursor.getLong(0);
                    try {
                        long companyId = cursor.getLong(4);
                        // A nonzero company id with a null joined name means the partner row is
                        // missing.
                        if (companyId != 0 && cursor.isNull(9)) {
                            throw new IllegalArgumentException(
                                "Manjka shranjeni partner računa.");
                        }
                        // Uses the first ten characters as the day; shorter text throws and is
                        // reported with the bill id.
                        String date = text(cursor, 1).substring(0, 10);
                        int type = cursor.getInt(2);
                        // Only types 0 and 2 are accepted, and type 2 is passed to Document as its
                        // boolean flag.
                        if (type != 0 && type != 2) {
                            throw new IllegalArgumentException("Nepodprta vrsta dokumenta.");
                        }
                        if (cursor.getInt(13) != 0) {
                            throw new IllegalArgumentException(
                                "Nefiskalni dokument zahteva preverjanje.");
                        }
                        List<VodXmlExporter.Posting> postings =
                            postings(database, billId, money(decimal(cursor, 5)));
                        String vat = text(cursor, 6);
                        // bill_info's customer number takes precedence, and the partner's tax_id
                        // is the fallback.
                        if (vat.isEmpty()) vat = text(cursor, 10);
                        if (!vat.isEmpty()) {
                            // Bills with a tax number are exported as individual documents.
                            String country = text(cursor, 12);
                            // An empty country is treated as domestic; any other value must be SI,
                            // Slovenija or Slovenia, in any letter case.
                            if (!country.isEmpty()
                                    && !country.equalsIgnoreCase("SI")
                                    && !country.equalsIgnoreCase("Slovenija")
                                    && !country.equalsIgnoreCase("Slovenia")) {
                                throw new IllegalArgumentException(
                                    "Tuji partner zahteva davčno preslikavo.");
                            }
                            // Removes one leading SI, then requires exactly eight digits:
                            // "si12345678" becomes "12345678" and passes, while an inner space
                            // fails.
                            String number = vat.toUpperCase(Locale.ROOT)
                                .replaceFirst("^SI", "");
                            if (!number.matches("[0-9]{8}")) {
                                throw new IllegalArgumentException(
                                    "Neveljavna domača davčna številka.");
                            }
                            // The partner id is the company id in decimal, and the last argument
                            // is "SI" plus the number only when tax_reg equals 1, otherwise null.
                            VodXmlExporter.Partner partner = new VodXmlExporter.Partner("" + companyId,
                                text(cursor, 9), number,
                                cursor.getInt(11) == 1 ? "SI" + number : null);
                            if (text(cursor, 7).isEmpty() || text(cursor, 8).isEmpty()) {
                                throw new IllegalArgumentException(
                                    "Manjka oznaka prostora ali blagajne.");
                            }
                            // Joins location id, register id and document number with hyphens, for
                            // example location P1, register B2 and number 15 give "P1-B2-15".
                            String identifier = text(cursor, 7) + "-" + text(cursor, 8)
                                + "-" + cursor.getLong(3);
                            // Ids use base 36: firm 10 and bill 100 give "Ia-2s".
                            documents.add(new VodXmlExporter.Document("I" + Long.toString(firmId,
                                36) + "-" + Long.toString(billId, 36), date, type == 2,
                                identifier, partner, postings));
                        } else {
                            // Bills without a tax number are aggregated per day.
                            if (type == 2) {
                                throw new IllegalArgumentException(
                                    "Dnevno združevanje dobropisov še ni potrjeno. Izvoz ni bil ustvarjen.");
                            }
                            // The TreeMap is keyed by the date string, so daily documents come out
                            // in date order.
                            List<VodXmlExporter.Posting> dayPostings = daily.get(date);
                            if (dayPostings == null) {
                                dayPostings = new ArrayList<>();
                                daily.put(date, dayPostings);
                            }
                            dayPostings.addAll(postings);
                        }
                    } catch (RuntimeException exception) {
                        // Wraps every RuntimeException from this bill, keeping the cause and
                        // prefixing the bill id to the message.
                        throw new IllegalArgumentException("Račun ID " + billId + ": "
                            + exception.getMessage(), exception);
                    }
                }
            }
            for (Map.Entry<String, List<VodXmlExporter.Posting>> day : daily.entrySet()) {
                // The daily id is "D", the location in base 36, a hyphen and the date without
                // hyphens; it has no identifier and no partner, the flag is false, and the day's
                // postings are merged.
                documents.add(new VodXmlExporter.Document("D" + Long.toString(locationId, 36)
                    + "-" + day.getKey().replace("-", ""), day.getKey(), false, null,
                    null, combine(day.getValue())));
            }
            return documents;
        } finally {
            try {
                database.execSQL("RELEASE vod_export");
            } finally {
                database.close();
            }
        }
    }

    /**
     * Sums unrounded line bases per tax rate, where base = price × qty × (1 − discount/100), then
     * rounds once per rate. For example, price 10, qty 3 and discount 10 give 27; at rate 22 the
     * tax is 5.94, so the bill amount must be 32.94.
     */
    private List<VodXmlExporter.Posting> postings(SQLiteDatabase database, long billId,
                                                  BigDecimal billAmount) {
        // BigDecimal keys compare with compareTo, so 22 and 22.0 share one bucket, and rates come
        // out in ascending order.
        Map<BigDecimal, BigDecimal> bases = new TreeMap<>();
        try (Cursor cursor = database.rawQuery("SELECT tax,price,qty,discount FROM bill_b " +
                "WHERE id_bill=? ORDER BY _id", new String[]{String.valueOf(billId)})) {
            while (cursor.moveToNext()) {
                BigDecimal rate = decimal(cursor, 0);
                BigDecimal base = decimal(cursor, 1).multiply(decimal(cursor, 2))
                    .multiply(BigDecimal.ONE.subtract(decimal(cursor, 3).movePointLeft(2)));
                BigDecimal existing = bases.get(rate);
                bases.put(rate, existing == null ? base : existing.add(base));
            }
        }
        List<VodXmlExporter.Posting> postings = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<BigDecimal, BigDecimal> line : bases.entrySet()) {
            BigDecimal base = money(line.getValue());
            // Tax is computed from the unrounded base sum and only then rounded.
            BigDecimal tax = money(line.getValue().multiply(line.getKey()).movePointLeft(2));
            postings.addAll(VodXmlExporter.tax(line.getKey(), base, tax));
            total = total.add(base).add(tax);
        }
        if (total.compareTo(billAmount) != 0) {
            throw new IllegalArgumentException(
                "Osnova + DDV se ne ujemata s shranjenim zneskom; preverite zaokroževanje.");
        }
        BigDecimal paid = BigDecimal.ZERO;
        try (Cursor cursor = database.rawQuery("SELECT pm.name,bp.amount " +
                "FROM bill_p bp LEFT JOIN payment_method pm ON pm._id=bp.id_payment_method " +
                "WHERE bp.id_bill=? ORDER BY bp._id",
                new String[]{String.valueOf(billId)})) {
            while (cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    throw new IllegalArgumentException("Manjka način plačila.");
                }
                String name = text(cursor, 0);
                // Payment names are matched case-insensitively; any other name becomes OTHER.
                VodXmlExporter.Payment method = name.equalsIgnoreCase("Gotovina")
                    ? VodXmlExporter.Payment.CASH : name.equalsIgnoreCase("Kartica")
                    ? VodXmlExporter.Payment.CARD : VodXmlExporter.Payment.OTHER;
                BigDecimal value = VodStoredMoney.payment(decimal(cursor, 1));
                // Zero payments are allowed, but a nonzero payment must have the bill's sign, so a
                // negative bill needs negative payments.
                if (value.signum() != 0 && value.signum() != billAmount.signum()) {
                    throw new IllegalArgumentException("Predznak plačila se ne ujema z računom.");
                }
                postings.add(VodXmlExporter.gross(method, value));
                paid = paid.add(value);
            }
        }
        // Comparing absolute values lets the same check work for positive and negative bills.
        if (paid.abs().compareTo(billAmount.abs()) > 0) {
            throw new IllegalArgumentException("Plačila presegajo znesek računa.");
        }
        // The unpaid remainder is posted as OTHER, for example a bill of 32.94 with 20 paid adds
        // 12.94. A bill with no payments gets a line even when the remainder is zero.
        BigDecimal leftover = billAmount.subtract(paid);
        if (leftover.signum() != 0 || paid.signum() == 0) {
            postings.add(VodXmlExporter.gross(VodXmlExporter.Payment.OTHER, leftover));
        }
        return combine(postings);
    }

    /**
     * Both the per-bill and the per-day merges go through this single call to
     * VodXmlExporter.combine.
     */
    private List<VodXmlExporter.Posting> combine(List<VodXmlExporter.Posting> source) {
        return VodXmlExporter.combine(source);
    }
}
