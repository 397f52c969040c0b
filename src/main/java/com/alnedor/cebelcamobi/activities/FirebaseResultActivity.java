/*
 * Displays a fixed welcome text in the layout's text view and does nothing else.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alnedor.cebelcamobi.R;

public class FirebaseResultActivity extends Activity {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_result);

        textView = findViewById(R.id.textView1);
        textView.setText("Welcome to the Result Activity");
    }
}
