/*
 * Records rides on the map screen with simulated GPS fixes, then checks what the recording shows
 * and what it saves to RouteStore. record() starts MainActivity through MapSupport, with or
 * without a first fix, and taps the record button. Fixes are then fed through gps(), and the main
 * looper is drained after each one so the screen updates. Stopping opens dialogs that confirm()
 * accepts: the first saves the route and the second opens RouteDetailFragment. The ride line is
 * found on the map as the polyline of width 8.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.ui.MapSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.map.RouteDetailFragment;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.storage.RouteStore;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class RideRecordingTest {
    /**
     * Latitudes of the second and third fixes, all taken on the same longitude LON.
     */
    private static final double LAT2 = 19.4320, LAT3 = 19.4340;

    @After
    public void tearDown() {
        BikeShareServer.stop();
    }

    /**
     * Distance in meters between two latitudes on longitude LON; the expected total is the sum of
     * one such segment per fix.
     */
    private static float meters(double lat1, double lat2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, LON, lat2, LON, result);
        return result[0];
    }

    /**
     * Returns null when no polyline has width 8, as after clear_routes.
     */
    private static Polyline ride(GoogleMap map) {
        for (Polyline line : map.polylines) {
            if (line.getWidth() == 8.0F) {
                return line;
            }
        }
        return null;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens its own RouteStore and closes it again, so counting leaves no store open between
     * steps.
     */
    private static int savedRoutes() {
        RouteStore store = new RouteStore(app());
        int n = store.getRoutes(0).size();
        store.close();
        return n;
    }

    /**
     * withFix is passed on to MapSupport.start; the idle after the record click lets the stop
     * button and stats table appear before the test checks them.
     */
    private static MainActivity record(boolean withFix) throws Exception {
        MainActivity activity = start(withFix, false);
        map(activity);
        activity.findViewById(R.id.route_rec).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordingShowsStatsGrowsTheLineAndSavesTheRoute() throws Exception {
        int before = savedRoutes();
        MainActivity activity = record(true);
        GoogleMap map = map(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_stop).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.route_rec).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_table).getVisibility());
        assertEquals("0 m", text(activity, R.id.distance));
        // The recording started with a fix, so the line begins with that one point and the
        // distance reads 0 m.
        assertEquals(1, ride(map).getPoints().size());

        gps().simulateLocation(fix(LAT2, LON, 4.5F, 15));
        shadowOf(Looper.getMainLooper()).idle();
        gps().simulateLocation(fix(LAT3, LON, 6.0F, 30));
        shadowOf(Looper.getMainLooper()).idle();
        // Each new fix adds a point: one start point plus two fixes gives 3.
        assertEquals(3, ride(map).getPoints().size());
        float total = meters(LAT, LAT2) + meters(LAT2, LAT3);
        assertEquals(FormatUtils.formatDistance((double) total), text(activity, R.id.distance));
        // The speed label follows the latest fix's 6.0 value.
        assertEquals(FormatUtils.formatSpeed(6.0F), text(activity, R.id.speed));

        activity.findViewById(R.id.route_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.route_table).getVisibility());
        // The first confirm saves the route, and its stored distance matches the summed segments
        // to within 0.01 m.
        confirm();
        assertEquals(before + 1, savedRoutes());
        RouteStore store = new RouteStore(app());
        List<Route> routes = store.getRoutes(0);
        // The test reads the first entry of getRoutes(0) as the ride just saved.
        Route saved = routes.get(0);
        assertEquals(total, saved.getDistance(), 0.01);
        String id = String.valueOf(saved.getId());
        store.close();

        // The second confirm opens the saved route's detail, keyed by the route's id as a string.
        confirm();
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(detail instanceof RouteDetailFragment);
        assertEquals(id, detail.getArguments().getString("route_id"));
        assertEquals(FormatUtils.formatDistance((double) total), text(activity, R.id.detail_distance));
        // Fixes of 0, 4.5 and 6 m/s are kept in km/h.
        assertEquals("12.60 km/h", text(activity, R.id.detail_avg_speed));
        // (0 + 4.5 + 6) / 3 = 3.5 m/s, times 3.6 gives 12.60; the maximum of 6 m/s times 3.6 gives
        // 21.60.
        assertEquals("21.60 km/h", text(activity, R.id.detail_max_speed));
    }

    @Test
    public void recordingStartedWithoutAFixSavesNothing() throws Exception {
        int before = savedRoutes();
        // Without a first fix, a later fix followed by a confirmed stop still leaves the store
        // count unchanged.
        MainActivity activity = record(false);
        gps().simulateLocation(fix(LAT2, LON, 4.5F, 15));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.route_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertEquals(before, savedRoutes());
    }

    @Test
    public void clearRoutesRemovesTheRide() throws Exception {
        MainActivity activity = record(true);
        GoogleMap map = map(activity);
        gps().simulateLocation(fix(LAT2, LON, 4.5F, 15));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.route_stop).performClick();
        // The stop dialog is dismissed without confirming, and count still reports 2 for the tours
        // label.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(2, count(map, activity.getString(R.string.tours)));

        // clear_routes goes straight to the screen's options handler and removes both the ride
        // line and the tours items.
        screen(activity).onOptionsItemSelected(new RoboMenuItem(R.id.clear_routes));
        assertEquals(null, ride(map));
        assertEquals(0, count(map, activity.getString(R.string.tours)));
    }
}
