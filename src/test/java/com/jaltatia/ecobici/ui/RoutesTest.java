/*
 * Checks the saved-routes screens: the list with its totals, date headers and period filters, the
 * route detail with its map, favorites, and delete. Rides are written straight into RouteStore
 * with ShellSupport.saveRide before the list opens, so each test controls ages, durations and
 * distances. The list loads in the background, so waitLoaded() waits for the progress bar to go
 * before rows are read, and rows are built from the adapter on demand. Favorite changes are
 * counted through an Otto subscription on the bus from AppServices.getApiClient(), registered in
 * setUp and removed in tearDown.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.ui.ShellSupport.idle;
import static com.jaltatia.ecobici.ui.ShellSupport.menu;
import static com.jaltatia.ecobici.ui.ShellSupport.saveRide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jaltatia.ecobici.tasks.StationSyncTest;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.event.FavoriteChangedEvent;
import com.jaltatia.ecobici.map.FavoriteRoutesFragment;
import com.jaltatia.ecobici.map.RouteDetailFragment;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.FormatUtils;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    private static final long MINUTE = 60000;
    private MainActivity activity;
    /**
     * Raised by onFavoriteChanged for each FavoriteChangedEvent while this instance is registered.
     */
    private int favoriteEvents;

    @Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        favoriteEvents++;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registering lets onFavoriteChanged receive events; tearDown unregisters, so a finished
        // test instance stops receiving them.
        AppServices.getApiClient().register(this);
    }

    @After
    public void tearDown() {
        AppServices.getApiClient().unregister(this);
    }

    /**
     * Ages are 400 days, 2 minutes and 1 minute, with 30, 10 and 20 minute durations and 5000,
     * 1000 and 3000 m; newest first the list reads 20, 10, 30 minutes, and the newest ride has
     * three path points.
     */
    private void saveThree() {
        saveRide(400L * 24 * 60 * MINUTE, 30 * MINUTE, 5000, new LatLng(19.40, -99.15), new LatLng(19.41, -99.16));
        saveRide(2 * MINUTE, 10 * MINUTE, 1000, new LatLng(19.43, -99.16), new LatLng(19.42, -99.16));
        saveRide(MINUTE, 20 * MINUTE, 3000, new LatLng(19.4326, -99.1612), new LatLng(19.425, -99.163), new LatLng(19.419, -99.159));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void waitLoaded() throws Exception {
        StationSyncTest.waitFor(() -> view(R.id.progressBar).getVisibility() == View.GONE);
    }

    private void openRoutes() throws Exception {
        activity.getDrawerList().performItemClick(null, 2, 2);
        idle();
        waitLoaded();
    }

    private ListView list() {
        return (ListView) view(android.R.id.list);
    }

    private View row(int position) {
        // Builds the row from the adapter with no view to reuse, so it reflects the adapter's
        // current data.
        return list().getAdapter().getView(position, null, list());
    }

    private void tap(int position) {
        // The built row is passed as the clicked view, then idle() lets the detail fragment
        // transaction run.
        list().performItemClick(row(position), position, position);
        idle();
    }

    private void back() {
        activity.getSupportFragmentManager().popBackStack();
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private GoogleMap map() {
        // A one-element array holds the map because the callback lambda can only write through an
        // effectively final variable; idle() lets getMapAsync deliver it, and null comes back if
        // there is no SupportMapFragment child.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment child : shown().getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
            }
        }
        idle();
        return map[0];
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null; it finds the
     * name field in the favorite dialog.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void noRoutesShowTheEmptyText() throws Exception {
        openRoutes();
        assertEquals(View.VISIBLE, view(R.id.no_reg).getVisibility());
        assertEquals("0", text(shown().getView(), R.id.total_routes));
    }

    @Test
    public void listShowsTotalsByPeriodNewestFirstWithDateHeaders() throws Exception {
        saveThree();
        openRoutes();
        View root = shown().getView();
        assertEquals(View.GONE, view(R.id.no_reg).getVisibility());
        assertEquals("3", text(root, R.id.total_routes));
        // 5000 + 1000 + 3000 = 9000.
        assertEquals("9000.0", text(root, R.id.total_distance));
        assertEquals(Arrays.asList("00h 20m 00s", "00h 10m 00s", "00h 30m 00s"), Arrays.asList(
                text(row(0), R.id.route_time), text(row(1), R.id.route_time), text(row(2), R.id.route_time)));
        // A header shows where the date changes: row 1 shares row 0's date, and row 2 is 400 days
        // older.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.route_header).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.route_header).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.route_header).getVisibility());
        // 30 + 10 + 20 = 60 minutes shows as 01h 00m 00s, and formatClock turns 65 minutes into
        // 01:05:00.
        assertEquals("minutes within the hour", "01h 00m 00s", text(root, R.id.total_time));
        assertEquals("01:05:00", FormatUtils.formatClock(65 * MINUTE));

        // The week filter drops the 400-day-old ride, leaving 2 rides and 10 + 20 = 30 minutes;
        // the month filter leaves 1000 + 3000 = 4000.0 m.
        view(R.id.period_week).performClick();
        waitLoaded();
        assertEquals("2", text(root, R.id.total_routes));
        assertEquals("00h 30m 00s", text(root, R.id.total_time));
        assertEquals(2, list().getAdapter().getCount());
        view(R.id.period_month).performClick();
        waitLoaded();
        assertEquals("4000.0", text(root, R.id.total_distance));
    }

    @Test
    public void detailShowsTheSavedValuesAndDrawsThePath() throws Exception {
        saveThree();
        openRoutes();
        tap(0);
        assertTrue(shown() instanceof RouteDetailFragment);
        View root = shown().getView();
        // Row 0 is the 20-minute, 3000 m ride; the speeds are the strings saveRide stores as start
        // and end names, and calories come from estimateCalories(3000).
        assertEquals("00h 20m 00s", text(root, R.id.detail_time));
        assertEquals("3.0 km", text(root, R.id.detail_distance));
        assertEquals("12.50 km/h", text(root, R.id.detail_avg_speed));
        assertEquals("20.00 km/h", text(root, R.id.detail_max_speed));
        assertEquals(FormatUtils.formatCalories(FormatUtils.estimateCalories(3000F)), text(root, R.id.detail_calories));
        GoogleMap map = map();
        // One polyline with the three saved points, two markers, and the camera on the first
        // point's latitude.
        assertEquals(1, map.polylines.size());
        assertEquals(3, map.polylines.get(0).getPoints().size());
        assertEquals(2, map.markers.size());
        assertEquals(19.4326, map.getCameraPosition().target.latitude, 1e-5);
    }

    @Test
    public void favoriteWithANameThenUnfavoriteAndTheFavoritesListFollows() throws Exception {
        saveThree();
        openRoutes();
        // Row 1 is the 10-minute ride, and the favorite dialog's text field names it Commute.
        tap(1);
        menu(activity, R.id.route_favorite);
        editText(dialog().getWindow().getDecorView()).setText("Commute");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving the favorite posts one FavoriteChangedEvent and hides the favorite menu item.
        assertEquals(1, favoriteEvents);
        assertEquals("Commute", text(shown().getView(), R.id.detail_name));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.route_favorite).isVisible());

        // Back to the list, then on to the favorites list, which holds only the named ride.
        back();
        waitLoaded();
        menu(activity, R.id.show_favorite_routes);
        assertTrue(shown() instanceof FavoriteRoutesFragment);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Commute", text(row(0), R.id.route_name));
        tap(0);
        assertEquals("00h 10m 00s", text(shown().getView(), R.id.detail_time));
        // Unfavoriting posts a second event, and the favorites list is empty on return.
        menu(activity, R.id.route_unfavorite);
        assertEquals(2, favoriteEvents);
        back();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.no_reg).getVisibility());
    }

    @Test
    public void deleteMovesTheHeaderAndTotalsFollow() throws Exception {
        saveThree();
        openRoutes();
        // Deleting the newest ride leaves two; the 10-minute ride becomes row 0 and now shows the
        // date header it used to share.
        tap(0);
        menu(activity, R.id.route_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitLoaded();
        assertEquals("2", text(shown().getView(), R.id.total_routes));
        assertEquals("00h 10m 00s", text(row(0), R.id.route_time));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.route_header).getVisibility());
    }
}
