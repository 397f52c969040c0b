/*
 * Builds the ordered, unmodifiable list of POS2 tabs from the demo flag, the POS type and the
 * table and template switches. Each tab pairs a string id with a title string resource.
 */
package com.alnedor.cebelcamobi.activities;

import com.alnedor.cebelcamobi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Presentation-independent POS2 tab ids with resource-backed titles. */
final class Pos2Tabs {
    static final String REPORTS = "reports";
    static final String BILLS = "bills";
    static final String ITEMS = "items";
    static final String CUSTOMERS = "customers";
    static final String PAYMENTS = "payments";
    static final String TABLES = "tables";
    static final String TEMPLATES = "templates";
    static final String TAXI_RATES = "taxi_rates";
    static final String OPTIONS = "options";

    static final class Tab {
        final String id;
        final int title;
        Tab(String id, int title) { this.id = id; this.title = title; }
    }

    private Pos2Tabs() {}

    /**
     * Demo adds reports first and payments, tables, templates and options last. Items need a
     * posType containing mobi, and taxi rates need posType equal to taxi. Example: demo false with
     * posType taxi gives bills, taxi rates, customers.
     */
    static List<Tab> visible(boolean demo, String posType, boolean tables, boolean templates) {
        ArrayList<Tab> tabs = new ArrayList<>();
        if (demo) tabs.add(new Tab(REPORTS, R.string.tab_reports));
        tabs.add(new Tab(BILLS, R.string.tab_bills));
        // A null posType throws a NullPointerException here.
        if (posType.contains("mobi")) tabs.add(new Tab(ITEMS, R.string.tab_items));
        if ("taxi".equals(posType)) tabs.add(new Tab(TAXI_RATES, R.string.tab_rates));
        tabs.add(new Tab(CUSTOMERS, R.string.tab_customers));
        if (demo) {
            tabs.add(new Tab(PAYMENTS, R.string.tab_payment_methods));
            if (tables) tabs.add(new Tab(TABLES, R.string.tab_tables));
            if (templates) tabs.add(new Tab(TEMPLATES, R.string.tab_texts));
            tabs.add(new Tab(OPTIONS, R.string.tab_options));
        }
        return Collections.unmodifiableList(tabs);
    }
}
