/*
 * Shows the favorite routes in a list and reloads it when a favorite changes. onCreate registers
 * on the event bus and runs the first load, which happens before onCreateView has inflated the
 * layout. Each load asks RouteStore for favorites, wraps them in a new RouteAdapter and shows a
 * "no records" label when the list is empty. A FavoriteChangedEvent posts reloadRunnable through
 * the Handler, so the list is rebuilt on that handler's thread. Tapping a row opens
 * RouteDetailFragment, and the menu switches to the full RoutesFragment.
 */
package com.jaltatia.ecobici.map;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.RouteAdapter;
import com.jaltatia.ecobici.event.FavoriteChangedEvent;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.storage.RouteStore;
import com.jaltatia.ecobici.util.AppServices;

public class FavoriteRoutesFragment extends ListFragment {

    private io.realm.RealmList<Route> favoriteRoutes;

    private RouteAdapter routeAdapter;
    private ListView favoritesList;

    /**
     * Always passed as 1 to getFavoriteRoutes; no shown code changes it.
     */
    private Integer selectedLoaderId = 1;
    private RelativeLayout rootView;

    /**
     * There is no addToBackStack here, so pressing back does not return to this list.
     */
    private void showRoutesList() {

        RoutesFragment newFragment = new RoutesFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, newFragment)
                .commit();
        this.getActivity().setTitle(this.getResources().getString(R.string.routesList));
    }

    private void loadRoutes(Integer loader) {
        RouteStore rs = new RouteStore(this.getActivity());
        this.favoriteRoutes = rs.getFavoriteRoutes(loader);
        rs.close();

        // A fresh adapter is built on every load and attached with setListAdapter, replacing the
        // previous one.
        this.routeAdapter = new RouteAdapter(this.getActivity(), android.R.id.list, this.favoriteRoutes);
        this.routeAdapter.notifyDataSetChanged();
        setListAdapter(this.routeAdapter);
        // rootView is still null during the first load from onCreate, so onCreateView repeats this
        // empty check once the layout exists.
        if (this.favoriteRoutes != null && this.favoriteRoutes.size() == 0 && this.rootView != null){
            TextView noReg = (TextView) this.rootView.findViewById(R.id.no_reg);
            noReg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getActivity().setTitle(this.getResources().getString(R.string.favourite_routes));
        this.rootView = (RelativeLayout) inflater.inflate(R.layout.route_favorite_list, container, false);
        this.favoritesList = (ListView) this.rootView.findViewById(android.R.id.list);
        // This uses the adapter that onCreate's loadRoutes already built.
        this.favoritesList.setAdapter(this.routeAdapter);
        if (this.favoriteRoutes != null && this.favoriteRoutes.size() == 0){
            TextView noReg = (TextView) this.rootView.findViewById(R.id.no_reg);
            noReg.setVisibility(View.VISIBLE);
        }
        return this.rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.routes_fav_list, menu);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes favoriteRoutes directly, which works because the adapter was built from
        // that same list.
        this.openRouteDetail(favoriteRoutes.get(position).getRouteNumber());
    }

    void openRouteDetail(Integer routeNumber){
        Fragment newFragment;
        try {

            newFragment = new RouteDetailFragment();
            Bundle args = new Bundle();
            // The route number travels as a string argument under the key "route_id".
            args.putString("route_id", String.valueOf(routeNumber));
            newFragment.setArguments(args);

            // Adding to the back stack lets back return to the favorites list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.container, newFragment)
                    .commit();
            this.getActivity().setTitle(this.getResources().getString(R.string.route_detail));
        } catch (Exception e) {
            // Failures are only logged, so the user stays on the list with no message.
            Log.e("Loading Route Map", "Unable to create Map: " + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only show_routes is consumed here; other items go to the superclass for its answer.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.show_routes:
                showRoutesList();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the routes_fav_list menu does not
        // appear.
        setHasOptionsMenu(true);
        // Paired with unregister in onDestroy; onCreateView runs again on every return.
        AppServices.getApiClient().register(this);
        loadRoutes(selectedLoaderId);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();

    @com.squareup.otto.Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        // A zero delay still defers the reload to the handler's looper instead of running it on
        // the posting thread.
        handler.postDelayed(reloadRunnable, 0);
    }

    @Override
    public void onDestroy() {
        // favoritesList is assigned only in onCreateView, so this relies on a view having been
        // created.
        this.favoritesList.invalidateViews();
        AppServices.getApiClient().unregister(this);
        super.onDestroy();
    }


    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadRoutes(selectedLoaderId);
        }
    };


    /**
     * This single instance is what onFavoriteChanged posts; each run repeats the full query and
     * rebuilds the adapter.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            loadRoutes(selectedLoaderId);
        }
    };
}
