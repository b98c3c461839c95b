/*
 * Shows bike-share stations from a local store in a searchable list, can switch each row between
 * bicycles and free slots, and opens a map centred on a tapped station. On creation,
 * LoadStationsTask reads every station into stations and allStations and then redraws the list
 * through searchStations. While the fragment is resumed, a Handler runs updateRunnable every 60
 * seconds. Each run starts a StatusUpdateTask, which gets a token, downloads and stores station
 * status, reloads the list for the current filter and redraws it with the current query. The UI
 * callbacks and the background tasks share the fields stations, allStations, filter and
 * searchText, and searchStations and updateEmptyView rebuild what the list and its empty
 * placeholder show.
 */
package com.jaltatia.ecobici.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.StationAdapter;
import com.jaltatia.ecobici.adapter.StationListAdapter;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.Transit;
import com.jaltatia.ecobici.event.FavoriteChangedEvent;
import com.jaltatia.ecobici.model.PeriodicUploader;
import com.jaltatia.ecobici.model.StationsGPSController;
import com.jaltatia.ecobici.storage.StationStore;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.EndpointConfig;
import com.jaltatia.ecobici.util.HttpDataFetcher;
import com.jaltatia.ecobici.util.TokenStore;
import com.jaltatia.ecobici.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationsFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected final static String TAG = StationsFragment.class.getSimpleName();
    /**
     * Selects which list the background tasks reload and which empty message is shown; the code
     * compares it against "all", "favorites" and "transport".
     */
    protected String filter = "all";
    protected StatusUpdateTask statusTask;
    protected LoadAllStationsTask loadAllTask;
    protected Handler handler;
    /**
     * Rows last handed to the list; tasks replace it, and a non-empty search sets it to the
     * adapter's filtered rows so item positions match the visible list.
     */
    protected ArrayList<Bike> stations = new ArrayList<>();
    /**
     * Source list that search text filters from for the bike filters, kept apart from stations so
     * a narrowing search never shrinks what later searches look through.
     */
    protected ArrayList<Bike> allStations = new ArrayList<>();
    protected ArrayList<Transit> transportStations = new ArrayList<>();
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ListView listView;
    protected StationsGPSController gpsController;
    protected StationAdapter adapter;
    /**
     * Set to 0 by the bicycles button and to 1 by the slots button, and passed to every
     * StationAdapter built here.
     */
    protected Integer displayMode = 0;
    protected boolean recordsLoaded = true;
    /**
     * True while the search box holds any text; the status tasks read it to decide between a plain
     * redraw and a filtered one.
     */
    protected boolean filtering = false;
    protected String searchText = "";
    protected ProgressBar progressBar;
    protected TextView emptyText;
    /**
     * Static so the static helpers storeStatus and broadcastStatusRefreshed can reach it, which
     * means onCreateView must have run before any status update stores data.
     */
    public static Context context;

    /**
     * Each run starts one status update and then reposts itself 60 * 1000 = 60000 ms later,
     * forming a loop that only removeCallbacks in onPause or onRefresh ends.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    Log.e(TAG, "Thread: updateStations from StationList");
                    super.run();
                    // A new task is built on every run, and the field keeps the latest one so
                    // onDestroy can cancel it.
                    statusTask = new StatusUpdateTask();
                    statusTask.execute();
                }
            }.start();
            handler.postDelayed(this, 60 * 1000);
            Log.d(TAG, "WS Update adapterStations");
        }
    };

    /**
     * Under the favorites filter, reloads the favorites into stations and redraws them with the
     * current query. Other filters keep their lists.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "refreshFragment");
            if ("favorites".equals(filter)) {
                loadFavoriteStations();
                // allStations is made to point at the favourites list, so typing in the search box
                // filters within favourites only.
                allStations = stations;
                searchStations(stations, searchText);
            }

        }
    };

    /**
     * Only onTextChanged does work: it records the query and re-filters the list for the active
     * filter.
     */
    private TextWatcher createTextWatcher() {
        Log.d(TAG, "textWatcher");
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    searchText = s.toString();
                    // An empty query turns filtering off, so the next status update redraws the
                    // whole list rather than a search result.
                    filtering = !searchText.equals("");
                    // Transit stops are searched from transportStations; both bike filters search
                    // allStations.
                    if ("transport".equals(filter)) {
                        searchStations(transportStations, searchText);
                    } else {
                        searchStations(allStations, searchText);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "onTextChanged error: " + ex.toString());
                }
            }
        };


    }

    /**
     * Sends a local "statusRefreshed" broadcast with a "message" extra through the static context,
     * so it needs onCreateView to have set that field.
     */
    private static void broadcastStatusRefreshed() {
        Log.d("sender", "Broadcasting message: statusRefreshed");
        Intent intent = new Intent("statusRefreshed");
        // You can also include some extra data.
        intent.putExtra("message", "Status refreshed!");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void loadFavoriteStations() {
        Log.d(TAG, "loadStationFavorite");
        StationStore stationStore = new StationStore(context);
        // Replaces the stations reference with a new list from the store instead of filling the
        // existing one.
        stations = stationStore.getFavoriteStations(); // get only favorites
        stationStore.close();

    }

    /**
     * Downloads the body at host, parses it as a JSON object and returns the array under jsonName;
     * any download or parse failure is logged and null is returned instead.
     */
    private static JSONArray fetchJsonArray(String jsonName, String host) {
        HttpDataFetcher fetcher = new HttpDataFetcher();
        try {
            String json = fetcher.download(host);
            return new JSONObject(json).getJSONArray(jsonName);
        } catch (Exception e) {
            Log.e(TAG, "Unable to request : " + e.getMessage());
        }
        return null;
    }

    /**
     * The broadcast is sent only if updateStations returns without throwing. Failures are logged
     * here and not rethrown, so requestStatus still returns false for them.
     */
    private static void storeStatus(JSONArray stationsStatusInfo) {
        // Uptime milliseconds time the store write, and the difference is logged after the try
        // block whether or not it succeeded.
        long startTime = SystemClock.uptimeMillis();
        try {
            StationStore stationStore = new StationStore(context);
            // Store the stations' status
            stationStore.updateStations(stationsStatusInfo);
            stationStore.close();
            broadcastStatusRefreshed();
            Log.e("requestStatus", "LoadedStatus");
        } catch (Exception ex) {
            Log.e("loadStatus", "Unable to request Stations's Status: " + ex);
        }
        long endTime = SystemClock.uptimeMillis();
        Log.d(TAG, "Excution time: " + (endTime - startTime) + " ms");
    }

    public String getFilter() {
        return filter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        getActivity().setTitle(getResources().getString(R.string.stations));
        // The inflated root is the SwipeRefreshLayout itself, so every later findViewById here
        // searches inside it.
        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.station_list,
                container, false);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The holo color resources exist from API 14, hence the check for SDK_INT > HONEYCOMB_MR2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                    android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }

        // Must be set before the adapter is built and before setupLayout loads the font, since
        // both read context.
        context = getActivity();
        listView = (ListView) swipeRefreshLayout.findViewById(android.R.id.list);
        // When getArguments() is non-null, stations is replaced by the "listLoadedStations"
        // parcelable before the adapter is built. Otherwise the adapter wraps the current stations
        // list.
        if (getArguments() != null) {
            stations = org.parceler.Parcels.unwrap(getArguments().getParcelable("listLoadedStations"));
            adapter = new StationAdapter(context, R.layout.station_row, stations, displayMode);
            listView.setAdapter(adapter);
        } else {
            adapter = new StationAdapter(context, R.layout.station_row, stations, displayMode);
            listView.setAdapter(adapter);
        }

        progressBar = (ProgressBar) swipeRefreshLayout.findViewById(R.id.progressBar);
        // Stays visible until LoadStationsTask's onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);
        // setupLayout finds emptyText, which updateEmptyView then writes to; calling them in the
        // other order would dereference a null view.
        setupLayout(swipeRefreshLayout);
        updateEmptyView(adapter);
        return swipeRefreshLayout;
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
        handler = new Handler();
        handler.post(updateRunnable);

    }

    /**
     * Saves the chosen station's latitude, longitude and serial in the "MyPrefsFile" preferences,
     * then opens the map with the serial as marker name; a bad index or a missing location is
     * logged rather than thrown.
     */
    public void showStationOnMap(int selectedItem, List<Bike> stationList) {
        Log.d(TAG, "loadStationMap");
        try {
            SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("station_lat", String.valueOf(stationList.get(selectedItem).getLocation().getLatitude()));
            editor.putString("station_lon", String.valueOf(stationList.get(selectedItem).getLocation().getLongitude()));
            editor.putString("station_center_name", stationList.get(selectedItem).getSerial());
            editor.apply();
            editor.commit();
            openMap(stationList.get(selectedItem).getSerial());
        } catch (Exception ex) {
            Log.e(TAG, "Unable to load Map: " + ex);
        }
    }

    /**
     * Opens the map centred on a public transport stop, through the keys centerMap reads.
     */
    private void showTransportOnMap(Transit stop) {
        context.getSharedPreferences("MyPrefsFile", 0).edit()
                .putString("pubTransport_lat", String.valueOf(stop.getLatitude()))
                .putString("pubTransport_lon", String.valueOf(stop.getLongitude())).commit();
        openMap(stop.getName());
    }

    /**
     * Swaps the new MapFragment into R.id.container with the marker name and typeLoad "fromMenu"
     * as arguments, and adds the swap to the back stack so Back returns to this list.
     */
    private void openMap(String nameMarker) {
        Fragment mapFragment = new MapFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("nameMarker", nameMarker);
        bundle.putString("typeLoad", "fromMenu");
        mapFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, mapFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        getActivity().setTitle(getResources().getString(R.string.stationsMap));
    }

    @SuppressWarnings("deprecation")
    protected void setupLayout(final SwipeRefreshLayout swipeRefreshLayout) {
        Log.d(TAG, "setupLayout");
        EditText searchInput = (EditText) swipeRefreshLayout.findViewById(R.id.inputSearch);
        // The saved query is put back before the text watcher is attached further down, so
        // restoring it does not start a search.
        if (!"".equals(searchText)) {
            searchInput.setText(searchText);
        }
        String fontRegularDir = "fonts/" + getResources().getString(R.string.font_regular);
        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(), fontRegularDir);
        searchInput.setTypeface(fontRegular);
        emptyText = (TextView) swipeRefreshLayout.findViewById(R.id.no_reg);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only while the list is at its top
                if (firstVisibleItem == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        // Positions index into stations; the non-empty search branch of searchStations sets that
        // field to the adapter's filtered rows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                showStationOnMap(pos, stations);
            }
        });

        searchInput.addTextChangedListener(createTextWatcher());
        final TextView showBicyclesButton = (TextView) swipeRefreshLayout.findViewById(R.id.show_bicycles);
        final TextView showSlotsButton = (TextView) swipeRefreshLayout.findViewById(R.id.show_slots);
        showBicyclesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bicycles mode is 0; the list is redrawn from the adapter's current rows with the
                // current query, and this tab gets the marker background.
                displayMode = 0;
                adapter.setDisplayMode(displayMode);
                searchStations(((StationAdapter) listView.getAdapter()).getStations(), searchText);
                // setBackground exists from API 16; older devices use the deprecated
                // setBackgroundDrawable, which the method's SuppressWarnings covers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    showBicyclesButton.setBackground(context.getResources().getDrawable(R.drawable.route_marker_bottom));
                    showSlotsButton.setBackground(context.getResources().getDrawable(R.color.tab_stations_background));
                } else {
                    showBicyclesButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.route_marker_bottom));
                    showSlotsButton.setBackgroundDrawable(context.getResources().getDrawable(R.color.tab_stations_background));
                }
            }
        });
        showSlotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slots mode is 1; the redraw and tab highlighting mirror the bicycles button with
                // the roles swapped.
                displayMode = 1;
                adapter.setDisplayMode(displayMode);
                searchStations(((StationAdapter) listView.getAdapter()).getStations(), searchText);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    showSlotsButton.setBackground(context.getResources().getDrawable(R.drawable.route_marker_bottom));
                    showBicyclesButton.setBackground(context.getResources().getDrawable(R.color.tab_stations_background));
                } else {
                    showSlotsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.route_marker_bottom));
                    showBicyclesButton.setBackgroundDrawable(context.getResources().getDrawable(R.color.tab_stations_background));
                }
            }
        });

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "onListItemClick");
        super.onListItemClick(l, v, position, id);
        UiUtils.hideKeyboard(v, context);
        if (l.getAdapter() instanceof StationListAdapter) {
            showTransportOnMap(((StationListAdapter) l.getAdapter()).getItem(position));
        } else {
            showStationOnMap(position, adapter.getStations());
        }
    }


    /**
     * Records in preferences whether stations has any rows, rebinds the GPS controller to the
     * given adapter, stops the refresh spinner and shows the placeholder when that adapter has no
     * rows. For example, with filter "favorites" and zero rows, emptyText becomes visible with
     * no_reg_fav_station.
     */
    protected void updateEmptyView(Object adapter) {
        Log.d(TAG, "calculateDistance");
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (stations.size() == 0) {
            editor.putBoolean("records_loaded", false);
            editor.apply();
            // recordsLoaded is only cleared here; a later non-empty list does not set it back to
            // true.
            recordsLoaded = false;
        } else {
            editor.putBoolean("records_loaded", true);
            editor.apply();
        }

        // A new GPS controller is built for the given adapter on every call; the old one stops
        // its location updates first.
        if (gpsController != null) {
            gpsController.stopUsingGPS();
        }
        gpsController = new StationsGPSController(context, adapter);
        swipeRefreshLayout.setRefreshing(false);
        if (swipeRefreshLayout != null) {
            if (adapter instanceof StationAdapter) {
                if (((StationAdapter) adapter).getStations().size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.INVISIBLE);
                }
            } else if (adapter instanceof StationListAdapter) {
                if (((StationListAdapter) adapter).getItems().size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.INVISIBLE);
                }
            }

            // A filter value other than the three checked leaves the placeholder's previous text
            // in place.
            if (filter.equals("all")) {
                emptyText.setText(R.string.no_reg_stations);
            } else if (filter.equals("favorites")) {
                emptyText.setText(R.string.no_reg_fav_station);
            } else if (filter.equals("transport")) {
                emptyText.setText(R.string.no_reg_transport);
            }
        }
    }

    /**
     * Builds a new adapter over the given list and makes it the field, so later searches and item
     * taps work on this adapter rather than the old one.
     */
    public void loadAdapter(ArrayList<Bike> stations) {
        Log.d(TAG, "loadAdapter");
        adapter = new StationAdapter(context, R.layout.station_row, stations, displayMode);
        listView.setAdapter(adapter);
        updateEmptyView(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the list's adapter with the entries of stationsFilter whose name or serial contains
     * searchText, ignoring case, or with all of them when searchText is empty.
     */
    public void searchStations(ArrayList<?> stationsFilter, String searchText) {
        Log.d(TAG, "searchStations");
        ArrayList copyStationsFilter = new ArrayList<>();
        // The rows are copied before the adapter is cleared, so the loops still see every element
        // even when stationsFilter is the list the adapter holds.
        copyStationsFilter.addAll(stationsFilter);
        StationListAdapter adapterAuxiliar;
        if (stationsFilter != null) {
            if (!searchText.equals("")) {
                // The first element's type picks the branch: Transit goes to the
                // StationListAdapter already on the list view, and anything else, including an
                // empty list, goes to the bike adapter, which is then cleared.
                if (stationsFilter.size() > 0 && stationsFilter.get(0) instanceof Transit) {
                    adapterAuxiliar = (StationListAdapter) listView.getAdapter();
                    adapterAuxiliar.clear();
                    for (Transit transit : (ArrayList<Transit>) copyStationsFilter) {
                        // Matching is an upper-cased substring test, so a query "centro" keeps a
                        // stop named "Parque Centro" because "CENTRO" is inside "PARQUE CENTRO".
                        if (transit.getName().toUpperCase().contains(searchText.toUpperCase())) {
                            adapterAuxiliar.add(transit);
                        }
                    }
                    listView.setAdapter(adapterAuxiliar);
                    adapterAuxiliar.notifyDataSetChanged();
                } else {
                    adapter.clear();
                    for (Bike s : (ArrayList<Bike>) copyStationsFilter) {
                        // Bike stations are matched on their serial, the same value shown as the
                        // marker name on the map.
                        if (s.getSerial().toUpperCase().contains(searchText.toUpperCase())) {
                            adapter.add(s);
                        }
                    }
                    // Item taps read stations, so it is pointed at the filtered rows to keep tap
                    // positions lined up with the visible list.
                    stations = adapter.getStations();
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (stationsFilter.size() > 0 && stationsFilter.get(0) instanceof Transit) {
                    adapterAuxiliar = (StationListAdapter) listView.getAdapter();
                    adapterAuxiliar.clear();
                    for (Transit transit : (ArrayList<Transit>) copyStationsFilter) {
                        adapterAuxiliar.add(transit);
                    }
                    adapterAuxiliar.notifyDataSetChanged();
                } else {
                    adapter.clear();
                    for (Bike s : (ArrayList<Bike>) copyStationsFilter) {
                        adapter.add(s);
                    }
                    adapter.notifyDataSetChanged();
                }


            }
            // Whichever adapter the list now shows decides the placeholder and gets the new GPS
            // controller.
            updateEmptyView(listView.getAdapter());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Starts the first load from the local store as soon as the fragment is created; the task
        // writes stations and allStations and then redraws through searchStations.
        new LoadStationsTask(getActivity()).execute();


        setHasOptionsMenu(true);
    }

    /**
     * Builds the status URL as API host, status path and token, fetches the "stationsStatus" array
     * and stores it. The result is true only when something in this block itself throws, such as
     * building the EndpointConfig; the callers here ignore it.
     */
    public boolean requestStatus(String token) {
        Log.d(TAG, "requestStatus");
        boolean result = false;
        try {
            // Get stations's information
            EndpointConfig endpointConfig = new EndpointConfig(context.getApplicationContext());
            String stationsStatusUrl = endpointConfig.getApiHost() + endpointConfig.getStatusUrl() + token;
            JSONArray stationsStatusInfo = fetchJsonArray("stationsStatus", stationsStatusUrl);
            storeStatus(stationsStatusInfo);
        } catch (Exception ex) {
            result = true;
            Log.e("requestStatus", "Unable to request Status: " + ex);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

    }

    @com.squareup.otto.Subscribe
    public void onFavoriteChanged(FavoriteChangedEvent event) {
        // A zero delay still queues refreshRunnable behind the handler's pending messages, and the
        // handler exists only between onResume and onPause.
        handler.postDelayed(refreshRunnable, 0);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Registered only while resumed, when the handler that onFavoriteChanged uses exists.
        AppServices.getApiClient().register(this);
        // The cycle starts only when no handler exists, so repeated calls do not start a second
        // loop. onPause() sets the handler back to null.
        if (handler == null) {
            Log.d(TAG, "if handler");
            handler = new Handler();
            handler.post(updateRunnable);
            Log.d(TAG, "end if handler");
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        AppServices.getApiClient().unregister(this);
        // This stops the self-reposting update. Clearing the field lets the next onResume() call
        // start a fresh cycle.
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
        handler = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (loadAllTask != null) {
            loadAllTask.cancel(true);
        }
        if (statusTask != null) {
            statusTask.cancel(true);
        }
        if (gpsController != null) {
            gpsController.stopUsingGPS();
        }
        listView.invalidateViews();
        super.onDestroy();
    }

    /**
     * In the background it gets an access token, requests and stores status, then reloads stations
     * for the current filter; on the UI thread it updates distances, sets the placeholder and
     * redraws with the current query.
     */
    class StatusUpdateTask extends AsyncTask<String, Void, Void> {
        private final String TAG = StatusUpdateTask.class.getName();
        /**
         * Cleared by onCancelled; onPostExecute skips all view work when it is false.
         */
        private boolean active = true;

        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG, "doInBackground");
            try {
                String tokenUrl = (new EndpointConfig(context.getApplicationContext())).buildTokenUrl();
                String token = TokenStore.getAccessToken(context.getApplicationContext(), tokenUrl);
                requestStatus(token);
                // With the "transport" filter neither branch runs, so stations keeps whatever it
                // held before.
                if (filter.equals("favorites")) {
                    StationStore stationStore = new StationStore(context);
                    stations = stationStore.getFavoriteStations(); // get only favorites
                    stationStore.close();
                    allStations = stations;
                } else if (filter.equals("all")) {
                    StationStore stationStore = new StationStore(context);
                    stations = stationStore.getBikeStations();
                    stationStore.close();
                    allStations = stations;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error " + ex.toString());
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            active = false;
        }


        @Override
        protected void onPostExecute(Void arg) {
            Log.d(TAG, "onPostExecute");
            super.onPostExecute(arg);
            try {
                if (active) {
                    if (gpsController != null) {
                        // Distances are only recomputed for a non-empty list, and the controller
                        // returns the list that replaces stations.
                        if (stations.size() != 0) {
                            stations = gpsController.updateStationDistances(stations);
                        }

                    }

                    // The placeholder is shown only for an empty list with no search text;
                    // searchStations then calls updateEmptyView, which sets it again from the
                    // adapter's rows.
                    if (stations != null && stations.size() == 0 && !filtering) {
                        if (swipeRefreshLayout != null) {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide empty placeholder
                        emptyText.setVisibility(View.GONE);
                    }


                    // Redraws with the current query so a periodic update keeps the user's search
                    // applied.
                    searchStations(stations, searchText);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error " + ex.toString());
            }
        }
    }

    /**
     * Loads every bike station from the store once at start-up; its own context field, set from
     * the constructor, hides the fragment's static one inside the task.
     */
    class LoadStationsTask extends AsyncTask<String, Void, Void> {
        Context context;

        public LoadStationsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG, "TaskLoadStation: doInBackground");
            StationStore stationStore = new StationStore(context);
            stations = stationStore.getBikeStations();
            stationStore.close();
            // Appends to the existing allStations instead of pointing it at stations, so later
            // searches that reassign stations leave the searched source whole.
            allStations.addAll(stations);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "TaskLoadStation: onPostExecute");
            super.onPostExecute(result);
            adapter.notifyDataSetChanged();
            // The adapter is refilled through searchStations so any restored query already filters
            // the first list shown.
            searchStations(stations, searchText);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Works through the fragment held in its fragment field, which must be set before execute. It
     * refreshes status and reloads all bike stations, then on the UI thread rebuilds the list and
     * empty state, but only while active is true.
     */
    class LoadAllStationsTask extends AsyncTask<String, Void, Void> {
        StationsFragment fragment;
        private boolean active;

        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG, "LoadAllStationsAsync: doInBackground");
            try {
                String tokenUrl = (new EndpointConfig(context.getApplicationContext())).buildTokenUrl();
                String token = TokenStore.getAccessToken(context.getApplicationContext(), tokenUrl);
                fragment.requestStatus(token);
                StationStore stationStore = new StationStore(context);
                fragment.stations = stationStore.getBikeStations();
                stationStore.close();
            } catch (Exception ex) {
                Log.e("StationsFragment", "Error " + ex.toString());
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            active = false;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "LoadAllStationsAsync: onPostExecute");
            super.onPostExecute(result);
            try {
                if (active) {
                    SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // An empty result records that no records are loaded and constructs a
                    // PeriodicUploader with the context.
                    if (fragment.stations.size() == 0) {
                        editor.putBoolean("records_loaded", false);
                        editor.apply();
                        fragment.recordsLoaded = false;
                        new PeriodicUploader(context);
                    } else {
                        editor.putBoolean("records_loaded", true);
                        editor.apply();
                    }

                    if (fragment.gpsController != null) {
                        fragment.gpsController.stopUsingGPS();
                    }
                    // A new GPS controller is bound to the fragment's current adapter before
                    // distances are recomputed, after the old one stops its location updates.
                    fragment.gpsController = new StationsGPSController(context, fragment.adapter);
                    fragment.stations = fragment.gpsController.updateStationDistances(fragment.stations);

                    // With no search text the adapter is rebuilt over the new list; otherwise the
                    // current query is applied to it.
                    if (!fragment.filtering) {
                        fragment.loadAdapter(fragment.stations);
                    } else {
                        fragment.searchStations(fragment.stations, fragment.searchText);
                    }

                    if (fragment.progressBar != null) {
                        fragment.progressBar.setVisibility(View.GONE);
                    }

                    fragment.swipeRefreshLayout.setRefreshing(false);
                    if (fragment.swipeRefreshLayout != null) {
                        if (fragment.stations != null && fragment.stations.size() == 0) {
                            fragment.emptyText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error " + ex.toString());
            }


        }
    }
}
