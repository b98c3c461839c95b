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
 * Loads a station's route totals and route list from RouteStore off the main thread, then fills
 * the views and hands the list and a new adapter to the callback.
 */
public class StationDetailTask extends AsyncTask<String, Integer, Void> {

    private RouteTotals detail;
    private Integer stationId;
    private List<Route> items;
    private Activity activity;
    private TextView titleView;
    private TextView bikesView;
    private TextView docksView;
    private TextView stateView;
    private TextView timeView;
    private RouteAdapter adapter;
    private TextView emptyView;
    private RoutesFragment callback;
    private ProgressBar progressBar;

    public StationDetailTask(
            Activity activity,
            TextView titleView,
            TextView bikesView,
            TextView docksView,
            TextView status,
            TextView time,
            Integer stationId,
            List<Route> items,
            RouteAdapter adapter,
            TextView emptyView,
            RoutesFragment callback,
            ProgressBar progressBar
    ) {

        this.activity = activity;
        this.docksView = docksView;
        this.stateView = status;
        this.titleView = titleView;
        this.bikesView = bikesView;
        this.timeView = time;
        this.stationId = stationId;
        this.items = items;
        this.adapter = adapter;
        this.emptyView = emptyView;
        this.callback = callback;
        this.progressBar = progressBar;
    }

    @Override
    protected Void doInBackground(String... params) {
        RouteStore store = new RouteStore(activity);

        detail = store.getTotalRoutes(stationId);
        items = store.getRoutes(stationId);
        store.close();

        // This replaces the adapter passed to the constructor with one built over the loaded list.
        adapter = new RouteAdapter(activity, android.R.id.list, items);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (detail != null) {
            titleView.setText(detail.getTime());
            bikesView.setText(String.valueOf(detail.getRouteCount()));
            docksView.setText(String.valueOf(detail.getDistance()));
            timeView.setText(String.valueOf(detail.getCalories()));
            stateView.setText(String.valueOf(detail.getCoSaved()));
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

        adapter.notifyDataSetChanged();
        callback.setRoutes(items);
        callback.setAdapter(adapter);
    }
}
