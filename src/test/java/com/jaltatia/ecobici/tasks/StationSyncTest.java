/*
 * Runs StationRefreshTask and PeriodicUploader against the BikeShareServer stub. It checks what
 * reaches StationStore, the token kept in MyPrefsFile, the statusRefreshed broadcast and the
 * StatusUpdatedEvent on the application's Otto bus. sync registers a new Events subscriber, runs
 * one task to completion and then unregisters it, so each returned count covers that run only.
 * waitFor and startServer are shared with DataSetSyncTest and AppShellTest.
 */
package com.jaltatia.ecobici.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatia.ecobici.BaseApplication;
import com.jaltatia.ecobici.event.StatusUpdatedEvent;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.PeriodicUploader;
import com.jaltatia.ecobici.storage.StationStore;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class StationSyncTest {
    private Context app;
    /**
     * Counts statusRefreshed broadcasts. It changes only when the main looper is idled.
     */
    private int refreshed;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshed++;
        }
    };

    /**
     * While registered on the bus, onStatus counts each posted StatusUpdatedEvent.
     */
    public static class Events {
        public int count;

        @Subscribe
        public void onStatus(StatusUpdatedEvent event) {
            count++;
        }
    }

    /**
     * Package-visible so DataSetSyncTest starts the same stub.
     */
    static void startServer() throws Exception {
        BikeShareServer.start();
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("statusRefreshed"));
    }

    @After
    public void tearDown() {
        BikeShareServer.stop();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // After 20 seconds the test fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs main-looper work, such as task completion and broadcast delivery,
            // between checks. The 20 ms sleep leaves time for background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Events sync() throws Exception {
        Events events = new Events();
        // Registered before execute so an event posted as the task ends is counted.
        BaseApplication.getInstance().getBus().register(events);
        final StationRefreshTask task = new StationRefreshTask(app);
        task.execute();
        // Returns only once the task is FINISHED, so every event the task posted has already been
        // counted.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        BaseApplication.getInstance().getBus().unregister(events);
        return events;
    }

    private Bike station(List<Bike> stations, String name) {
        for (Bike b : stations) {
            if (b.getName().equals(name)) {
                return b;
            }
        }
        // Fails with the missing name instead of returning null.
        throw new AssertionError(name);
    }

    @Test
    public void syncKeepsTokenStoresStationsAndAppliesStatuses() throws Exception {
        Events events = sync();
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // A first sync stores a token, an expiry of 3600 and a positive refresh time.
        assertFalse(prefs.getString("access_token", "").isEmpty());
        assertEquals(3600, prefs.getInt("expires_in", 0));
        assertTrue(prefs.getLong("refresh_time", 0) > 0);
        List<Bike> stations = new StationStore(app).getBikeStations();
        // The stub yields five stations. Single stations are found by name, so the list order does
        // not matter.
        assertEquals(5, stations.size());
        assertEquals(8, station(stations, "Reforma - Insurgentes").getBikes());
        assertEquals(12, station(stations, "Reforma - Insurgentes").getSlots());
        assertEquals("CLS", station(stations, "Mazatlan - Michoacan").getStatus());
        assertTrue(refreshed >= 1);
        assertTrue(events.count >= 1);

        String token = prefs.getString("access_token", "");
        sync();
        // The second sync must leave the stored token unchanged.
        assertEquals("the kept token is reused", token, prefs.getString("access_token", ""));
    }

    @Test
    public void failedListRequestIsRetriedOnceOnly() throws Exception {
        // Two failures use up the single retry, so nothing is stored. With only one failure the
        // retry succeeds and stores all five.
        BikeShareServer.failNext("/api/v1/stations", 2);
        sync();
        assertEquals(0, new StationStore(app).getBikeStations().size());
        BikeShareServer.failNext("/api/v1/stations", 1);
        sync();
        assertEquals(5, new StationStore(app).getBikeStations().size());
    }

    @Test
    public void serverDownStoresNothingButStillPostsTheEvent() throws Exception {
        // Every request fails, yet at least one event is still posted.
        BikeShareServer.failNext("*", 100);
        Events events = sync();
        assertEquals(0, new StationStore(app).getBikeStations().size());
        assertEquals("", app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("access_token", ""));
        assertTrue(events.count >= 1);
    }

    @Test
    public void periodicUploaderRefreshesEveryMinute() throws Exception {
        final Events events = new Events();
        BaseApplication.getInstance().getBus().register(events);
        new PeriodicUploader(app);
        waitFor(() -> events.count >= 1);
        assertEquals(5, new StationStore(app).getBikeStations().size());
        // The sleep and idle let the first run finish before the baseline count is taken.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        final int before = events.count;
        // Moves the looper clock on by 60 seconds so the next refresh comes due; the count must
        // then rise above the baseline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> events.count > before);
        BaseApplication.getInstance().getBus().unregister(events);
    }
}
