/*
 * Hosts the POS sections as tabs, each backed by a fragment tagged with a prefix plus the tab id.
 * The tab list comes from Pos2Tabs.visible, which is given the admin state and setup flags, and it
 * is recomputed on create and on each resume. Fragments of tabs that disappear are removed.
 * Selecting a tab hides the other prefixed fragments, caps them at STARTED, and shows or creates
 * the chosen one at RESUMED. The selected id and bills date survive recreation through saved
 * state.
 */
package com.alnedor.cebelcamobi.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.tabs.TabLayout;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.records.RecordSetup;

import java.util.ArrayList;
import java.util.List;

/** POS host activity showing its sections as fragment tabs. */
public class ActivityPOS2Fragments extends TwoThemeActivity {

  /**
   * A tag such as "pos2_tab_items" maps back to id "items" by stripping the prefix. Only fragments
   * carrying the prefix are managed here.
   */
  private static final String FRAGMENT_PREFIX = "pos2_tab_";

  private static final String STATE_TAB = "pos2_selected_tab";
  private static final String STATE_DATE = "pos2_bills_date";

  private TabLayout tabLayout;
  /**
   * The order matches the TabLayout positions, so indexOf results are used directly as tab
   * indexes.
   */
  private final List<Pos2Tabs.Tab> visibleTabs = new ArrayList<>();

  /**
   * May hold an id that is no longer visible, in which case refreshVisibleTabs falls back to bills
   * or the first tab.
   */
  private String selectedTab = "bills";
  private String billsDate;

  /**
   * Set while tabs are re-added so the listener ignores the selection events addTab fires. The
   * refresh then selects the tab itself.
   */
  private boolean rebuildingTabs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pos2_fragments);
    tabLayout = findViewById(R.id.pos2_tabs);

    if (savedInstanceState != null) {
      selectedTab = savedInstanceState.getString(STATE_TAB, "bills");
      billsDate = savedInstanceState.getString(STATE_DATE);
    }

    tabLayout.addOnTabSelectedListener(
      new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          if (!rebuildingTabs) selectTab((String) tab.getTag());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
      }
    );

    refreshVisibleTabs();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Visible tabs depend on admin mode and setup, so rebuild them on each resume.
    refreshVisibleTabs();
    ((ApplicationMy) getApplication()).setAppTitle(this, -1);
  }

  /** Shows the bills tab for the given day. */
  public void showBillsOfDay(String date) {
    // The date is stored before switching tabs so the bills fragment can read it through
    // getBillsDate. If bills is not visible, only the date is kept.
    billsDate = date;
    showTab("bills");
  }

  public String getBillsDate() {
    return billsDate;
  }

  public void refreshVisibleTabs() {
    ApplicationMy application = (ApplicationMy) getApplication();
    RecordSetup setup = application.getLastSetup();
    // Admin access counts as granted when admin mode is on or no admin code is set.
    List<Pos2Tabs.Tab> tabs = Pos2Tabs.visible(
      application.isInAdminMode() || application.getAdminCode().isEmpty(),
      "mobi",
      setup != null && setup.getLtag_mode() > 0,
      setup != null && setup.getTemplates_mode() > 0
    );
    // An unchanged id list returns early, so resuming does not reset the tabs or the current
    // fragment.
    if (sameTabs(tabs)) return;

    visibleTabs.clear();
    visibleTabs.addAll(tabs);

    FragmentManager fragmentManager = getSupportFragmentManager();
    // Removal is skipped once state is saved, because committing a transaction after that throws
    // IllegalStateException.
    if (!fragmentManager.isStateSaved()) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      for (Fragment fragment : fragmentManager.getFragments()) {
        String tag = fragment.getTag();
        if (tag != null && tag.startsWith(FRAGMENT_PREFIX) &&
            !containsId(tag.substring(FRAGMENT_PREFIX.length()))) {
          transaction.remove(fragment);
        }
      }
      transaction.commitNow();
    }

    tabLayout.removeAllTabs();
    // For example, if the stored "templates" is gone, this falls back to the bills index, and to 0
    // if bills is also missing.
    int selectedIndex = indexOf(selectedTab);
    if (selectedIndex < 0) {
      selectedIndex = indexOf("bills");
      if (selectedIndex < 0) selectedIndex = 0;
    }

    rebuildingTabs = true;
    for (Pos2Tabs.Tab tab : visibleTabs) {
      TabLayout.Tab layoutTab = tabLayout.newTab().setText(tab.title).setTag(tab.id);
      tabLayout.addTab(layoutTab);
    }
    // Is null when no tabs are visible, and then nothing is selected.
    TabLayout.Tab selected = tabLayout.getTabAt(selectedIndex);
    rebuildingTabs = false;
    if (selected != null) {
      final String selectedId = (String) selected.getTag();
      selected.select();
      // Called directly, since select() on the tab that addTab already auto-selected fires only
      // onTabReselected, which does nothing.
      selectTab(selectedId);
      // Scrolling is posted so it runs after layout, and it is skipped if another tab was chosen
      // in the meantime.
      tabLayout.post(() -> {
        if (selectedId.equals(selectedTab)) {
          int selectedPosition = indexOf(selectedId);
          if (selectedPosition >= 0) {
            tabLayout.setScrollPosition(selectedPosition, 0f, true);
          }
        }
      });
    }
  }

  public void showTab(String tabId) {
    int index = indexOf(tabId);
    // Ids that are not currently visible are ignored.
    if (index < 0) return;
    TabLayout.Tab tab = tabLayout.getTabAt(index);
    if (tab != null) {
      tab.select();
      selectTab(tabId);
    }
  }

  private void selectTab(String tabId) {
    if (tabId == null || !containsId(tabId)) return;
    FragmentManager fragmentManager = getSupportFragmentManager();
    // Returns before updating selectedTab, so the previous selection stays recorded.
    if (fragmentManager.isStateSaved()) return;

    selectedTab = tabId;
    String tag = FRAGMENT_PREFIX + tabId;
    Fragment selected = fragmentManager.findFragmentByTag(tag);
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    for (Fragment fragment : fragmentManager.getFragments()) {
      if (fragment.getTag() != null && fragment.getTag().startsWith(FRAGMENT_PREFIX) &&
          fragment != selected) {
        transaction.hide(fragment);
        // Hidden tabs are capped at STARTED so only the visible one is resumed.
        transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
      }
    }
    // A fragment is created on first selection and later only re-shown, so it keeps its state
    // between switches.
    if (selected == null) {
      selected = createFragment(tabId);
      transaction.add(R.id.pos2_tab_content, selected, tag);
    } else {
      transaction.show(selected);
    }
    transaction.setMaxLifecycle(selected, Lifecycle.State.RESUMED);
    // Commit synchronously so the fragments match the selected tab right away.
    transaction.commitNow();
  }

  private Fragment createFragment(String tabId) {
    if ("reports".equals(tabId)) return new FragmentPos2Reports();
    if ("bills".equals(tabId)) {
      return new FragmentPos2BillsPreview();
    }
    if ("items".equals(tabId)) return new FragmentPos2Item();
    if ("customers".equals(tabId)) return new FragmentPos2Company();
    if ("payments".equals(tabId)) return new FragmentPos2PaymentMethod();
    if ("tables".equals(tabId)) return new FragmentPos2Tag();
    if ("templates".equals(tabId)) return new FragmentPos2Template();
    if ("taxi_rates".equals(tabId)) return new FragmentPos2TaxiRate();
    if ("options".equals(tabId)) return new FragmentPos2Setup();
    // Any id not matched above gets a placeholder fragment built for that id.
    return FragmentPos2Pending.forTab(tabId);
  }

  /**
   * Compares ids in order only. A change in title alone does not count as a change.
   */
  private boolean sameTabs(List<Pos2Tabs.Tab> tabs) {
    if (tabs.size() != visibleTabs.size()) return false;
    for (int i = 0; i < tabs.size(); i++) {
      if (!tabs.get(i).id.equals(visibleTabs.get(i).id)) return false;
    }
    return true;
  }

  private boolean containsId(String tabId) {
    return indexOf(tabId) >= 0;
  }

  private int indexOf(String tabId) {
    for (int i = 0; i < visibleTabs.size(); i++) {
      if (visibleTabs.get(i).id.equals(tabId)) return i;
    }
    return -1;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString(STATE_TAB, selectedTab);
    outState.putString(STATE_DATE, billsDate);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed() {
    // Only the fragment of the selected tab is offered the back press; if it returns true, the
    // activity does not handle it.
    Fragment selected = getSupportFragmentManager().findFragmentByTag(
      FRAGMENT_PREFIX + selectedTab);
    if (selected instanceof FragmentWithBackPressDetection &&
        ((FragmentWithBackPressDetection) selected).onBackPressed()) {
      return;
    }
    super.onBackPressed();
  }
}
