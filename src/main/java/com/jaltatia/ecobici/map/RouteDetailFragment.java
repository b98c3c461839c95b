/*
 * Loads one saved route from RouteStore when created, fills the detail layout from its fields, and
 * draws its recorded path once the child map reports that it is ready. The options menu shows
 * either the favorite action or the unfavorite action, depending on the route's flag. Each
 * favorite change writes through a RouteStore opened for that change, updates the in-memory route,
 * and then calls routeChanged to refresh the name and the menu. Deletion writes to the store and
 * then leaves the screen through the back stack.
 */
package com.jaltatia.ecobici.map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.event.FavoriteChangedEvent;
import com.jaltatia.ecobici.model.MapHostFragment;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.storage.RouteStore;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.List;

/**
 * One saved route, found by the "route_id" argument: its values, read with RouteController's
 * mapping, and its path on the map. The menu names it as a favorite, unmarks it or deletes it;
 * each change posts a FavoriteChangedEvent.
 */
public class RouteDetailFragment extends BaseMapFragment {
    private static final String TAG = RouteDetailFragment.class.getSimpleName();
    /**
     * Loaded in onCreate; the menu actions keep this copy in step with the store.
     */
    private Route route;
    /**
     * Kept so routeChanged can update the name after the view has been built.
     */
    private TextView nameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        RouteStore routeStore = new RouteStore(getActivity());
        // route_id arrives as a string, and a non-numeric value makes parseInt throw
        // NumberFormatException during creation.
        route = routeStore.findRoute(Integer.parseInt(getArguments().getString("route_id")));
        routeStore.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_detail_view, container, false);
        nameView = (TextView) view.findViewById(R.id.detail_name);
        // Only favorites show a name; an unmarked route leaves the field empty.
        nameView.setText(route.getFavorite() == 1 ? route.getFavoriteName() : "");
        ((TextView) view.findViewById(R.id.detail_date)).setText(route.getEndAddress() + " " + route.getStartAddress());
        ((TextView) view.findViewById(R.id.detail_time)).setText(FormatUtils.formatDuration(route.getCreatedAt()));
        ((TextView) view.findViewById(R.id.detail_distance)).setText(FormatUtils.formatDistance(route.getDistance()));
        ((TextView) view.findViewById(R.id.detail_avg_speed)).setText(route.getStartName());
        ((TextView) view.findViewById(R.id.detail_max_speed)).setText(route.getEndName());
        ((TextView) view.findViewById(R.id.detail_calories)).setText(FormatUtils.formatCalories(route.getEndLatitude()));
        ((TextView) view.findViewById(R.id.detail_co2)).setText(FormatUtils.formatWeight(route.getStartLatitude()));

        // The map lives in a child fragment inside route_map, and drawing waits for getMapAsync,
        // because the map isn't available before its callback.
        MapHostFragment mapHost = new MapHostFragment();
        getChildFragmentManager().beginTransaction().add(R.id.route_map, mapHost).commit();
        mapHost.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                drawRoute(map);
            }
        });
        return view;
    }

    /**
     * The path is the encoded polyline RouteController saved in summary. A route without one is
     * logged and leaves the map empty.
     */
    private void drawRoute(GoogleMap map) {
        try {
            // A malformed summary makes decode throw, and an empty path adds an empty polyline
            // before path.get(0) throws; the catch logs both cases.
            List<LatLng> path = PolyUtil.decode(route.getSummary());
            PolylineOptions options = new PolylineOptions().width(8.0F).color(getResources().getColor(R.color.purple_poyline));
            for (LatLng point : path) {
                options.add(point);
            }
            map.addPolyline(options);
            // Start and end markers go on the first and last decoded points, so a path of one
            // point puts both on the same spot.
            map.addMarker(new MarkerOptions().position(path.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start)));
            map.addMarker(new MarkerOptions().position(path.get(path.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end)));
            // Centers on the start point at the default_zoom resource, which must parse as a
            // float.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(path.get(0), Float.parseFloat(getResources().getString(R.string.default_zoom))));
        } catch (Exception e) {
            Log.e(TAG, "Unable to draw route: " + e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.route_detail_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible; routeChanged invalidates the menu, so this runs
        // again after each change.
        menu.findItem(R.id.route_favorite).setVisible(route.getFavorite() != 1);
        menu.findItem(R.id.route_unfavorite).setVisible(route.getFavorite() == 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.route_favorite:
                // Declared final so the positive button's listener can read the typed name.
                final EditText nameInput = new EditText(getActivity());
                nameInput.setHint(R.string.route_favorite_name);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.route_favorite)
                        .setView(nameInput)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name is set before markFavorite, so the store gets the route
                                // with its new name; an empty input is stored as it is.
                                route.setFavoriteName(nameInput.getText().toString());
                                RouteStore routeStore = new RouteStore(getActivity());
                                routeStore.markFavorite(route);
                                routeStore.close();
                                // The flag is set after the store write, and routeChanged then
                                // reads it to show the name and swap the menu items.
                                route.setFavorite(1);
                                routeChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                return true;
            case R.id.route_unfavorite:
                RouteStore routeStore = new RouteStore(getActivity());
                // Unfavoriting is keyed by the route number alone and needs no confirmation.
                routeStore.unfavoriteRoute(route.getRouteNumber());
                routeStore.close();
                route.setFavorite(0);
                routeChanged();
                return true;
            case R.id.route_delete:
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.want_to_delete_route)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RouteStore routeStore = new RouteStore(getActivity());
                                // Deletion is keyed by the route number and startAddress, which
                                // holds the date under RouteController's mapping.
                                routeStore.deleteRoute(route.getRouteNumber(), route.getStartAddress());
                                routeStore.close();
                                AppServices.getApiClient().post(new FavoriteChangedEvent());
                                // The route no longer exists, so the fragment leaves instead of
                                // showing stale values.
                                getFragmentManager().popBackStack();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shared by both favorite actions: it updates the name field, and the menu invalidation makes
     * onPrepareOptionsMenu swap the visible item.
     */
    private void routeChanged() {
        nameView.setText(route.getFavorite() == 1 ? route.getFavoriteName() : "");
        getActivity().supportInvalidateOptionsMenu();
        AppServices.getApiClient().post(new FavoriteChangedEvent());
    }
}
