/*
 * Drives the main map screen against the bike-share stub server after MapSupport.start has synced
 * the stations, help centres, public transport and bike lanes. Each test gets the GoogleMap
 * through MapSupport.map and checks its markers and polylines lists directly: station markers
 * carry a "bikes|slots" snippet, and the blue polylines are directions. The tests cover icon
 * changes between bike and slot counts, the refresh spinner, the public transport and bike-lane
 * toggles, the "loadCacs" broadcast, the info window and directions, and where the camera goes
 * with or without a GPS fix. tearDown stops the server so every test starts a new one.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static com.jaltatia.ecobici.ui.MapSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.map.MapFragment;
import com.jaltatia.ecobici.util.FormatUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    @After
    public void tearDown() {
        BikeShareServer.stop();
    }

    /**
     * Only station markers carry a snippet, so this count is the number of stations drawn.
     */
    private static int withSnippet(GoogleMap map) {
        int n = 0;
        for (Marker marker : map.markers) {
            n += marker.getSnippet() != null ? 1 : 0;
        }
        return n;
    }

    /**
     * Blue is the directions line that clicking an info window adds, which keeps it apart from the
     * transport and bike-lane lines.
     */
    private static int blueLines(GoogleMap map) {
        int n = 0;
        for (Polyline line : map.polylines) {
            n += line.getColor() == Color.BLUE ? 1 : 0;
        }
        return n;
    }

    private static View infoWindow(MainActivity activity) {
        // The info window's root is found as the parent of its title view.
        return (View) activity.findViewById(R.id.tooltip_title).getParent();
    }

    @Test
    public void stationMarkersShowCountsAndSwitchBetweenBikesAndSlots() throws Exception {
        MainActivity activity = start(true, false);
        final GoogleMap map = map(activity);
        waitFor(() -> withSnippet(map) == 5);
        // The snippet holds bikes and slots: "8|12" is 8 bikes and 12 slots, the same numbers the
        // info window test reads.
        assertEquals("8|12", marker(map, "Reforma - Insurgentes").getSnippet());
        // The icons start from bike counts. One station gets the tpv_ family of icons instead of
        // station_.
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.station_map_green), icon(marker(map, "Reforma - Insurgentes")));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.station_map_orange), icon(marker(map, "Alvaro Obregon - Orizaba")));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.tpv_map_red), icon(marker(map, "Campeche - Tamaulipas")));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.station_map_black), icon(marker(map, "Mazatlan - Michoacan")));

        View slots = activity.findViewById(R.id.show_slots);
        // Two taps on the slots button: the first switches to slot counts, and the second must
        // redraw the same markers without adding more.
        slots.performClick();
        slots.performClick();
        // With slot counts shown, the tpv station changes from red to green and Alvaro Obregon
        // from orange to green, while Mazatlan stays black.
        waitFor(() -> BitmapDescriptorFactory.fromResource(R.drawable.tpv_map_green).equals(icon(marker(map, "Campeche - Tamaulipas"))));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.station_map_green), icon(marker(map, "Alvaro Obregon - Orizaba")));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.station_map_black), icon(marker(map, "Mazatlan - Michoacan")));
        assertEquals("a second tap redraws, never doubles", 1, count(map, "Campeche - Tamaulipas"));

        activity.findViewById(R.id.show_bicycles).performClick();
        // Going back to bikes brings back Alvaro Obregon's orange bike-count icon.
        waitFor(() -> BitmapDescriptorFactory.fromResource(R.drawable.station_map_orange).equals(icon(marker(map, "Alvaro Obregon - Orizaba"))));

        final View progress = activity.findViewById(R.id.spinner_refresh_info);
        // Paused and resumed without a stop, as under a translucent screen: refresh still works.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        ShellSupport.idle();
        activity.findViewById(R.id.refresh_stations).performClick();
        // The spinner shows as soon as refresh is tapped and is hidden once the refresh has
        // finished.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        waitFor(() -> withSnippet(map) == 5 && count(map, "Reforma - Insurgentes") == 1);
        // start(true, false) saved show_pub_transports as false, so no transport markers or lines
        // are drawn. Bike lanes are also off, which leaves zero polylines.
        assertEquals("later runs start with public transport off", 0, count(map, "Metro Insurgentes"));
        assertEquals(0, map.polylines.size());

        // Arguments without a marker name still draw every station.
        Bundle withoutName = new Bundle();
        // "fromMenu" is given with no marker name, so there is no station to focus and all five
        // stations must still be drawn.
        withoutName.putString("typeLoad", "fromMenu");
        MapFragment shown = new MapFragment();
        shown.setArguments(withoutName);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, shown).commit();
        ShellSupport.idle();
        final GoogleMap again = map(activity);
        waitFor(() -> withSnippet(again) == 5);
    }

    @Test
    public void publicTransportCacsAndBikeLanesToggle() throws Exception {
        // firstRun true turns public transport on, which draws the Metro and Metrobus markers and
        // two transport polylines.
        MainActivity activity = start(true, true);
        final GoogleMap map = map(activity);
        waitFor(() -> count(map, "Metro Insurgentes") == 1 && map.polylines.size() == 2);
        assertEquals(1, count(map, "Metrobus Durango"));
        assertEquals(1, count(map, "CAC Reforma"));
        assertEquals(1, count(map, "CAC Polanco"));

        View transport = activity.findViewById(R.id.show_pub_transport);
        // Turning transport off removes its markers and both of its lines, but leaves the
        // help-centre markers.
        transport.performClick();
        assertEquals(0, count(map, "Metro Insurgentes"));
        assertEquals(0, map.polylines.size());
        assertEquals("CAC markers stay", 1, count(map, "CAC Reforma"));
        transport.performClick();
        waitFor(() -> count(map, "Metro Sevilla") == 1 && map.polylines.size() == 2);

        View lanes = activity.findViewById(R.id.show_bikelane);
        // The bike lanes add two lines on top of the two transport lines, so there are 4, and
        // turning them off brings it back to 2.
        lanes.performClick();
        assertEquals(4, map.polylines.size());
        lanes.performClick();
        assertEquals(2, map.polylines.size());

        // A "loadCacs" broadcast redraws the help-centre markers. Each one must still appear
        // exactly once.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("loadCacs"));
        ShellSupport.idle();
        assertEquals("redrawn, not doubled", 1, count(map, "CAC Polanco"));
        // The private stationMarkers list holds 2 entries after the redraw, so markers that were
        // removed are dropped from the list instead of piling up.
        Field kept = MapFragment.class.getDeclaredField("stationMarkers");
        kept.setAccessible(true);
        assertEquals("removed markers leave the list", 2, ((List<?>) kept.get(screen(activity))).size());

        // After switching to About, the old map's count stays at 1, which shows its receiver was
        // unregistered when the map screen left.
        ShellSupport.click(activity, 6);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("loadCacs"));
        ShellSupport.idle();
        assertEquals("the left map no longer listens", 1, count(map, "CAC Polanco"));
    }

    @Test
    public void infoWindowShowsCountsAndDistanceAndItsClickGivesDirections() throws Exception {
        MainActivity activity = start(true, false);
        final GoogleMap map = map(activity);
        waitFor(() -> withSnippet(map) == 5);
        Marker station = marker(map, "Reforma - Insurgentes");
        station.showInfoWindow();
        View window = infoWindow(activity);
        assertEquals("8", ((TextView) window.findViewById(R.id.bikes_number)).getText().toString());
        assertEquals("12", ((TextView) window.findViewById(R.id.slots_number)).getText().toString());
        assertEquals("Reforma - Insurgentes", ((TextView) window.findViewById(R.id.tooltip_title)).getText().toString());
        float[] meters = new float[1];
        // The expected distance runs from the fix at LAT, LON to the station at 19.4326, -99.1612,
        // formatted the way the app formats it.
        Location.distanceBetween(LAT, LON, 19.4326, -99.1612, meters);
        assertEquals(FormatUtils.formatDistance((double) meters[0]), ((TextView) window.findViewById(R.id.distace_to)).getText().toString());

        // Clicking the window asks for directions. Exactly one blue line is drawn, starting at the
        // user's fix and ending at the station.
        infoWindow(activity).performClick();
        waitFor(() -> blueLines(map) == 1);
        Polyline directions = map.polylines.get(map.polylines.size() - 1);
        assertEquals(LAT, directions.getPoints().get(0).latitude, 1e-6);
        assertEquals(-99.1612, directions.getPoints().get(directions.getPoints().size() - 1).longitude, 1e-6);

        // Reloading the stations replaces every marker, so the test waits until the marker with
        // this title is a new object.
        reload(activity, map, station);
        assertNotNull("the remembered station reopens after a reload", activity.findViewById(R.id.tooltip_title));
        // A click on the map view clears the remembered station, so after the next reload no info
        // window opens.
        screen(activity).getChildFragmentManager().findFragmentById(R.id.map).getView().performClick();
        reload(activity, map, marker(map, "Reforma - Insurgentes"));
        assertNull("a map click forgets it", activity.findViewById(R.id.tooltip_title));
    }

    private static void reload(MainActivity activity, final GoogleMap map, final Marker old) throws Exception {
        activity.findViewById(R.id.show_bicycles).performClick();
        // Compares object identity, because the new marker has the same title as the old one.
        waitFor(() -> marker(map, "Reforma - Insurgentes") != old);
    }

    @Test
    public void myLocationCentresTheCameraAndInfoWindowClickWithoutOneAsksForGps() throws Exception {
        MainActivity activity = start(true, false);
        GoogleMap map = map(activity);
        // With a fix, my-location is on, the camera is centred on LAT, LON, and no GPS dialog is
        // shown.
        assertTrue(map.isMyLocationEnabled());
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(LON, map.getCameraPosition().target.longitude, 1e-6);
        assertNull(ShadowDialog.getLatestDialog());

        waitFor(() -> marker(map, "Polanco - Horacio") != null);
        // With the remembered point cleared, clicking an info window shows the GPS dialog and
        // draws no directions line.
        setUserLocation(null);
        marker(map, "Polanco - Horacio").showInfoWindow();
        infoWindow(activity).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, blueLines(map));
    }

    @Test
    public void withoutAFixTheCameraGoesToTheDefaultPointAndTheGpsDialogShows() throws Exception {
        MainActivity activity = start(false, false);
        GoogleMap map = map(activity);
        // With no last known location the camera goes to the fixed default point 19.4326,
        // -99.1332, and the GPS-disabled dialog opens.
        assertEquals(19.4326, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-99.1332, map.getCameraPosition().target.longitude, 1e-6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.gps_not_enabled), message.getText().toString());
    }
}
