/*
 * Holds the steps shared by the map and ride tests. start gets everything ready in order: it
 * starts the stub server, clears the remembered user point, resets the preferences, runs the
 * station sync and the three zip downloads until they finish, sets up the GPS provider, and then
 * builds MainActivity. The other helpers reach into that screen: the map fragment in the
 * container, its GoogleMap, and the markers found by title, read through the map's markers list.
 * Reflection gets at private state the app does not expose: RouteMapFragment's static
 * defaultLocation and a marker's icon.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.map.MapFragment;
import com.jaltatia.ecobici.map.RouteMapFragment;
import com.jaltatia.ecobici.tasks.StationRefreshTask;
import com.jaltatia.ecobici.tasks.ZipDownloadTask;
import com.jaltatia.ecobici.util.EndpointConfig;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

import stubserver.BikeShareServer;

/** Shared steps of the map and ride tests: synced data, a GPS fix, the main screen and its map. */
final class MapSupport {
    /**
     * The GPS fix that start gives when withFix is true. The map tests measure distances and
     * camera targets from this point.
     */
    static final double LAT = 19.4300, LON = -99.1600;

    private MapSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }


    /** Static between tests in one sandbox: the user's last known point. */
    static void setUserLocation(Object latLng) throws Exception {
        Field field = RouteMapFragment.class.getDeclaredField("defaultLocation");
        field.setAccessible(true);
        // Setting null clears the point, which is how start and the no-fix test make it look as if
        // no location is known.
        field.set(null, latLng);
    }

    /**
     * Builds a GPS Location that lies `second` seconds ahead of now: for example, second 3 gives a
     * wall time 3000 ms ahead and elapsed nanos of (elapsedRealtime + 3000) × 1,000,000.
     */
    static Location fix(double lat, double lon, float speed, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis() + second * 1000L);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + second * 1000L) * 1000000L);
        return location;
    }

    static ShadowLocationManager gps() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Server, the splash's sync and data sets, the GPS fix (or none), then the main screen. */
    static MainActivity start(boolean withFix, boolean firstRun) throws Exception {
        BikeShareServer.start();
        setUserLocation(null);
        // Resets welcomeScreenShown to false on every start, and firstRun decides whether public
        // transport is drawn from the start.
        app().getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("welcomeScreenShown", false)
                .putBoolean("show_pub_transports", firstRun).commit();
        EndpointConfig config = new EndpointConfig(app());
        // The four tasks run at the same time, and each is waited on until FINISHED, so the map
        // reads synced data the moment the activity is built.
        final AsyncTask[] tasks = {new StationRefreshTask(app()).execute(),
                new ZipDownloadTask(app()).execute(config.getCacsPath(), "v_cacs"),
                new ZipDownloadTask(app()).execute(config.getPublicTransportPath(), "v_pubtrans"),
                new ZipDownloadTask(app()).execute(config.getBikeLanePath(), "v_bikelane")};
        for (final AsyncTask task : tasks) {
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        }
        // Only the GPS provider is on, so the last known location can only come from the fix set
        // below.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A null fix leaves no last known location, which sends the camera to the default point
        // and opens the GPS dialog.
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, withFix ? fix(LAT, LON, 0, 0) : null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work MainActivity posted while it was being set up,
        // before any test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static MapFragment screen(MainActivity activity) {
        return (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static GoogleMap map(MainActivity activity) {
        // A one-slot array holds the result because the lambda can only assign to an effectively
        // final variable. It stays null if the callback has not run after the idle.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen(activity).getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static int count(GoogleMap map, String title) {
        // Counts every marker with this title, which is how tests tell a redraw from a doubled
        // marker.
        int n = 0;
        for (Marker marker : map.markers) {
            n += title.equals(marker.getTitle()) ? 1 : 0;
        }
        return n;
    }

    static Marker marker(GoogleMap map, String title) {
        // Returns the first marker whose title matches, or null when none does.
        for (Marker marker : map.markers) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** The icon the app gave the marker (the stand-in keeps it in the marker's options). */
    static BitmapDescriptor icon(Marker marker) throws Exception {
        // Reads the private options field of the marker, then the icon field inside it, so the
        // test can compare it with BitmapDescriptorFactory.fromResource.
        Field options = Marker.class.getDeclaredField("options");
        options.setAccessible(true);
        Object o = options.get(marker);
        Field icon = o.getClass().getDeclaredField("icon");
        icon.setAccessible(true);
        return (BitmapDescriptor) icon.get(o);
    }
}
