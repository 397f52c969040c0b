package com.alnedor.cebelcamobi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.alnedor.cebelcamobi.services.MyFirebaseInstanceIDService;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirebaseTokenTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class FirebaseTokenTest {

    /** Stands for Google Play services on the device, which Firebase needs before it hands out tokens: it answers "available". */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, so every availability check made during the test
            // passes.
            return 0;
        }
    }

    @Test
    public void aNewTokenIsStoredAndSentToTheServer() throws Exception {
        StubServers servers = AppTestSupport.standIns();
        // Firebase finds the service by its intent filter in the manifest.
        ResolveInfo declared = AppTestSupport.app().getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(AppTestSupport.app().getPackageName()), 0);
        // Casting the resolved class checks that the manifest entry names this service;
        // resolveService returns null when no filter matches, and then reading
        // declared.serviceInfo throws.
        MyFirebaseInstanceIDService service = (MyFirebaseInstanceIDService) Robolectric
                .setupService(Class.forName(declared.serviceInfo.name).asSubclass(android.app.Service.class));
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", MyFirebaseInstanceIDService.loadToken(AppTestSupport.app()));
        String device = ClockerToServer.getInstallIdentifier(AppTestSupport.app());
        // The upload does not finish within onNewToken, so the test idles until the server map
        // holds this device's key, bounded by 10000.
        AppTestSupport.idleUntil(() -> servers.api.fcmTokens.containsKey(device), 10000);
        assertEquals("fcm-token-1", servers.api.fcmTokens.get(device).get("fcmtoken"));
        // The server also receives the firm's tax id as held in the app's current state.
        assertEquals(AppTestSupport.app().state.getTax_id(), servers.api.fcmTokens.get(device).get("tax_id"));
    }
}
