/*
 * Base list activity that, like the other theme bases, applies the app locale when the context is
 * attached and sets the app theme before creation, keeping a theme marker that is set only to the
 * dark value.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;

import com.alnedor.cebelcamobi.R;

public class TwoThemeListActivity extends ListActivity {
    
    /**
     * Current theme marker; the constructor and onCreate both set it to THEME_DARK.
     */
    int theme;
    static final int THEME_DARK = 0;
    static final int THEME_LITE = 1;
    
    public TwoThemeListActivity() {
        theme = THEME_DARK;
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(com.alnedor.cebelcamobi.helpers.LocaleHelper.applyLocale(newBase));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getSharedPreferences("AppPref", MODE_PRIVATE);
        // Set before super.onCreate so the list activity's window and views are built with the app
        // theme.
        setTheme(R.style.AppTheme);
        theme = THEME_DARK;
        super.onCreate(savedInstanceState);
    }
   
}
