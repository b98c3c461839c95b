/*
 * Drives RouteStore directly over rides saved through ShellSupport.saveRide. It checks the Route
 * that findRoute returns, that calls with unknown ids leave stored rows as they were, and that
 * reading totals leaves later writes working. It also checks that a store whose table carries an
 * extra column is rebuilt empty. The steps share one store and run in order, and that store is
 * closed before the outdated-table step opens a new one.
 */
package com.jaltatia.ecobici.storage;

import static com.jaltatia.ecobici.ui.ShellSupport.saveRide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.util.FormatUtils;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What RoutesTest does not reach through the screens: the copy findRoute hands out, unknown ids, transactions and an outdated store. */
@RunWith(RobolectricTestRunner.class)
public class RouteStoreTest {

    @Test
    public void findRouteCopiesEveryValueAndUnknownIdsChangeNothing() {
        // Two rides are saved so the counts below are 2. Only the second ride's id is kept and
        // looked up.
        saveRide(2000, 60000, 1000, new LatLng(19.43, -99.16), new LatLng(19.42, -99.16));
        int id = saveRide(1000, 60000, 2000, new LatLng(19.43, -99.16));
        RouteStore store = new RouteStore(RuntimeEnvironment.getApplication());

        Route found = store.findRoute(id);
        assertEquals("12.50 km/h", found.getStartName());
        assertEquals("20.00 km/h", found.getEndName());
        // The tolerance is 0, so the stored value must equal what
        // FormatUtils.estimateCalories(2000F) returns exactly.
        assertEquals(FormatUtils.estimateCalories(2000F), found.getEndLatitude(), 0);
        assertEquals(60000, found.getCreatedAt());
        assertEquals("o|quB~df|Q", found.getSummary());
        assertEquals(1, found.getHeader());

        // Id 9 matches no saved ride, so the kept ride's favorite flag must still read 0.
        store.unfavoriteRoute(9);
        assertEquals(0, store.findRoute(id).getFavorite());
        // An unknown id is refused and rolled back: nothing moves.
        store.deleteRoute(7, found.getStartAddress());
        assertEquals(2, store.getRoutes(0).size());
        assertEquals(1, store.findRoute(id).getHeader());
        // findRoute on an unknown id returns an object rather than null, since getDate is called
        // on it; only that date is null.
        assertNull(store.findRoute(7).getDate());
        // Totals leave no transaction open, so a later write is kept.
        assertEquals(2, store.getTotalRoutes(0).getRouteCount());
        store.markFavorite(found);
        assertEquals(1, store.findRoute(id).getFavorite());
        store.close();

        // A store kept by an older version with other columns is dropped and opened again, empty.
        Realm.getInstance(RuntimeEnvironment.getApplication()).table(Route.class).getColumns().put("removedField", 99L);
        assertEquals(0, new RouteStore(RuntimeEnvironment.getApplication()).getTotalRoutes(0).getRouteCount());
    }
}
