/*
 * Fetches one period's totals and routes from RouteStore on a background thread. Then, on the main
 * thread, it writes the totals into five text views, shows or hides the empty message, hides the
 * progress bar and hands the list and adapter back to RoutesFragment. doInBackground fills detail,
 * items and adapter, and onPostExecute only reads them, relying on AsyncTask running the two in
 * that order.
 */
package com.jaltatia.ecobici.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.ecobici.adapter.RouteAdapter;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.data.RouteTotals;
import com.jaltatia.ecobici.map.RoutesFragment;
import com.jaltatia.ecobici.storage.RouteStore;

import java.util.List;

/**
 * Loads a period's route totals and route list from RouteStore off the main thread, then fills
 * the views and hands the list and a new adapter to the callback.
 */
public class RoutesLoadTask extends AsyncTask<String, Integer, Void> {

    /**
     * Stays null until doInBackground runs. If the store returns null, the totals views keep their
     * previous text.
     */
    private RouteTotals detail;
    private Integer period;
    /**
     * Starts as the fragment's current list and is overwritten by the loaded one.
     */
    private List<Route> items;
    private Activity activity;
    private TextView totalTimeView;
    private TextView routeCountView;
    private TextView distanceView;
    private TextView co2View;
    private TextView caloriesView;
    private RouteAdapter adapter;
    private TextView emptyView;
    private RoutesFragment callback;
    private ProgressBar progressBar;

    public RoutesLoadTask(
            Activity activity,
            TextView totalTimeView,
            TextView routeCountView,
            TextView distanceView,
            TextView co2View,
            TextView caloriesView,
            Integer period,
            List<Route> items,
            RouteAdapter adapter,
            TextView emptyView,
            RoutesFragment callback,
            ProgressBar progressBar
    ) {

        this.activity = activity;
        this.distanceView = distanceView;
        this.co2View = co2View;
        this.totalTimeView = totalTimeView;
        this.routeCountView = routeCountView;
        this.caloriesView = caloriesView;
        this.period = period;
        this.items = items;
        this.adapter = adapter;
        this.emptyView = emptyView;
        this.callback = callback;
        this.progressBar = progressBar;
    }

    @Override
    protected Void doInBackground(String... params) {
        // A new store is opened and closed within this call, so each run uses its own instance.
        RouteStore store = new RouteStore(activity);

        detail = store.getTotalRoutes(period);
        items = store.getRoutes(period);
        // Closed only after both reads, since both queries go through this one store.
        store.close();

        // This replaces the adapter passed to the constructor with one built over the loaded list.
        adapter = new RouteAdapter(activity, android.R.id.list, items);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (detail != null) {
            // The time is set as returned, while the other totals go through String.valueOf so
            // that each one is shown as text.
            totalTimeView.setText(detail.getTime());
            routeCountView.setText(String.valueOf(detail.getRouteCount()));
            distanceView.setText(String.valueOf(detail.getDistance()));
            caloriesView.setText(String.valueOf(detail.getCalories()));
            co2View.setText(String.valueOf(detail.getCoSaved()));
        }

        // An empty list shows the empty view. A null list hides it and is still passed to the
        // callback.
        if(items!=null && items.size()==0){
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }

        // The progress bar is optional.
        if(this.progressBar!=null){
            this.progressBar.setVisibility(View.GONE);
        }

        // Called on the adapter built in doInBackground, not on the one passed to the constructor.
        adapter.notifyDataSetChanged();
        // The list is handed over before the adapter, so that once the ListView shows the new
        // adapter, clicks resolve against the same list.
        callback.setRoutes(items);
        callback.setAdapter(adapter);
    }
}
