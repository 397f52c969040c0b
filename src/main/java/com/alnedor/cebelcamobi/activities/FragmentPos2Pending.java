/*
 * Shows a centered pending-migration note in place of a POS2 tab's content. forTab builds the
 * fragment with the tab id stored in its arguments, and onCreateView creates a TextView in code
 * instead of inflating a layout.
 */
package com.alnedor.cebelcamobi.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.R;

/**
 * Placeholder for a POS2 tab whose content is not available yet; shows a centered note.
 */
public class FragmentPos2Pending extends Fragment {

    /**
     * Static factory; the tab id is stored in the arguments bundle under "tab_id", which the
     * framework keeps when it recreates the fragment.
     */
    static FragmentPos2Pending forTab(String tabId) {
        FragmentPos2Pending f = new FragmentPos2Pending();
        Bundle args = new Bundle();
        args.putString("tab_id", tabId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(requireContext());
        view.setGravity(Gravity.CENTER);
        view.setText(R.string.pos2_migration_pending);
        return view;
    }
}
