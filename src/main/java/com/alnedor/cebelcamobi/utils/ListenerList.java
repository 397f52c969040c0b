/*
 * Keeps an ordered list of listeners and calls a FireHandler on each one. Duplicates are allowed,
 * and remove drops one occurrence.
 */
package com.alnedor.cebelcamobi.utils;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {

    private List<L> listenerList = new ArrayList<L>();

    public static interface FireHandler<L> {
        public void fireEvent(L listener);
    }

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        // Iterating over a copy lets listeners add or remove themselves during firing; such
        // changes apply from the next fire.
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L l) {
        listenerList.remove(l);
    }

    public List<L> getListenerList() {
        return listenerList;
    }
}
