/*
 * Exercises StationStore, StationRepository and RouteRepository against the Robolectric runtime,
 * counting local broadcasts to see when a save announces itself. A receiver registered before
 * every test records the actions of statusRefreshed and loadCacs broadcasts. broadcasts() runs the
 * main looper first, so queued deliveries land before anything is counted. The tests cover bulk
 * creation and status updates of bike stations, favorites, CAC stations with generated ids,
 * transit rows by type and distance, and the rebuilding of stores whose tables carry an unknown
 * column.
 */
package com.jaltatia.ecobici.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.Station;
import com.jaltatia.ecobici.model.Transit;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationStorageTest {
    private Context app;
    /**
     * Filled in delivery order and never cleared. JUnit builds a new test instance per method, so
     * each test counts only its own broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // One receiver serves both filters, so the list mixes both actions and only the action
        // string tells them apart.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("statusRefreshed"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("loadCacs"));
    }

    private List<String> broadcasts() {
        // LocalBroadcastManager delivers on the main looper, so without idling, broadcasts sent so
        // far would not yet be in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    /**
     * Three stations: Reforma of type BIKE, Juarez of type BIKE,TPV and Office of type CAC.
     * getBikeStations later returns 2 of them, so the CAC entry is left out.
     */
    private static final String STATIONS = "[{\"id\":\"1\",\"name\":\"Reforma\",\"stationType\":\"BIKE\","
            + "\"location\":{\"latitude\":19.43,\"longitude\":-99.15}},"
            + "{\"id\":\"2\",\"name\":\"Juarez\",\"stationType\":\"BIKE,TPV\",\"location\":{\"latitude\":19.42,\"longitude\":-99.14}},"
            + "{\"id\":\"3\",\"name\":\"Office\",\"stationType\":\"CAC\",\"location\":{\"latitude\":19.41,\"longitude\":-99.13}}]";

    @Test
    public void savesStationsAndUpdatesStatusesOfKnownIdsOnly() throws Exception {
        StationStore store = new StationStore(app);
        // With nothing stored the store asks for a refresh; after the first save it no longer
        // does.
        assertTrue(store.needsRefresh());
        store.createStationsFromJson(STATIONS);
        // Creating the stations sends exactly one broadcast.
        assertEquals(1, broadcasts().size());
        assertFalse(store.needsRefresh());

        // Four entries: id 1 with 5 and 10, id 99 that matches no stored station, id 2 closed, and
        // a second id 1 with no availability. The size of 2 below shows that id 99 created no
        // station.
        store.updateStations(new JSONArray("[{\"id\":\"1\",\"status\":\"OPN\",\"availability\":{\"bikes\":5,\"slots\":10}},"
                + "{\"id\":\"99\",\"status\":\"OPN\",\"availability\":{\"bikes\":1,\"slots\":1}},"
                + "{\"id\":\"2\",\"status\":\"CLS\",\"availability\":{\"bikes\":0,\"slots\":3}},"
                + "{\"id\":\"1\",\"status\":\"CLS\"}]"));
        // An entry without an id is refused before any transaction starts.
        store.updateStations(new JSONArray("[{\"status\":\"CLS\"}]"));
        List<Bike> bikes = store.getBikeStations();
        assertEquals(2, bikes.size());
        Bike reforma = bikes.get(0);
        // getSerial, getRideCount and getBatteryLevel return the values sent for id 1 as name,
        // bikes and slots: Reforma, 5 and 10.
        assertEquals("Reforma", reforma.getSerial());
        assertEquals(5, reforma.getRideCount());
        assertEquals(10, reforma.getBatteryLevel());
        // The entry without availability is refused: station 1 keeps what it had.
        assertEquals("OPN", reforma.getState());
        // Juarez, at index 1, took status CLS from the id 2 entry.
        assertEquals("CLS", bikes.get(1).getState());

        // Text that is no JSON array stores nothing and tells nobody.
        store.createStationsFromJson("not json");
        // Still 1 because the count includes the first save's broadcast; the bad text added none.
        assertEquals(1, broadcasts().size());
        store.close();
    }

    /** Leaves the class's stored table as an older version would: with a column the class no longer has. */
    private void outdate(Class<? extends RealmObject> type) {
        Realm.getInstance(app).table(type).getColumns().put("removedField", 99L);
    }

    @Test
    public void outdatedStoresAreDroppedAndOpenedAgain() throws Exception {
        // Each store's table is outdated just before its first construction. Each one must then
        // still save and read back normally, as shown by the counts of 1, 1 and 2.
        outdate(Station.class);
        StationRepository cacs = new StationRepository(app);
        cacs.saveStations(new JSONArray("[{\"name\":\"CAC Centro\",\"icon\":\"c1.png\",\"latitude\":19.4,\"longitude\":-99.1}]"));
        assertEquals(1, cacs.getStations().size());
        outdate(Transit.class);
        RouteRepository transit = new RouteRepository(app);
        transit.addRoutes(new JSONArray("[{\"name\":\"L1\"}]"), "LINE");
        assertEquals(1, transit.getByType("LINE").size());
        outdate(Bike.class);
        StationStore store = new StationStore(app);
        store.createStationsFromJson(STATIONS);
        // 2 rather than 3, since the CAC entry in STATIONS is not a bike station.
        assertEquals(2, store.getBikeStations().size());
    }

    @Test
    public void favoritesFollowUpdateStation() {
        StationStore store = new StationStore(app);
        store.createStationsFromJson(STATIONS);
        assertEquals(0, store.getFavoriteStations().size());
        // Index 1 is Juarez, the same order as in STATIONS, as the name check on the favorite
        // confirms.
        Bike juarez = store.getBikeStations().get(1);
        juarez.setFavorite(1);
        store.updateStation(juarez);

        List<Bike> favorites = store.getFavoriteStations();
        assertEquals(1, favorites.size());
        assertEquals("Juarez", favorites.get(0).getName());
        // The total stays 2, so updateStation changes the existing row and adds none.
        assertEquals(2, store.getBikeStations().size());
        store.close();
    }

    @Test
    public void cacStationsGetIdsTypeAndBroadcast() throws Exception {
        StationRepository repo = new StationRepository(app);
        // The JSON carries no ids. The assertions below expect 1 and 2 in input order, with type
        // CAC.
        repo.saveStations(new JSONArray("[{\"name\":\"CAC Centro\",\"icon\":\"c1.png\",\"latitude\":19.4,\"longitude\":-99.1},"
                + "{\"name\":\"CAC Sur\",\"icon\":\"c2.png\",\"latitude\":19.3,\"longitude\":-99.2}]"));
        // A missing key refuses the whole batch.
        repo.saveStations(new JSONArray("[{\"name\":\"CAC Norte\",\"icon\":\"c3.png\",\"latitude\":19.5,\"longitude\":-99.1},"
                + "{\"name\":\"No place\"}]"));

        List<Station> stations = repo.getStations();
        assertEquals(2, stations.size());
        assertEquals(1, stations.get(0).getId());
        assertEquals(2, stations.get(1).getId());
        assertEquals("CAC", stations.get(1).getType());
        assertEquals("c2.png", stations.get(1).getIcon());
        // One loadCacs broadcast for two calls, because the refused batch sends none.
        assertEquals(1, broadcasts().size());
        assertEquals("loadCacs", broadcasts.get(0));
        repo.close();
    }

    @Test
    public void transitRowsByTypeSortedByDistanceAndDeletedByType() throws Exception {
        RouteRepository repo = new RouteRepository(app);
        // Unlike saveStations, addPublicTransport keeps an entry that lacks keys. Balderas reads
        // back with latitude 0 and an empty icon.
        repo.addPublicTransport(new JSONArray("[{\"name\":\"Insurgentes\",\"icon\":\"mb.png\",\"latitude\":19.42,\"longitude\":-99.16},"
                + "{\"name\":\"Balderas\"}]"), "STATION");
        // L2 has only a name, and its path reads back as an empty string.
        repo.addRoutes(new JSONArray("[{\"name\":\"L1\",\"color\":\"#ff0000\",\"width\":4,\"path\":\"abc\"},{\"name\":\"L2\"}]"), "LINE");

        List<Transit> stations = repo.getByType("STATION");
        assertEquals(2, stations.size());
        assertEquals("Insurgentes", stations.get(0).getName());
        assertEquals(0, stations.get(1).getLatitude(), 0);
        assertEquals("", stations.get(1).getIcon());
        List<Transit> lines = repo.getByType("LINE");
        assertEquals("#ff0000", lines.get(0).getColor());
        assertEquals(4, lines.get(0).getWidth(), 0);
        assertEquals("", lines.get(1).getPath());

        // Distances are written directly in one transaction on a separate Realm. getByType then
        // lists Balderas (100) before Insurgentes (900), so it sorts by ascending distance.
        Realm realm = Realm.getInstance(app);
        realm.beginTransaction();
        realm.where(Transit.class).equalTo("name", "Insurgentes").findFirst().setDistance(900);
        realm.where(Transit.class).equalTo("name", "Balderas").findFirst().setDistance(100);
        realm.commitTransaction();
        assertEquals("Balderas", repo.getByType("STATION").get(0).getName());

        // Deleting one type leaves the two LINE rows in place.
        repo.deleteByType("STATION");
        assertEquals(0, repo.getByType("STATION").size());
        assertEquals(2, repo.getByType("LINE").size());
        // An unknown type finds nothing.
        assertEquals(0, repo.getByType("TRAM").size());
        repo.close();
    }
}
