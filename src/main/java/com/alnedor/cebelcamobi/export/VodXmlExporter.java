/*
 * Turns account-level postings into ledger XML. Static factories turn a payment category, or a VAT
 * rate with its base and tax amounts, into postings, and combine sums postings that share side,
 * account and kind. Document checks text lengths, the date and the debit/credit balance when it is
 * built. write checks every document again, rejects duplicate numbers, and then streams a fixed
 * header, an optional test marker and one Dokument element per document, each with its postings.
 * Amounts must already be whole cents, and all text is checked for XML-legal characters and
 * escaped.
 */
package com.alnedor.cebelcamobi.export;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Slovenian VOD general-ledger document exporter.
 *
 * <p>The caller supplies account-level postings. This class verifies each document's debit
 * and credit balance and emits no schema root namespace.
 */
public final class VodXmlExporter {
    /**
     * One ledger line with a kind label, account, side and amount, plus an optional base used on
     * VAT lines. The constructor rescales amounts to cents without rounding.
     */
    public static final class Posting {
        public final String kind;
        public final String account;
        public final boolean debit;
        public final BigDecimal amount;
        public final BigDecimal base;

        /**
         * Private, so postings come only from gross, tax and combine.
         */
        private Posting(String kind, String account, boolean debit,
                BigDecimal amount, BigDecimal base) {
            this.kind = kind;
            this.account = account;
            this.debit = debit;
            this.amount = cents(amount);
            // A null base means no Osnova element is written for this posting.
            this.base = base == null ? null : cents(base);
        }
    }

    /** Cebelca POS predefined payment-method names are Gotovina and Kartica. */
    public enum Payment {
        CASH, CARD, OTHER
    }

    /**
     * Produces the debit side of a sale: CASH posts to 1000, CARD to 1600, and OTHER to 1200.
     */
    public static Posting gross(Payment method, BigDecimal amount) {
        if (method == null) throw new IllegalArgumentException("Missing payment category");
        String account = method == Payment.CASH ? "1000"
                : method == Payment.CARD ? "1600" : "1200";
        return new Posting("Znesek_z_ddv", account, true, amount, null);
    }

    /**
     * A 0% rate yields one credit on 7600 and requires zero VAT. The rates 22, 9.5 and 5 each
     * yield a VAT credit on 260x carrying the base and a base credit on 760x; compareTo lets 22.00
     * match 22. Example: rate 9.5, base 100.00 and VAT 9.50 give DDV_znizana_stopnja on 2602 for
     * 9.50 with Osnova 100.00, plus Osnova_znizana_stopnja on 7602 for 100.00.
     */
    public static List<Posting> tax(BigDecimal rate, BigDecimal base, BigDecimal vat) {
        BigDecimal net = cents(base), amount = cents(vat), zero = BigDecimal.ZERO;
        if (rate.compareTo(zero) == 0) {
            if (amount.signum() != 0) throw new IllegalArgumentException("0% has nonzero VAT");
            return Collections.singletonList(new Posting(
                    "Neobdavcen_promet_s_pravico_do_odbitka", "7600", false, net, null));
        }
        final String tax;
        final String digit;
        if (rate.compareTo(new BigDecimal("22")) == 0) {
            tax = "splosna_stopnja";
            digit = "1";
        } else if (rate.compareTo(new BigDecimal("9.5")) == 0) {
            tax = "znizana_stopnja";
            digit = "2";
        } else if (rate.compareTo(new BigDecimal("5")) == 0) {
            tax = "posebna_znizana_stopnja";
            digit = "3";
        } else {
            throw new IllegalArgumentException("Unsupported VAT rate " + rate
                    + ": accounts 7604/2604 require an explicit tax-category mapping");
        }
        List<Posting> postings = new ArrayList<>();
        postings.add(new Posting("DDV_" + tax, "260" + digit, false, amount, net));
        postings.add(new Posting("Osnova_" + tax, "760" + digit, false, net, null));
        return Collections.unmodifiableList(postings);
    }

    /**
     * Postings with the same side, account and kind are summed, including their bases. The key
     * starts with 0 for debit and 1 for credit, so the TreeMap lists debits first, then orders by
     * account and kind as strings. Example: 1000 debits of 10.00 and 5.50 become one 15.50 debit.
     */
    public static List<Posting> combine(List<Posting> parts) {
        Map<String, Posting> merged = new TreeMap<>();
        for (Posting part : parts) {
            String key = (part.debit ? "0" : "1") + part.account + ":" + part.kind;
            Posting old = merged.get(key);
            merged.put(key, old == null ? part : new Posting(part.kind, part.account, part.debit,
                    old.amount.add(part.amount),
                    part.base == null ? null : old.base.add(part.base)));
        }
        return new ArrayList<Posting>(merged.values());
    }

    /**
     * The code allows at most 10 code points and the name at most 40. Tax and VAT numbers are
     * optional and are checked only for XML characters, at write time.
     */
    public static final class Partner {
        public final String code, name, taxNumber, vatNumber;

        public Partner(String code, String name, String taxNumber, String vatNumber) {
            checkText(code, 10);
            checkText(name, 40);
            this.code = code;
            this.name = name;
            this.taxNumber = taxNumber;
            this.vatNumber = vatNumber;
        }
    }

    /**
     * Postings are copied into an unmodifiable list, so later changes to the caller's list do not
     * alter a validated document.
     */
    public static final class Document {
        public final String number, date, fiscalNumber;
        public final boolean credit;
        public final Partner partner;
        public final List<Posting> postings;

        public Document(String number, String date, boolean creditNote, String fiscalNumber,
                Partner partner, List<Posting> postings) {
            checkText(number, 15);
            checkDate(date);
            // The fiscal number is optional, but when present it must be non-blank and at most 62
            // code points.
            if (fiscalNumber != null) checkText(fiscalNumber, 62);
            this.number = number;
            this.date = date;
            credit = creditNote;
            this.fiscalNumber = fiscalNumber;
            this.partner = partner;
            this.postings = Collections.unmodifiableList(new ArrayList<>(postings));
            validate();
        }

        /**
         * A document needs at least one debit, at least one posting on an account starting with
         * "76" on either side, and equal debit and credit sums, compared regardless of scale.
         * Example: a 12.20 debit on 1000 against credits of 2.20 on 2601 and 10.00 on 7601
         * balances.
         */
        private void validate() {
            BigDecimal debit = BigDecimal.ZERO, kredit = BigDecimal.ZERO;
            boolean hasDebit = false, hasSale = false;
            for (Posting post : postings) {
                if (post.debit) {
                    debit = debit.add(post.amount);
                    hasDebit = true;
                } else {
                    kredit = kredit.add(post.amount);
                }
                hasSale |= post.account.startsWith("76");
            }
            if (!hasDebit || !hasSale || debit.compareTo(kredit) != 0) {
                throw new IllegalArgumentException("Unbalanced or incomplete document " + number);
            }
        }

        /**
         * Sums the debit side and is written as Znesek_dokumenta; for a validated document this
         * equals the credit sum.
         */
        private BigDecimal grossTotal() {
            BigDecimal total = BigDecimal.ZERO;
            for (Posting post : postings) {
                if (post.debit) total = total.add(post.amount);
            }
            return total;
        }
    }

    /**
     * Same output without the test marker.
     */
    public void write(Writer out, String version, String author, List<Document> documents)
            throws IOException {
        write(out, version, author, documents, false);
    }

    public void write(Writer out, String version, String author, List<Document> documents,
            boolean isTestFile) throws IOException {
        checkText(version, 20);
        checkText(author, 100);
        if (documents.isEmpty()) throw new IllegalArgumentException("No documents to export");
        // The checks in this loop all complete before any output is written.
        Set<String> numbers = new HashSet<>();
        for (Document document : documents) {
            document.validate();
            if (!numbers.add(document.number)) {
                throw new IllegalArgumentException("Duplicate document " + document.number);
            }
            if (document.partner != null) {
                // Tax and VAT numbers have no length limit; escape is called only to reject
                // illegal characters early.
                escape(document.partner.taxNumber);
                escape(document.partner.vatNumber);
            }
        }

        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Prenos><Glava>");
        // The program name is fixed, while the version and author come from the caller.
        tag(out, "Program", "Cebelca MOBI");
        tag(out, "Program_verzija", version);
        tag(out, "Program_avtor", author);
        out.write("</Glava>");
        if (isTestFile) out.write("<Info><TestFile>true</TestFile></Info>");
        out.write("<Telo>");
        for (Document document : documents) {
            out.write("<Dokument>");
            tag(out, "Koda_zakonodaje", "SI");
            tag(out, "Dokument", document.credit ? "Izdani_dobropis" : "Izdani_racun");
            tag(out, "Trg", "Domac");
            tag(out, "Stevilka_dokumenta", document.number);
            if (document.fiscalNumber != null) {
                tag(out, "FURS_stevilka", document.fiscalNumber);
            }
            tag(out, "Datum_dokumenta", document.date);
            tag(out, "Datum_dur", document.date);
            out.write("<Obracunsko_obdobje>");
            // The date is already validated as yyyy-MM-dd, so these substrings are safe; the month
            // drops its leading zero, so "03" becomes "3".
            tag(out, "Mesec", Integer.toString(Integer.parseInt(document.date.substring(5, 7))));
            tag(out, "Leto", document.date.substring(0, 4));
            out.write("</Obracunsko_obdobje>");
            tag(out, "Datum_knjizenja", document.date);
            tag(out, "Datum_prejema_izdaje", document.date);
            tag(out, "Datum_ddv", document.date);
            if (document.partner != null) {
                out.write("<Partner>");
                tag(out, "Sifra", document.partner.code);
                tag(out, "Naziv1", document.partner.name);
                if (document.partner.vatNumber != null) {
                    tag(out, "Identifikacijska_stevilka", document.partner.vatNumber);
                }
                if (document.partner.taxNumber != null) {
                    tag(out, "Davcna_stevilka", document.partner.taxNumber);
                }
                out.write("</Partner>");
            }
            // 978 is the ISO 4217 numeric code for the euro.
            tag(out, "Sifra_valute", "978");
            tag(out, "Znesek_dokumenta", document.grossTotal().toPlainString());
            for (Posting posting : document.postings) {
                out.write("<Knjizba>");
                tag(out, "Vrsta_knjizbe", posting.kind);
                tag(out, "Konto", posting.account);
                // The element name encodes the side, so each posting carries either Debet or
                // Kredit.
                tag(out, posting.debit ? "Debet" : "Kredit", posting.amount.toPlainString());
                if (posting.base != null) tag(out, "Osnova", posting.base.toPlainString());
                out.write("</Knjizba>");
            }
            out.write("</Dokument>");
        }
        out.write("</Telo></Prenos>\n");
    }

    /**
     * Adding zeros is allowed, so 5 becomes 5.00, but any nonzero digit below a cent throws
     * ArithmeticException instead of rounding.
     */
    private static BigDecimal cents(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Missing amount");
        return value.setScale(2, RoundingMode.UNNECESSARY);
    }

    /**
     * Length is counted in code points, so a supplementary character counts once. Blank values are
     * rejected before the character check.
     */
    private static void checkText(String value, int max) {
        if (value == null || value.trim().isEmpty()
                || value.codePointCount(0, value.length()) > max) {
            throw new IllegalArgumentException("Missing or overlength XML field (max " + max + ")");
        }
        escape(value);
    }

    /**
     * The regex fixes the shape and sets a floor of 1900 on the year; the non-lenient parse then
     * rejects impossible values such as month 13.
     */
    private static void checkDate(String value) {
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || Integer.parseInt(value.substring(0, 4)) < 1900) {
            throw new IllegalArgumentException("Invalid date " + value);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        try {
            format.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void tag(Writer out, String name, String value) throws IOException {
        out.write("<" + name + ">");
        out.write(escape(value));
        out.write("</" + name + ">");
    }

    /**
     * Rejects any code point outside the XML 1.0 character ranges, including a lone surrogate,
     * which codePointAt returns unpaired. Null becomes an empty string. Only &, < and > are
     * replaced, which is enough because values are written only as element content.
     */
    private static String escape(String value) {
        if (value == null) return "";
        for (int i = 0; i < value.length(); ) {
            int ch = value.codePointAt(i);
            i += Character.charCount(ch);
            boolean allowed = ch == 0x9 || ch == 0xA || ch == 0xD
                    || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD)
                    || (ch >= 0x10000 && ch <= 0x10FFFF);
            if (!allowed) throw new IllegalArgumentException("Invalid XML character");
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
