package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.ui.ShellSupport.run;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.tasks.AuthTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.BikeShareServer;

/**
 * The refresh-token grant. Login, logout, reports after login and the usage history run through
 * the screens in AppShellTest and ProblemReportTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTaskTest {

    @After
    public void tearDown() {
        BikeShareServer.stop();
    }

    @Test
    public void anEmptyUserRefreshesTheSavedGrant() throws Exception {
        BikeShareServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("MyPrefsFile", 0);
        run(new AuthTask(activity), "ana@example.com", "bici2016", "LOGIN");
        String access = prefs.getString("access_token", "");
        String refresh = prefs.getString("refresh_token", "");

        run(new AuthTask(activity), "", "", "LOGIN");
        assertNotEquals(access, prefs.getString("access_token", ""));
        assertNotEquals(refresh, prefs.getString("refresh_token", ""));
        assertTrue(prefs.getBoolean("is_logged", false));
    }
}
