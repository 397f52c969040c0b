package com.alnedor.cebelcamobi;

import android.app.NotificationChannel;

// Creates a notification channel with the given id, name and importance.
final class NotificationChannelHelper {
    private NotificationChannelHelper() {}

    /**
     * NotificationChannel exists only from API level 26, so callers must check the SDK version
     * first.
     */
    static NotificationChannel create(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
