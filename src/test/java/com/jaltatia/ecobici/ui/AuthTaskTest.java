package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.tasks.AuthTask;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.BikeShareServer;

/**
 * The password and refresh-token grants and the server-side logout. Login from the drawer, its
 * error line, reports after login and the usage history run through the screens in AppShellTest
 * and ProblemReportTest.
 */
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


    private void run(AsyncTask<String, ?, ?> task, String... params) throws Exception {
        task.execute(params);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private int status(String path) throws Exception {
        String url = activity.getString(R.string.api_host_prod) + path + "?access_token=" + prefs.getString("access_token", "");
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void loginRefreshAndLogout() throws Exception {
        run(new AuthTask(activity), "ana@example.com", "bici2016", "LOGIN");
        assertTrue(prefs.getBoolean("is_logged", false));
        String first = prefs.getString("access_token", "");
        assertEquals(200, status("/api/v1/user/usageHistory"));

        run(new AuthTask(activity), "", "", "LOGIN");
        assertNotEquals(first, prefs.getString("access_token", ""));
        assertEquals(200, status("/api/v1/user/usageHistory"));

        new AuthTask(activity).logoutWithProgress();
        waitFor(() -> !prefs.getBoolean("is_logged", true));
        assertEquals("", prefs.getString("access_token", "x"));
        prefs.edit().putString("access_token", first).commit();
        assertEquals(401, status("/api/v1/user/usageHistory"));
    }
}
