/*
 * Shows the saved routes for one chosen period, with that period's totals above the list, and
 * opens either a route's detail or the favorites screen. onCreateView wires the three period tabs
 * and starts a load. Each load highlights the chosen tab, shows the progress bar and runs
 * RoutesLoadTask, which later calls setRoutes and setAdapter on this fragment with the loaded list
 * and a new adapter. Item clicks index into that same list, so the list and the adapter must come
 * from the same load.
 */
package com.jaltatia.ecobici.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.RouteAdapter;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.tasks.RoutesLoadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved routes, newest first, with their totals for the selected period. RoutesLoadTask loads
 * both and hands back the list and its adapter. Period codes are RouteStore's: 2 this week, 3 this
 * month, anything else all routes.
 */
public class RoutesFragment extends ListFragment {

    /**
     * Parallel to PERIODS: index i pairs a tab view with the period it loads, so both arrays must
     * keep the same length and order.
     */
    private static final int[] PERIOD_TABS = {R.id.period_week, R.id.period_month, R.id.period_all};
    private static final int[] PERIODS = {2, 3, 1};

    private List<Route> routes = new ArrayList<>();
    private RouteAdapter routeAdapter;
    /**
     * Starts at 1, which matches the all-routes tab. It lives on the fragment rather than the
     * view, so when the view is rebuilt, for example on returning from a route's detail, the last
     * chosen period is loaded again.
     */
    private Integer selectedLoaderId = 1;
    private LinearLayout rootView;

    /**
     * Called by RoutesLoadTask once a load finishes; this list is the one clicked positions are
     * resolved against.
     */
    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    /**
     * Setting the list adapter here is what switches the ListView to the newly loaded routes.
     */
    public void setAdapter(RouteAdapter adapter) {
        this.routeAdapter = adapter;
        setListAdapter(adapter);
    }

    /**
     * Views are looked up from rootView, so this must only run after onCreateView has set it. The
     * current list and adapter go to the task, but the results come back through setRoutes and
     * setAdapter.
     */
    private void loadRoutes(Integer loader) {
        for (int i = 0; i < PERIODS.length; i++) {
            // Example: for loader 3 only index 1 matches, so the month tab gets the marker
            // drawable and the week and all tabs get the plain tab colour.
            this.rootView.findViewById(PERIOD_TABS[i]).setBackgroundResource(
                    PERIODS[i] == loader ? R.drawable.route_marker_bottom : R.color.tab_stations_background);
        }
        ProgressBar progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressBar);
        // Stays visible until the task's onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);
        new RoutesLoadTask(getActivity(),
                (TextView) this.rootView.findViewById(R.id.total_time),
                (TextView) this.rootView.findViewById(R.id.total_routes),
                (TextView) this.rootView.findViewById(R.id.total_distance),
                (TextView) this.rootView.findViewById(R.id.total_co2),
                (TextView) this.rootView.findViewById(R.id.total_calories),
                loader, this.routes, this.routeAdapter,
                (TextView) this.rootView.findViewById(R.id.no_reg), this, progressBar).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the favorites item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getResources().getString(R.string.routesList));
        this.rootView = (LinearLayout) inflater.inflate(R.layout.routes_list, container, false);
        for (int i = 0; i < PERIODS.length; i++) {
            final int period = PERIODS[i];
            this.rootView.findViewById(PERIOD_TABS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored before loading so that a rebuilt view reloads this period.
                    selectedLoaderId = period;
                    loadRoutes(selectedLoaderId);
                }
            });
        }
        loadRoutes(selectedLoaderId);
        return this.rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.routes_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_favorite_routes) {
            // Replaces without adding to the back stack, so Back does not return to this list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new FavoriteRoutesFragment())
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            Fragment newFragment = new RouteDetailFragment();
            Bundle args = new Bundle();
            // The position is read from the list last given by setRoutes, and the route number is
            // passed as a string under "route_id".
            args.putString("route_id", String.valueOf(this.routes.get(position).getRouteNumber()));
            newFragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.container, newFragment)
                    .commit();
            getActivity().setTitle(getResources().getString(R.string.route_detail));
        } catch (Exception e) {
            // Any failure here, including a position outside the list, is only logged and no
            // navigation happens.
            Log.e("Loading Route Map", "Unable to create Map: " + e);
        }
    }
}
