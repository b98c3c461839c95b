package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.BikeShareServer;

/** Shared steps of the screen tests: the server, the main screen, drawer clicks, waiting. */
final class ShellSupport {
    private ShellSupport() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /** The main screen as SplashScreen leaves it on a later run. */
    static MainActivity startMain(boolean loggedIn) throws Exception {
        BikeShareServer.start();
        prefs().edit().putBoolean("welcomeScreenShown", false).putBoolean("is_logged", loggedIn).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(MainActivity activity, int position) {
        ListView list = activity.getDrawerList();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String label(MainActivity activity, int position) {
        return activity.getDrawerItems().get(position).getLabel();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean isLogoutEntry(MainActivity activity) {
        return string(R.string.logout).equals(label(activity, 9));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
