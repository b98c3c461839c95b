/*
 * Extends the station list screen with a menu that switches between three data sets: favourite
 * bike stations, all bike stations and public-transport stations. Each choice reloads allStations
 * or transportStations from local storage and records the mode in the inherited filter field. It
 * then reapplies the current search text and toggles the menu so the item for the active mode is
 * hidden and the other two are shown. The menu is kept from onCreateOptionsMenu so those toggles
 * can be made later, when an item is selected.
 */
package com.jaltatia.ecobici.map;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.StationAdapter;
import com.jaltatia.ecobici.adapter.StationListAdapter;
import com.jaltatia.ecobici.event.FavoriteChangedEvent;
import com.jaltatia.ecobici.model.Transit;
import com.jaltatia.ecobici.storage.RouteRepository;
import com.jaltatia.ecobici.storage.StationStore;
import com.jaltatia.ecobici.util.UiUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class StationsListFragment extends StationsFragment {
    private static final String TAG = StationsListFragment.class.getSimpleName();
    /**
     * Kept from onCreateOptionsMenu; onOptionsItemSelected changes item visibility through it.
     */
    private Menu menu;
    /**
     * Set to true by the first view created for a fresh fragment; later view creations on the same
     * instance find it already set.
     */
    private boolean initialized;

    /**
     * Re-enables the public-transport item every time the menu is prepared, whatever state it was
     * left in.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.show_public_transports);
        menuItem.setEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stations_list, menu);
        this.menu = menu;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first view creation without saved state leaves the progress bar alone. A
        // restored fragment, or a view rebuilt on the same instance, hides it at once.
        if (savedInstanceState == null && !initialized) {
            initialized = true;
        } else {
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any branch runs, so it closes even for items passed on to
        // the superclass.
        View rootView = getActivity().findViewById(android.R.id.content).getRootView();
        UiUtils.hideKeyboard(rootView, getActivity());
        int itemId = item.getItemId();
        boolean result;
        switch (itemId) {
            case R.id.show_favorites:
                // Favourites mode loads the favourite stations into allStations and closes the
                // store before any filtering.
                filter = "favorites";
                getActivity().setTitle(
                        getResources().getString(R.string.favorite_routes));
                StationStore stationStore = new StationStore(getActivity());
                allStations = stationStore.getFavoriteStations();
                stationStore.close();
                // setTransportAdapter installs a StationListAdapter, so when one is present the
                // station adapter is rebuilt from allStations via loadAdapter before searching.
                // Otherwise the current adapter is kept and only the search is rerun.
                if (listView.getAdapter() instanceof StationListAdapter) {
                    loadAdapter(allStations);
                }
                searchStations(allStations, searchText);
                // Hide the item for the mode just entered and show the other two; each branch ends
                // with the same pattern.
                menu.findItem(R.id.show_stations).setVisible(true);
                menu.findItem(R.id.show_favorites).setVisible(false);
                menu.findItem(R.id.show_public_transports).setVisible(true);

                result = true;
                break;

            case R.id.show_stations:
                getActivity().setTitle(
                        getResources().getString(R.string.stations));
                filter = "all";
                StationStore store = new StationStore(getActivity());
                // All-stations mode mirrors the favourites branch but reads every bike station and
                // also notifies the list adapter of the change.
                allStations = store.getBikeStations();
                store.close();
                if (listView.getAdapter() instanceof StationListAdapter) {
                    loadAdapter(allStations);
                    ((StationAdapter) listView.getAdapter())
                            .notifyDataSetChanged();
                }
                searchStations(allStations, searchText);
                menu.findItem(R.id.show_stations).setVisible(false);
                menu.findItem(R.id.show_favorites).setVisible(true);
                menu.findItem(R.id.show_public_transports).setVisible(true);

                result = true;
                break;

            case R.id.show_public_transports:

                getActivity().setTitle(
                        getResources().getString(R.string.public_transport));
                filter = "transport";

                ArrayList<Transit> transports = new ArrayList<Transit>();

                RouteRepository routeRepository = new RouteRepository(getActivity());

                // Only entries of type "STATION" are loaded; they are kept in transportStations
                // for later searches and copied into a separate list that backs the new adapter.
                transportStations = routeRepository.getByType("STATION");
                transports.addAll(transportStations);
                routeRepository.close();

                setTransportAdapter(transports);
                // The search runs only for a non-empty search text, unlike the other two modes,
                // which always call searchStations.
                if (!"".equals(searchText)) {
                    searchStations(transportStations, searchText);
                }
                // The empty-view update is repeated after the optional search so it reflects the
                // adapter as that call left it.
                updateEmptyView(listView.getAdapter());

                menu.findItem(R.id.show_stations).setVisible(true);
                menu.findItem(R.id.show_favorites).setVisible(true);
                menu.findItem(R.id.show_public_transports).setVisible(false);

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;

    }

    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The bus looks for subscribers on this class only, not on its superclass.
     */
    @Subscribe
    @Override
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        super.onFavoriteChanged(event);
    }

    /**
     * Public so other code can switch the list to transport rows. Builds a StationListAdapter with
     * the pub_transport_row layout, installs it and updates the empty view for it.
     */
    public void setTransportAdapter(ArrayList<Transit> transports) {
        StationListAdapter transAdapter = new StationListAdapter(getActivity(),
                R.layout.pub_transport_row, transports);
        listView.setAdapter(transAdapter);
        updateEmptyView(transAdapter);
        transAdapter.notifyDataSetChanged();

    }

}
