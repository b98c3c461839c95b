/*
 * Drives the app's screens through Robolectric. It covers the splash screen's timing and the sync
 * it starts, MainActivity's ten-entry drawer, the login dialog, and the usage and invoice lists
 * shown after login. The ShellSupport helpers start the activity, tap drawer rows, fill the login
 * dialog and read preferences. StationSyncTest.waitFor polls while idling the main looper for work
 * finished on other threads. shown reads the fragment now in R.id.container, which is how each
 * drawer tap is checked.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.ui.ShellSupport.click;
import static com.jaltatia.ecobici.ui.ShellSupport.idle;
import static com.jaltatia.ecobici.ui.ShellSupport.isLogoutEntry;
import static com.jaltatia.ecobici.ui.ShellSupport.prefs;
import static com.jaltatia.ecobici.ui.ShellSupport.startMain;
import static com.jaltatia.ecobici.ui.ShellSupport.string;
import static com.jaltatia.ecobici.ui.ShellSupport.submit;
import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.SplashScreen;
import com.jaltatia.ecobici.event.LogoutEvent;
import com.jaltatia.ecobici.incidence.IncidenceMainFragment;
import com.jaltatia.ecobici.map.AboutFragment;
import com.jaltatia.ecobici.map.InvoiceListFragment;
import com.jaltatia.ecobici.map.MapFragment;
import com.jaltatia.ecobici.map.RoutesFragment;
import com.jaltatia.ecobici.map.StationsListFragment;
import com.jaltatia.ecobici.map.TutorialHostFragment;
import com.jaltatia.ecobici.map.UsageListFragment;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.LoginDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Pins the splash delay to within 10 ms: nothing has started 10 ms before the delay ends, and
     * 10 ms later the splash is finishing and has started its next activity. Example: millis 1500
     * idles until 1490 ms after start, then to 1500.
     */
    private static Intent splashEndsAfter(long millis) {
        long start = SystemClock.uptimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + millis - 10 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashIsLongOnFirstRunShortLaterAndStartsTheSync() throws Exception {
        BikeShareServer.start();
        // The first run waits 10000 ms and stores is_logged as false; the next run waits 1500 ms.
        assertEquals(MainActivity.class.getName(), splashEndsAfter(10000).getComponent().getClassName());
        assertFalse(prefs().getBoolean("is_logged", true));
        assertEquals(MainActivity.class.getName(), splashEndsAfter(1500).getComponent().getClassName());
        // The splash also starts the data-set and station syncs, so all three version keys and a
        // token must appear.
        waitFor(() -> prefs().contains("v_cacs") && prefs().contains("v_pubtrans") && prefs().contains("v_bikelane")
                && !prefs().getString("access_token", "").isEmpty());
    }

    @Test
    public void drawerHasTenEntriesAndLoginSwapsWithLogout() throws Exception {
        MainActivity activity = startMain(false);
        // Ten rows, with position 9 holding the login or logout entry.
        assertEquals(10, activity.getDrawerList().getAdapter().getCount());
        assertTrue(shown(activity) instanceof MapFragment);
        assertEquals(string(R.string.login), ShellSupport.label(activity, 9));
        // After a LogoutEvent is posted on the client's bus, row 9 must be the logout entry.
        AppServices.getApiClient().post(new LogoutEvent());
        assertTrue(isLogoutEntry(activity));

        // With is_logged true, row 9 asks to confirm the logout. Confirming restores the login
        // label, keeps ten rows and then clears is_logged.
        prefs().edit().putBoolean("is_logged", true).commit();
        click(activity, 9);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.want_to_logout), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.login), ShellSupport.label(activity, 9));
        assertEquals(10, activity.getDrawerList().getAdapter().getCount());
        waitFor(() -> !prefs().getBoolean("is_logged", true));
    }

    @Test
    public void everyDrawerEntryOpensItsScreenOrDialogOrIntent() throws Exception {
        MainActivity activity = startMain(false);
        // Indexed by drawer position. The null at 4 skips that row in the loop, because row 4
        // opens a login dialog when logged out.
        Class<?>[] screens = {MapFragment.class, StationsListFragment.class, RoutesFragment.class,
                IncidenceMainFragment.class, null, TutorialHostFragment.class, AboutFragment.class};
        for (int position = 0; position < screens.length; position++) {
            click(activity, position);
            if (screens[position] != null) {
                assertEquals(screens[position], shown(activity).getClass());
                // Each screen row also becomes the drawer's checked item.
                assertEquals(position, activity.getDrawerList().getCheckedItemPosition());
            }
        }
        // No is_logged key, as on a fresh install: both entries ask to log in.
        prefs().edit().remove("is_logged").commit();
        click(activity, 4);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        click(activity, 9);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);

        // Row 7 asks before calling. The message joins the prompt, a space, the number and a
        // question mark.
        click(activity, 7);
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        String number = string(R.string.emergency_call_number);
        assertEquals(string(R.string.want_call_phone) + " " + number + "?", shadowOf(call).getMessage().toString());
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The app never asks at run time: its target SDK must grant the call permission at install.
        assertTrue(activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M);
        // The started intent is ACTION_CALL with a tel: URI built from the same number string.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());

        // Row 8 starts ACTION_SEND with the share text, a space and the web URL.
        click(activity, 8);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(string(R.string.share_general) + " " + string(R.string.web_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loginFromTheDrawer() throws Exception {
        MainActivity activity = startMain(false);
        click(activity, 9);
        LoginDialog empty = submit("ana@example.com", "");
        // Compares instances, so the wait ends only when a LoginDialog other than the submitted
        // one is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog() != empty);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.error).getVisibility());
        assertFalse(isLogoutEntry(activity));

        submit("ana@example.com", "bici2016");
        // Valid credentials against the stub turn row 9 into the logout entry and store is_logged
        // as true.
        waitFor(() -> isLogoutEntry(activity));
        assertTrue(prefs().getBoolean("is_logged", false));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping row 9 shows the no-internet alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, 9);
        assertEquals(string(R.string.internet_not_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Returns a row's month header text when it is visible, else null. In the usage list only the
     * first row of each month shows one.
     */
    private static String header(ListView list, int row) {
        ListAdapter adapter = list.getAdapter();
        TextView header = (TextView) adapter.getView(row, null, list).findViewById(R.id.month_header);
        return header.getVisibility() == View.VISIBLE ? header.getText().toString() : null;
    }

    @Test
    public void usageHistoryBehindLoginWithMonthHeadersAndInvoices() throws Exception {
        MainActivity activity = startMain(false);
        // Row 4 opens login while logged out, and after a successful login the usage list is shown
        // directly.
        click(activity, 4);
        submit("ana@example.com", "bici2016");
        waitFor(() -> shown(activity) instanceof UsageListFragment);
        ListView usage = ((UsageListFragment) shown(activity)).getListView();
        // Three rows: two share the April 2016 header and one falls under March.
        assertEquals(3, usage.getAdapter().getCount());
        assertEquals("April, 2016", header(usage, 0));
        assertNull(header(usage, 1));
        assertEquals("March, 2016", header(usage, 2));
        assertTrue(isLogoutEntry(activity));

        // Menu items are fed straight to the fragment, and idle lets the fragment switch run
        // before shown is read.
        shown(activity).onOptionsItemSelected(new RoboMenuItem(R.id.show_invoice));
        idle();
        ListView invoices = ((InvoiceListFragment) shown(activity)).getListView();
        assertEquals(2, invoices.getAdapter().getCount());
        assertEquals("March, 2016", header(invoices, 1));
        TextView amount = (TextView) invoices.getAdapter().getView(0, null, invoices).findViewById(R.id.invoice_amount);
        // The first invoice's amount text is $400.0.
        assertEquals("$400.0", amount.getText().toString());

        shown(activity).onOptionsItemSelected(new RoboMenuItem(R.id.show_usage));
        idle();
        assertEquals(3, ((UsageListFragment) shown(activity)).getListView().getAdapter().getCount());
        // Share opens another app and leaves the screen under it as it was.
        click(activity, 8);
        assertTrue(shown(activity) instanceof UsageListFragment);

        // A failed history request closes the wait dialog.
        BikeShareServer.failNext("/api/v1/user/usageHistory", 1);
        // While logged in, row 4 requests the history again and meets the single failure set
        // above.
        click(activity, 4);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
