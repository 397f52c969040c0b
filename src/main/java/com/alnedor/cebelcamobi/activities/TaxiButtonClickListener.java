/*
 * Opens the sales screen in taxi mode: on click, when the application reports all ready for POS,
 * it starts ActivityPOS1 with the extra pos_mode set to taxi, reading the application through
 * ActivityFront's myApp field and launching from that activity.
 */
package com.alnedor.cebelcamobi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class TaxiButtonClickListener implements View.OnClickListener {
    final Context context;
    final ActivityFront activity;

    TaxiButtonClickListener(ActivityFront activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        if (this.activity.myApp.checkIfAllReadyForPOS()) { // if all ok
            Intent posIntent = new Intent(this.context, ActivityPOS1.class);
            Bundle extras = new Bundle();
            extras.putString("pos_mode", "taxi");
            posIntent.putExtras(extras);
            this.activity.startActivity(posIntent);
        }
    }
}
