package com.jaltatia.ecobici.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.map.UsageListFragment;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.history.HistoryLoader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTaskTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        BikeShareServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("MyPrefsFile", 0);
    }

    @After
    public void tearDown() {
        BikeShareServer.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void run(AsyncTask<String, ?, ?> task, String... params) throws Exception {
        task.execute(params);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private int status(String path) throws Exception {
        String url = "http://localhost:8765" + path + "?access_token=" + prefs.getString("access_token", "");
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private String lastDrawerEntry() {
        return activity.getDrawerItems().get(activity.getDrawerItems().size() - 1).getLabel();
    }

    @Test
    public void loginRefreshAndLogout() throws Exception {
        run(new AuthTask(activity), "ana@example.com", "bici2016", "LOGIN");
        assertTrue(prefs.getBoolean("is_logged", false));
        String first = prefs.getString("access_token", "");
        assertEquals(200, status("/api/v1/user/usageHistory"));
        assertEquals(activity.getString(R.string.logout), lastDrawerEntry());

        run(new AuthTask(activity), "", "", "LOGIN");
        assertNotEquals(first, prefs.getString("access_token", ""));
        assertEquals(200, status("/api/v1/user/usageHistory"));

        new AuthTask(activity).logoutWithProgress();
        waitFor(() -> !prefs.getBoolean("is_logged", true));
        assertEquals("", prefs.getString("access_token", "x"));
        prefs.edit().putString("access_token", first).commit();
        assertEquals(401, status("/api/v1/user/usageHistory"));
    }

    @Test
    public void wrongPasswordReopensTheDialogWithItsError() throws Exception {
        run(new AuthTask(activity), "ana@example.com", "wrong", "LOGIN");
        assertFalse(prefs.getBoolean("is_logged", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog);
        assertEquals(View.VISIBLE, ((TextView) dialog.findViewById(R.id.error)).getVisibility());
    }

    @Test
    public void reportIsSentAfterLoginAndTicketShown() throws Exception {
        JSONObject comment = new JSONObject().put("comment", "Broken bell");
        run(new AuthTask(activity, comment), "ana@example.com", "bici2016", "INC_COMMENT");
        waitFor(() -> BikeShareServer.incidents().size() == 1 && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        JSONObject stored = BikeShareServer.incidents().get(0);
        assertEquals("comment", stored.getString("type"));
        assertEquals("ana@example.com", stored.getString("user"));
        assertEquals("Broken bell", stored.getJSONObject("report").getString("comment"));
        String shown = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(shown, shown.endsWith(stored.getString("ticketNumber")));
    }

    @Test
    public void historyLoadsUsageThenInvoicesOfTheUser() throws Exception {
        run(new AuthTask(activity), "ana@example.com", "bici2016", "LOGIN");
        run(new HistoryLoader(activity), "", "");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof UsageListFragment);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(3, new JSONObject(shown.getArguments().getString("usageResponse")).getJSONArray("usageHistory").length());
        assertEquals(2, new JSONObject(shown.getArguments().getString("invoiceResponse")).getJSONArray("invoiceHistory").length());
    }
}
