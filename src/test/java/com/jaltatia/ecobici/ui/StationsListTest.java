/*
 * Robolectric tests of the station list screen, with a stub bike-share server running. Each test
 * stores stations, places the device near one of them, opens the list from the drawer and waits
 * until the screen's own status refresh has drawn five rows. The tests work the screen through its
 * views: the search box, the bikes/slots toggles, the star buttons, the options menu,
 * pull-to-refresh and row taps. They read rows back through the list adapter, so each check sees
 * what the adapter would draw. The test object joins the app's bus to count favorite events, and a
 * local broadcast receiver counts status refreshes, which tests use to wait for background work.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.tasks.StationSyncTest.waitFor;
import static com.jaltatia.ecobici.ui.ShellSupport.menu;
import static com.jaltatia.ecobici.ui.ShellSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.event.FavoriteChangedEvent;
import com.jaltatia.ecobici.map.MapFragment;
import com.jaltatia.ecobici.map.StationsListFragment;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.StationsGPSController;
import com.jaltatia.ecobici.model.Transit;
import com.jaltatia.ecobici.storage.StationStore;
import com.jaltatia.ecobici.tasks.StationRefreshTask;
import com.jaltatia.ecobici.tasks.ZipDownloadTask;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.EndpointConfig;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class StationsListTest {
    private Application app;
    private MainActivity activity;
    private StationsListFragment fragment;
    /**
     * Looked up again in tapAndCentre after the map is popped off the back stack, because
     * returning to the list builds the fragment's view anew.
     */
    private ListView list;
    /**
     * Counted by onFavoriteChanged only while this object is on the bus, from the end of setUp to
     * tearDown.
     */
    private int favoriteEvents;
    /**
     * Raised by the receiver set up in setUp on every "statusRefreshed" broadcast; tests take a
     * snapshot and wait for it to grow.
     */
    private int statusRefreshed;

    @Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        favoriteEvents++;
    }


    @Before
    public void setUp() throws Exception {
        // Started before the refresh task and the screen contact it, and stopped in tearDown.
        BikeShareServer.start();
        app = RuntimeEnvironment.getApplication();
        // The device stands next to Campeche - Tamaulipas.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.4110);
        here.setLongitude(-99.1720);
        // Enabling GPS and giving it a last known fix lets the fused location stub find a fix,
        // since it reads last known fixes from enabled providers only.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Runs before the activity exists, so the screen opens on what this task stored.
        run(new StationRefreshTask(app));
        // Registered before the activity is built so the first broadcast from the screen's own
        // refresh is counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusRefreshed++;
            }
        }, new IntentFilter("statusRefreshed"));
        // setup() takes the activity through create, start and resume, so its drawer, views and
        // options menu exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer position 1 puts the station list in the container; idling the main looper lets
        // the fragment transaction run before the lookup below.
        activity.getDrawerList().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (StationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The screen's own status update has stored its answer and redrawn.
        waitFor(() -> names().size() == 5 && statusRefreshed > 0);
        // The pause and second idle let work posted after the broadcast reach the main thread and
        // be drawn before any test reads rows.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Registered last so nothing done in setUp is counted; tearDown takes it off the bus
        // again.
        AppServices.getApiClient().register(this);
    }

    @After
    public void tearDown() {
        AppServices.getApiClient().unregister(this);
        BikeShareServer.stop();
    }

    /**
     * Rows hold Bike stations or, under the public transport filter, Transit stops; any other item
     * type fails the cast to Transit.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(item instanceof Bike ? ((Bike) item).getName() : ((Transit) item).getName());
        }
        return names;
    }

    /**
     * Builds a fresh row for the named item through the adapter, so its text is what getView would
     * draw now; a name not listed gives position -1.
     */
    private View row(String name) {
        int i = names().indexOf(name);
        return list.getAdapter().getView(i, null, list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void search(String text) {
        ((EditText) fragment.getView().findViewById(R.id.inputSearch)).setText(text);
        // Idling lets work that the text change posted to the main looper finish before names()
        // reads the adapter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows sort by distance from the fix set in setUp (19.4110, -99.1720). The count column shows
     * bikes by default and free slots after show_slots. For example, Reforma - Insurgentes shows 8
     * bikes and 12 slots, and Campeche - Tamaulipas shows 0 bikes and 20 slots.
     */
    @Test
    public void listsStationsNearestFirstWithBikesOrSlots() throws Exception {
        assertEquals("Campeche - Tamaulipas", names().get(0));
        assertEquals("Mazatlan - Michoacan", names().get(1));
        assertEquals("Polanco - Horacio", names().get(4));
        assertEquals("8", text(row("Reforma - Insurgentes"), R.id.station_count));
        fragment.getView().findViewById(R.id.show_slots).performClick();
        assertEquals("12", text(row("Reforma - Insurgentes"), R.id.station_count));
        assertEquals("20", text(row("Campeche - Tamaulipas"), R.id.station_count));
        fragment.getView().findViewById(R.id.show_bicycles).performClick();
        assertEquals("0", text(row("Campeche - Tamaulipas"), R.id.station_count));

        // Under a metre apart still sorts nearest first.
        Bike far = new Bike(), near = new Bike();
        far.setDistanceRidden(0.9);
        near.setDistanceRidden(0.2);
        List<Bike> bikes = new ArrayList<>(Arrays.asList(far, near));
        Bike.sortByDistance(bikes);
        assertSame(near, bikes.get(0));
        Transit farStop = new Transit(), nearStop = new Transit();
        farStop.setDistance(0.9);
        nearStop.setDistance(0.2);
        List<Transit> stops = new ArrayList<>(Arrays.asList(farStop, nearStop));
        Transit.sortByDistance(stops);
        assertSame(nearStop, stops.get(0));
    }

    /**
     * Only objects that are StationsGPSController count, so this sees the controller only when it
     * registered straight with LocationManager. A listener passed through the fused API arrives
     * wrapped in an anonymous forwarder and is not counted.
     */
    private int gpsListeners() {
        int n = 0;
        for (Object listener : shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners()) {
            n += listener instanceof StationsGPSController ? 1 : 0;
        }
        return n;
    }

    @Test
    public void searchIgnoresCaseShowsEmptyTextAndClears() throws Exception {
        // Mixed case still finds the one match, then "zzz" empties the list and shows the
        // no-stations text, and an empty search brings back all five.
        search("reFORMA");
        assertEquals(1, names().size());
        assertEquals("Reforma - Insurgentes", names().get(0));
        search("zzz");
        assertEquals(0, names().size());
        TextView empty = (TextView) fragment.getView().findViewById(R.id.no_reg);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_reg_stations), empty.getText().toString());
        search("");
        assertEquals(5, names().size());
        assertEquals("one location listener however often the list is redrawn", 1, gpsListeners());
        // Drawer item 6 replaces the list with another screen, which must take its location
        // listener along.
        ShellSupport.click(activity, 6);
        assertEquals("none once the screen is left", 0, gpsListeners());
    }

    @Test
    public void starMarksFavoritesAndTheFavoritesFilterFollows() throws Exception {
        row("Reforma - Insurgentes").findViewById(R.id.station_favorite).performClick();
        row("Polanco - Horacio").findViewById(R.id.station_favorite).performClick();
        assertEquals(2, favoriteEvents);
        // A new StationStore reads what the two star taps saved, so the favorites reach storage
        // and are not only held by the screen.
        assertEquals(2, new StationStore(app).getFavoriteStations().size());
        menu(activity, R.id.show_favorites);
        assertEquals(Arrays.asList("Reforma - Insurgentes", "Polanco - Horacio"), names());
        // While favorites are shown, the menu swaps show_favorites for show_stations.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.show_favorites).isVisible());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.show_stations).isVisible());

        // Unstarring in the favorites view drops the row at once: two favorites become one, then
        // none, and the empty text becomes the no-favorites message.
        row("Reforma - Insurgentes").findViewById(R.id.station_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Polanco - Horacio"), names());
        row("Polanco - Horacio").findViewById(R.id.station_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, names().size());
        assertEquals(app.getString(R.string.no_reg_fav_station),
                ((TextView) fragment.getView().findViewById(R.id.no_reg)).getText().toString());
    }

    @Test
    public void publicTransportFilterListsStopsSearchableByName() throws Exception {
        // Loads the stops from the server's public transport path before the filter is chosen; the
        // filter then lists three stops.
        run(new ZipDownloadTask(app), new EndpointConfig(app).getPublicTransportPath(), "v_pubtrans");
        menu(activity, R.id.show_public_transports);
        assertEquals(3, names().size());
        assertTrue(names().contains("Metrobus Durango"));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.show_public_transports).isVisible());
        // "metro s" keeps Metro Sevilla but not Metrobus Durango, because after "metro" the next
        // character must be the space.
        search("metro s");
        assertEquals(Arrays.asList("Metro Sevilla"), names());
        // The one-minute status cycle leaves the stops listed.
        int refreshed = statusRefreshed;
        // Moving the main looper clock on 60 seconds fires the screen's periodic status refresh.
        // The test waits for its broadcast, then checks that the filter and the search still hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> statusRefreshed > refreshed);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Metro Sevilla"), names());
    }

    @Test
    public void pullToRefreshAndTheMinuteCycleBringServerStatuses() throws Exception {
        // The store is set to 1 bike, and the server's count of 8 must replace it.
        storeBikes("Reforma - Insurgentes", 1);
        // onRefresh is the pull-to-refresh callback; calling it directly skips the swipe gesture.
        fragment.onRefresh();
        waitFor(() -> "8".equals(text(row("Reforma - Insurgentes"), R.id.station_count)));

        storeBikes("Reforma - Insurgentes", 1);
        // Same check as above, this time through the 60-second cycle instead of a pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> "8".equals(text(row("Reforma - Insurgentes"), R.id.station_count)));
        // The search box reads the refreshed counts too.
        search("reforma");
        assertEquals("8", text(row("Reforma - Insurgentes"), R.id.station_count));
    }

    /** Taps the named row and returns the centre of the map that opens. */
    private LatLng tapAndCentre(String name) {
        int position = names().indexOf(name);
        // The click goes through the list's item click listener, which is expected to put a
        // MapFragment in the container.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof MapFragment);
        // The paused list is off the bus, so a favorite changed meanwhile finds no null handler.
        AppServices.getApiClient().post(new FavoriteChangedEvent());
        // The tapped name reaches the map as its "nameMarker" argument.
        assertEquals(name, shown.getArguments().getString("nameMarker"));
        final LatLng[] centre = new LatLng[1];
        // getMapAsync reads the camera target once the map is ready. The looper idle below runs
        // that callback, so centre[0] stays null if no SupportMapFragment child exists.
        for (Fragment child : shown.getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(map -> centre[0] = map.getCameraPosition().target);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Going back restores the list so the caller can tap another row.
        activity.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StationsListFragment);
        list = (ListView) fragment.getView().findViewById(android.R.id.list);
        return centre[0];
    }

    @Test
    public void tappingAStationOrAStopOpensTheMapCentredOnIt() throws Exception {
        LatLng centre = tapAndCentre("Reforma - Insurgentes");
        assertEquals(19.4326, centre.latitude, 1e-6);
        assertEquals(-99.1612, centre.longitude, 1e-6);

        // A stop can only be tapped after the same download and filter used in the filter test.
        run(new ZipDownloadTask(app), new EndpointConfig(app).getPublicTransportPath(), "v_pubtrans");
        menu(activity, R.id.show_public_transports);
        centre = tapAndCentre("Metro Sevilla");
        assertEquals(19.4217, centre.latitude, 1e-6);
        assertEquals(-99.1706, centre.longitude, 1e-6);
    }

    /** Stores a bike count, then shows the stored list again so the row holds it. */
    private void storeBikes(String name, int bikes) {
        // Writes straight to the store, bypassing the server, so a later refresh can be seen to
        // overwrite the value.
        StationStore store = new StationStore(app);
        for (Bike station : store.getBikeStations()) {
            if (station.getName().equals(name)) {
                station.setBikes(bikes);
                store.updateStation(station);
            }
        }
        store.close();
        // Choosing show_stations reloads the list from the store. The check below confirms the row
        // shows the stored count before any server refresh replaces it.
        menu(activity, R.id.show_stations);
        assertEquals(String.valueOf(bikes), text(row(name), R.id.station_count));
    }
}
