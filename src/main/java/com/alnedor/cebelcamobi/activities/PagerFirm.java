/*
 * Supplies the four firm setup fragments to a view pager by position and keeps the latest instance
 * built for each position. Callers reach that live fragment through getAliveItem, because getItem
 * always builds a new one.
 */
package com.alnedor.cebelcamobi.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Custom PagerAdapter - passes the number of fragments.
 */
public class PagerFirm extends FragmentStatePagerAdapter {
    private int tabCount;

    FragmentFirmData tab0;
    FragmentFirmLocation tab1;
    FragmentFirmOperators tab3;
    FragmentFirmSettings tab4;


    public PagerFirm(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    /**
     * Any position outside 0 to 3 falls back to a new data fragment and overwrites tab0.
     */
    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                tab0 = new FragmentFirmData();
                return tab0;
            case 1:
                tab1 = new FragmentFirmLocation();
                return tab1;
            case 2:
                tab3 = new FragmentFirmOperators();
                return tab3;
            case 3:
                tab4 = new FragmentFirmSettings();
                return tab4;
            default:
                tab0 = new FragmentFirmData();
                return tab0;
        }
    }

    /**
     * Returns null for a position whose fragment getItem has not built yet.
     */
    public Fragment getAliveItem(int i) {
        switch (i) {
            case 0:
                return tab0;
            case 1:
                return tab1;
            case 2:
                return tab3;
            case 3:
                return tab4;
            default:
                return tab0;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
