package com.jaltatia.ecobici.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jaltatia.ecobici.data.RouteTotals;
import com.jaltatia.ecobici.model.Route;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteStoreTest {
    private Context app;
    private RouteStore store;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        store = new RouteStore(app);
    }

    @After
    public void close() {
        store.close();
    }

    /** A ride as RouteController saves it: its own names, stamped daysAgo days back. */
    private int ride(String date, long timeStamp, double distance, long millis, int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        Route ride = new Route();
        ride.setDistance(distance);
        ride.setCreatedAt(millis);
        ride.setStartName("12.00 km/h");
        ride.setEndName("20.00 km/h");
        ride.setStartLatitude(1.5);
        ride.setEndLatitude(100.25);
        ride.setUpdatedAt(timeStamp);
        ride.setStartAddress(date);
        ride.setEndAddress("Monday");
        ride.setSummary("_p~iF~ps|U");
        ride.setStopCount(cal.get(Calendar.WEEK_OF_YEAR));
        ride.setTransfers(cal.get(Calendar.MONTH));
        ride.setLegCount(cal.get(Calendar.YEAR));
        return store.addRoute(ride);
    }

    /** As StationDetailTask does: totals from a store of their own (their transaction ends with it). */
    private RouteTotals totals(int period) {
        RouteStore own = new RouteStore(app);
        RouteTotals totals = own.getTotalRoutes(period);
        own.close();
        return totals;
    }

    @Test
    public void addsRoutesWithIdsAndOneHeaderPerDateNewestFirst() {
        assertEquals(1, ride("1 May", 100, 1000, 60000, 0));
        assertEquals(2, ride("1 May", 200, 2000, 60000, 0));
        assertEquals(3, ride("2 May", 300, 500, 60000, 0));

        List<Route> routes = store.getRoutes(0);
        assertEquals(3, routes.size());
        assertEquals(3, routes.get(0).getRouteNumber());
        assertEquals(1, routes.get(0).getHeader());
        assertEquals(1, routes.get(1).getHeader());
        assertEquals(0, routes.get(2).getHeader());

        Route found = store.findRoute(2);
        assertEquals("12.00 km/h", found.getStartName());
        assertEquals("20.00 km/h", found.getEndName());
        assertEquals(100.25, found.getEndLatitude(), 0);
        assertEquals("1 May", found.getStartAddress());
        assertEquals("Monday", found.getEndAddress());
        assertEquals("_p~iF~ps|U", found.getSummary());
        assertEquals(60000, found.getCreatedAt());
    }

    @Test
    public void totalsForWeekMonthAndAll() {
        ride("today", 100, 1000, 3600000, 0);
        ride("today", 200, 2000, 1800000, 0);
        ride("last year", 50, 4000, 60000, 400);

        RouteTotals all = totals(0);
        assertEquals(3, all.getRouteCount());
        assertEquals(7000, all.getDistance(), 0);
        assertEquals("300.75 cal", all.getCalories());
        assertEquals("01h 31m 00s", all.getTime());
        assertEquals(String.format("%.2f", 4.5) + " kg", all.getCoSaved());
        assertEquals(2, totals(2).getRouteCount());
        RouteTotals month = totals(3);
        assertEquals(2, month.getRouteCount());
        assertEquals(3000, month.getDistance(), 0);
        assertEquals(2, store.getRoutes(3).size());
    }

    @Test
    public void favoriteWithNameAndUnfavorite() {
        ride("1 May", 100, 1000, 60000, 0);
        ride("1 May", 200, 2000, 60000, 0);
        Route mark = new Route();
        mark.setId(2);
        mark.setFavoriteName("To work");
        store.markFavorite(mark);

        List<Route> favorites = store.getFavoriteRoutes(0);
        assertEquals(1, favorites.size());
        assertEquals("To work", favorites.get(0).getFavoriteName());
        assertEquals(1, store.findRoute(2).getFavorite());

        store.unfavoriteRoute(2);
        assertEquals(0, store.getFavoriteRoutes(0).size());
        // An unknown id changes nothing.
        store.unfavoriteRoute(9);
        assertEquals(2, store.getRoutes(0).size());
    }

    @Test
    public void deleteMovesTheHeaderToTheNewestLeftOfThatDate() {
        ride("1 May", 100, 1000, 60000, 0);
        ride("1 May", 200, 2000, 60000, 0);
        ride("1 May", 300, 3000, 60000, 0);

        store.deleteRoute(3, "1 May");
        List<Route> routes = store.getRoutes(0);
        assertEquals(2, routes.size());
        assertEquals(2, routes.get(0).getId());
        assertEquals(1, routes.get(0).getHeader());
        assertEquals(0, routes.get(1).getHeader());
        assertEquals(3000, totals(0).getDistance(), 0);

        // An unknown id is refused and rolled back: nothing moves.
        store.deleteRoute(7, "1 May");
        assertEquals(2, store.getRoutes(0).size());
        assertEquals(1, store.findRoute(2).getHeader());
        assertNull(store.findRoute(7).getDate());
    }
}
