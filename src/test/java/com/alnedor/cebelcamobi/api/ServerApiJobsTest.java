package com.alnedor.cebelcamobi;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnedor.cebelcamobi.activities.ActivityAccount;
import com.alnedor.cebelcamobi.activities.ActivityFront;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import stubs.StubServers;

/** The jobs that talk to the app's server (its stand-in in stubs/server), each run from the front screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiJobsTest {

    private StubServers servers;

    @Before
    public void setUp() {
        servers = AppTestSupport.standIns();
        ApplicationMy.API_TOKEN = null;
    }

    /** The front screen, once its clock call at start has come back. */
    private ActivityFront startFront() {
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        awaitTasks();
        return front;
    }

    /** Waits until the AsyncTasks started so far (they run one after another) have finished and reported back. */
    private static void awaitTasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        idleUntil(() -> done.getCount() == 0, 15000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the options menu as the screen builds it now; fails when it is not offered. */
    private static void pickMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("menu has no " + title);
    }

    private static boolean menuHas(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return true;
        return false;
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String toastAfter(Runnable click) {
        ShadowToast.reset();
        click.run();
        idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void signIn(ActivityAccount account, String email, String pwd) {
        ((EditText) account.findViewById(R.id.etEmail)).setText(email);
        ((EditText) account.findViewById(R.id.etPassword)).setText(pwd);
        account.findViewById(R.id.btSignin).performClick();
    }

    @Test
    public void accountSignInPlanInfoPingAndUnlink() {
        ActivityFront front = startFront();
        pickMenu(front, "Poveži dostop");
        ActivityAccount account = next(front, ActivityAccount.class);
        assertEquals(View.VISIBLE, account.findViewById(R.id.layoutRegister).getVisibility());

        assertEquals("Napaka: Napačni vstopni podatki za Čebelca BIZ",
                toastAfter(() -> signIn(account, "trgovina@primer.si", "napacno")));
        assertFalse(ApplicationMy.areWeLinkedToServer(app()));

        assertEquals("Aplikacija je bila uspešno povezana.",
                toastAfter(() -> signIn(account, "trgovina@primer.si", "geslo123")));
        assertEquals(View.VISIBLE, account.findViewById(R.id.layoutRegistered).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.layoutRegister).getVisibility());
        assertEquals("Računov v zadnjih 30 dneh: 0", text(account, R.id.textViewBillCount));
        assertEquals("/", text(account, R.id.textViewAppPlanValue));

        account.findViewById(R.id.buttonPingServer).performClick();
        idleUntil(() -> text(account, R.id.textViewAppPlanValue).startsWith("Plus"), 10000);
        assertEquals("Aktiven", text(account, R.id.textViewBackofficeValue));
        assertEquals("2468", app().getAdminCode());

        account.findViewById(R.id.buttonUnregister).performClick();
        assertEquals(View.VISIBLE, account.findViewById(R.id.layoutRegister).getVisibility());
        assertFalse(ApplicationMy.areWeLinkedToServer(app()));
    }

    private static final String TOKEN = "b23b8b5d5275b96bd19fe53324f268538dd5582b";

    /** The app as left by an earlier sign-in to the shop account trgovina@primer.si. */
    private static void linked() {
        app().saveInvfoxToken(TOKEN);
    }

    private static AlertDialog typeAdminCode(ActivityFront front, String code) {
        pickMenu(front, "Omogoči upravljanje");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void clockAtStartStoresAdminCodeAndTheAdministrationGateFollowsIt() {
        linked();
        CountDownLatch answer = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
        });
        ActivityFront front = Robolectric.buildActivity(ActivityFront.class).setup().get();
        View admin = front.findViewById(R.id.btAdministration);
        assertEquals(View.VISIBLE, admin.getVisibility());
        answer.countDown();
        awaitTasks();
        assertEquals("2468", app().getAdminCode());
        assertEquals(2, app().getAppPlan());
        assertEquals(2, (int) app().getAdminLevel());
        assertEquals(View.GONE, admin.getVisibility());
        assertFalse(menuHas(front, "Poveži dostop"));
        assertFalse(menuHas(front, "Nastavitve programa"));

        typeAdminCode(front, "1234");
        assertEquals("Napačno geslo", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, admin.getVisibility());

        typeAdminCode(front, "2468");
        assertTrue(app().isInAdminMode());
        assertEquals(View.VISIBLE, admin.getVisibility());
        assertTrue(menuHas(front, "Nastavitve programa"));

        pickMenu(front, "Izklopi upravljanje");
        assertEquals(View.GONE, admin.getVisibility());
    }

    @Test
    public void clockCallIsSkippedBeforeItsNextDateUnlessForced() {
        linked();
        startFront();
        assertNotNull(servers.api.clocks.remove("trgovina@primer.si"));

        ActivityFront again = startFront();
        assertFalse(servers.api.clocks.containsKey("trgovina@primer.si"));

        typeAdminCode(again, "2468");
        pickMenu(again, "Poveži dostop");
        ActivityAccount account = next(again, ActivityAccount.class);
        account.findViewById(R.id.buttonPingServer).performClick();
        awaitTasks();
        assertEquals(ClockerToServer.getInstallIdentifier(app()), servers.api.clocks.remove("trgovina@primer.si").get("device"));
    }
}
