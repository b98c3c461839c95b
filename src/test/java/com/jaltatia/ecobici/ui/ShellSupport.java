/*
 * Static steps shared by the UI tests; each step that clicks drains the main looper afterwards, so
 * later checks see the result. prefs() is the same MyPrefsFile the app reads, and startMain writes
 * it before building MainActivity. run() and the tests wait with StationSyncTest.waitFor for work
 * that finishes off the main looper. saveRide writes a Route straight into RouteStore, so list and
 * detail tests need no recording.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.storage.RouteStore;
import com.jaltatia.ecobici.util.FormatUtils;
import com.jaltatia.ecobici.util.LoginDialog;

import java.util.Arrays;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BikeShareServer;

/** Shared steps of the tests: the server, the main screen, drawer and menu clicks, login, rides, waiting. */
public final class ShellSupport {
    private ShellSupport() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /** The main screen as SplashScreen leaves it on a later run. */
    static MainActivity startMain(boolean loggedIn) throws Exception {
        BikeShareServer.start();
        // Both flags are committed before the activity is built, so it reads them as it starts.
        prefs().edit().putBoolean("welcomeScreenShown", false).putBoolean("is_logged", loggedIn).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(MainActivity activity, int position) {
        ListView list = activity.getDrawerList();
        // The row view is built from the adapter and passed as the clicked view, then idle() lets
        // the chosen screen open.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static String label(MainActivity activity, int position) {
        return activity.getDrawerItems().get(position).getLabel();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean isLogoutEntry(MainActivity activity) {
        // True when drawer entry 9 carries the logout label.
        return string(R.string.logout).equals(label(activity, 9));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void run(final AsyncTask<String, ?, ?> task, String... params) throws Exception {
        task.execute(params);
        // Returns only once the task's status reads FINISHED.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Fills in and sends the login dialog that is showing; returns it. */
    static LoginDialog submit(String user, String password) {
        // Throws ClassCastException if the latest dialog is not a LoginDialog.
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_name)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Saves a ride ageMillis old with RouteController's mapping of values onto Route; returns its id. */
    public static int saveRide(long ageMillis, long time, float meters, LatLng... path) {
        Context app = RuntimeEnvironment.getApplication();
        Calendar calendar = Calendar.getInstance();
        // The ride time is now minus ageMillis, and every date field below is taken from this one
        // calendar.
        calendar.setTimeInMillis(calendar.getTimeInMillis() - ageMillis);
        Route ride = new Route();
        ride.setDistance(meters);
        // createdAt holds the ride duration and updatedAt the ride's time.
        ride.setCreatedAt(time);
        ride.setStartName("12.50 km/h");
        ride.setEndName("20.00 km/h");
        // The latitude fields hold the cost estimate at 12.5 and the calorie estimate for the
        // distance.
        ride.setStartLatitude(FormatUtils.estimateCost(12.5F, time));
        ride.setEndLatitude(FormatUtils.estimateCalories(meters));
        ride.setUpdatedAt(calendar.getTimeInMillis());
        ride.setStartAddress(FormatUtils.formatDate(calendar.getTimeInMillis(), app));
        ride.setEndAddress(FormatUtils.getWeekdayName(calendar.getTimeInMillis(), app));
        // Week of year, month (zero-based in Calendar) and year are stored in the count fields.
        ride.setStopCount(calendar.get(Calendar.WEEK_OF_YEAR));
        ride.setTransfers(calendar.get(Calendar.MONTH));
        ride.setLegCount(calendar.get(Calendar.YEAR));
        // The path is stored as an encoded polyline string.
        ride.setSummary(PolyUtil.encode(Arrays.asList(path)));
        RouteStore store = new RouteStore(app);
        int id = store.addRoute(ride);
        store.close();
        return id;
    }
}
