/*
 * Base activity that applies the app's stored locale to its context and sets the app theme before
 * the activity is created.
 */
package com.alnedor.cebelcamobi.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alnedor.cebelcamobi.R;

public class TwoThemeActivity extends AppCompatActivity{
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(com.alnedor.cebelcamobi.helpers.LocaleHelper.applyLocale(newBase));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views and window the activity
        // creates pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }
}
