/*
 * Hosts the four-tab firm settings screen (company, locations, salespeople, program) on a
 * ViewPager filled by PagerFirm. The pager and the tab strip are kept in step in both directions:
 * swipes move the selected tab and taps move the page. A back press goes first to the visible
 * fragment if it implements FragmentWithBackPressDetection; the activity closes only when that
 * fragment does not handle it.
 */
package com.alnedor.cebelcamobi.activities;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.helpers.Android16Insets;

public class ActivityFirm extends TwoThemeActivity
implements TabLayout.OnTabSelectedListener {
	
	private PagerFirm adapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ActivityPOS2Bills activityPOS2Bills;
	private ActivityPOS2Item activityPOS2Items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_admin__material);

		View root = findViewById(R.id.LinearLayout3);
		// When Android16Insets reports false, the root is padded by the system-bar insets. The
		// insets are then consumed so that child views do not pad a second time.
		if (root != null && !Android16Insets.isRequired()) {
			ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
				Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
				return WindowInsetsCompat.CONSUMED;
			});
		}

		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_company)));
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_locations)));
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_salespeople)));
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_program)));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// The pager gets one page per tab added above, which is four.
		adapter = new PagerFirm(getSupportFragmentManager(), tabLayout.getTabCount());

		viewPager.setAdapter(adapter);

        // Page changes from swiping update the selected tab; the tab listener below does the
        // reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);
	}
	
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
        // on tab selected
        viewPager.setCurrentItem(tab.getPosition());
    }
	
	@Override
	public void onTabUnselected(TabLayout.Tab tab) { }
	
	@Override
	public void onTabReselected(TabLayout.Tab tab) { }

    @Override
    public void onBackPressed() {
		adapter.getAliveItem(viewPager.getCurrentItem());
		// Leave unless the current fragment handled the back press itself
		boolean leave = true;
		// A fragment's onBackPressed returning true means it handled the press, so leave becomes
		// false and the activity stays open.
		if(adapter.getAliveItem(viewPager.getCurrentItem()) instanceof FragmentWithBackPressDetection){
			leave = !((FragmentWithBackPressDetection)adapter.getAliveItem(viewPager.getCurrentItem())).onBackPressed();
		}
		if (leave) {
			super.onBackPressed();
			this.finish();
		}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
		// Set page title
		ApplicationMy myApp = (ApplicationMy) getApplication();
		myApp.setAppTitle(this, -1);
    }
}
