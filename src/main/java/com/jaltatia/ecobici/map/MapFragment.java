/*
 * Shows bike-share stations on a Google map and layers optional public-transport stops, transit
 * lines and bike lanes over them, each toggled by an on-screen button. On every resume, once the
 * map is ready, setupMap installs the listeners and the custom info window, then draws station
 * markers from StationRepository and bike markers from StationStore. A local "loadCacs" broadcast
 * redraws the station markers. Transit and bike-lane data come from RouteRepository as encoded
 * polylines; transit icons load in an AsyncTask that then adds markers and lines on the UI thread.
 * Each overlay keeps its own marker or polyline list so it can be removed alone, and nameMarker
 * reopens the last selected marker's info window after a redraw.
 */
package com.jaltatia.ecobici.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.storage.RouteRepository;
import com.jaltatia.ecobici.storage.StationRepository;
import com.jaltatia.ecobici.storage.StationStore;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.Station;
import com.jaltatia.ecobici.model.Transit;
import com.jaltatia.ecobici.tutorial.DefaultTutorialPopup;
import com.jaltatia.ecobici.util.FormatUtils;
import com.jaltatia.ecobici.util.MapMarkerIcons;
import com.jaltatia.ecobici.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stations Map Fragment
 */
public class MapFragment extends RouteMapFragment {

    private static final String LOG_TAG = MapFragment.class.getName();
    /**
     * Cached RouteRepository results: transitStations ("STATION") and lines ("LINE") are reused by
     * later transit loads unless either is null or empty, while bikeLanes ("BIKELANE") is read
     * again on every show.
     */
    private List<Transit> transitStations, lines, bikeLanes;
    private ProgressBar publicTransportProgress;
    private ImageView showPublicTransportButton, showBikeLaneButton, refreshButton, routeRecButton, routeStopButton;
    /**
     * The two visibility flags match the toggle icons and decide whether the next click shows or
     * hides the overlay; publicTransportVisible becomes true as soon as loading starts, not when
     * drawing ends.
     */
    private boolean publicTransportVisible = false, bikeLanesVisible = false, loadingFlag = false;
    /**
     * Markers and polylines are kept per overlay so each toggle removes only its own objects; the
     * fields are reassigned to whatever removeMarkers and removePolylines return.
     */
    private ArrayList<Marker> publicTransportMarkers = new ArrayList<>();
    private ArrayList<Marker> stationMarkers = new ArrayList<>();
    private ArrayList<Polyline> publicRoutePolylines = new ArrayList<>();
    private ArrayList<Polyline> bikeLanePolylines = new ArrayList<>();

    /**
     * Receiver for Updates on stations or any other just inside the app.
     */
    protected BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra is only logged; any "loadCacs" broadcast triggers a full redraw of
            // the station markers whatever its content.
            String msg = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + msg);
            loadStationMarkers();
        }
    };


    /**
     * Shows the transit spinner, starts a new PublicTransportTask that reports into it, and
     * switches the toggle to its on state at once; the task keeps the button disabled until its
     * markers and lines are drawn.
     */
    private void loadPublicTransport() {
        publicTransportProgress.setVisibility(View.VISIBLE);
        PublicTransportTask async = new PublicTransportTask();
        async.setProgressBar(publicTransportProgress);
        async.execute();
        publicTransportVisible = true;
        showPublicTransportButton.setImageDrawable(getResources().getDrawable(R.drawable.show_pub_transport_on));
    }


    /**
     * Reads the bike lanes from the database each time and draws each one as a geodesic polyline
     * with its stored width and colour; PolyUtil.decode expands the encoded path string into
     * LatLng points.
     */
    private void addBikeLanes() {
        try {
            RouteRepository routeRepo = new RouteRepository(getActivity());
            bikeLanes = routeRepo.getByType("BIKELANE");
            routeRepo.close();

            if (bikeLanes != null) {
                for (int j = 0; j < bikeLanes.size(); j++) {
                    List<LatLng> path = PolyUtil.decode(bikeLanes.get(j).getPath());
                    PolylineOptions options = new PolylineOptions()
                            .width((float) bikeLanes.get(j).getWidth())
                            .color(Color.parseColor(bikeLanes.get(j).getColor()))
                            .geodesic(true);

                    for (int z = 0; z < path.size(); z++) {
                        options.add(path.get(z));
                    }

                    // Without a map the polyline is neither drawn nor recorded, so
                    // bikeLanePolylines holds only objects that were added to the map.
                    if (googleMap != null) {
                        Polyline polyline = googleMap.addPolyline(options);
                        bikeLanePolylines.add(polyline);

                    }
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to add BikeLanes: " + e);
        }
    }


    /**
     * Load Stations markers on the map.
     */
    private void loadStationMarkers() {
        Log.d(LOG_TAG, "loadCacs");
        // Old station markers are removed first, so repeated calls from setupMap on each resume or
        // from the broadcast do not stack duplicates.
        stationMarkers = removeMarkers(stationMarkers);

        StationRepository repo = new StationRepository(getActivity());
        ArrayList<Station> stationList = repo.getStations();
        for (Station row : stationList) {
            // The icon depends both on the station row and on the inherited stationType.
            BitmapDescriptor labelIcon = MapMarkerIcons.getCacIcon(row, stationType, getActivity());
            Marker markerCac = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(row.getLatitude(), row.getLongitude()))
                    .title(row.getName())
                    .icon(labelIcon));

            stationMarkers.add(markerCac);

            // Reopens the info window of the station whose title equals the last selected marker;
            // after a map click nameMarker is "", so a window opens then only for an empty title.
            if (nameMarker.equals(markerCac.getTitle())) {
                markerCac.showInfoWindow();
            }
        }
        Log.d(LOG_TAG, "END loadCacs :" + stationList.size());
    }

    /**
     * Removing any pending run before posting leaves at most one queued updateTask on the handler,
     * so repeated refresh taps do not pile up updates.
     */
    private void postRefresh() {
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
    }

    /**
     * Reinstalls the map-click and marker-click listeners; called after route recording starts and
     * after it stops.
     */
    private void setMapListeners() {

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setNameMarker("");
            }
        });

        // Returning true consumes the click, so the map skips its default handling and this
        // listener does the centring and opens the info window itself.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker m) {
                if (m.getPosition() != null) {
                    CameraUpdate loc = CameraUpdateFactory.newLatLng(m.getPosition());
                    googleMap.moveCamera(loc);
                    m.showInfoWindow();
                }
                return true;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent builds mapView and has to run first, because every findViewById below reads
        // from it.
        super.onCreateView(inflater, container, savedInstanceState);
        /*Message receiver*/
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver, new IntentFilter("loadCacs"));
        // Lets onOptionsItemSelected below receive the clear-routes and help menu items.
        setHasOptionsMenu(true);

        publicTransportProgress = (ProgressBar) mapView.findViewById(R.id.spinner_pub_trans);
        publicTransportProgress.setProgress(0);

        // progressBar, loadingPending, handler and updateTask are inherited; a refresh tap shows
        // the spinner and flags a pending load before posting the update.
        progressBar = (ProgressBar) mapView.findViewById(R.id.spinner_refresh_info);
        progressBar.setProgress(0);
        refreshButton = (ImageView) mapView.findViewById(R.id.refresh_stations);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("", "Refresh button");
                progressBar.setVisibility(View.VISIBLE);
                loadingPending = true;

                postRefresh();

            }
        });

        //Add button for adding public transport
        showPublicTransportButton = (ImageView) mapView.findViewById(R.id.show_pub_transport);
        showPublicTransportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first click loads the overlay; when Google Play services are unavailable, a
                // hide click does nothing, so the overlay stays shown and the flag stays true.
                if (!publicTransportVisible) {
                    loadPublicTransport();
                } else //Only if Google Play Services available, hide markers and polylines
                    if (UiUtils.checkGoogleServices(getActivity())) {

                        publicTransportMarkers = removeMarkers(publicTransportMarkers);
                        publicRoutePolylines = removePolylines(publicRoutePolylines);
                        publicTransportVisible = false;
                        showPublicTransportButton.setImageDrawable(getResources().getDrawable(R.drawable.show_pub_transport_off));
                    }

            }
        });

        //Add button for bikelane
        showBikeLaneButton = (ImageView) mapView.findViewById(R.id.show_bikelane);
        showBikeLaneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!bikeLanesVisible) {
                    addBikeLanes();
                    bikeLanesVisible = true;
                    showBikeLaneButton.setImageDrawable(getResources().getDrawable(R.drawable.show_bikelane_on));
                } else //Only if Google Play Services available, hide polylines
                    if ((UiUtils.checkGoogleServices(getActivity()))) {
                        bikeLanePolylines = removePolylines(bikeLanePolylines);
                        bikeLanesVisible = false;
                        showBikeLaneButton.setImageDrawable(getResources().getDrawable(R.drawable.show_bikelane_off));
                    }

            }
        });

        //Show public transport only the first time.
        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", 0);
        // The preference defaults to true and is written false straight after, so transit is shown
        // automatically only the first time this view is created with these preferences; after
        // that the user has to tap the button.
        boolean showPublicTransport = settings.getBoolean("show_pub_transports", true);

        if (showPublicTransport) {
            showPublicTransportButton.setImageDrawable(getResources().getDrawable(R.drawable.show_pub_transport_on));
            publicTransportVisible = true;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("show_pub_transports", false);
            editor.apply();

            // A marker name passed in the fragment arguments is read only in this first-run
            // branch.
            if ((getArguments() != null) && (getArguments().get("nameMarker") != null)) {
                nameMarker = getArguments().get("nameMarker").toString();
            }
            loadPublicTransport();
        }


        //Custom font in Chronometer
        String thickFont = getResources().getString(R.string.font_bold);
        final Chronometer myChronometer = (Chronometer) mapView.findViewById(R.id.chronometer);
        // The typeface file name comes from a string resource and is loaded from the assets
        // "fonts/" folder.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + thickFont);
        myChronometer.setTypeface(typeface);

        routeRecButton = (ImageView) mapView.findViewById(R.id.route_rec);
        routeRecButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recording starts only when a current location is known; otherwise the tap does
                // nothing.
                if (defaultLocation != null) {
                    //delete old routes
                    polylines = removePolylines(routeController.getPolylineRoutes());
                    routeMarkers = removeMarkers(routeController.getMarkerInitEndRoutes());
                    routesEmpty = true;
                    optionsMenu.findItem(R.id.clear_routes).setEnabled(false);

                    // on record paths, set parameters for paths
                    initPopup();
                    drawRoute(v);

                    routeRecButton = (ImageView) v.findViewById(R.id.route_rec);
                    // While recording, only the stop button is shown, and refresh stays hidden
                    // until stop.
                    routeStopButton.setVisibility(View.VISIBLE);
                    routeRecButton.setVisibility(View.INVISIBLE);
                    refreshButton.setVisibility(View.INVISIBLE);
                    initButtons(mapView);

                    setMapListeners();
                }
            }
        }

        );

        routeStopButton = (ImageView) mapView.findViewById(R.id.route_stop);
        routeStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ends recording, shows refresh again and re-enables Clear routes now that a
                // recorded route is on the map.
                stopRoute();
                setMapListeners();
                routesEmpty = false;

                refreshButton.setVisibility(View.VISIBLE);
                optionsMenu.findItem(R.id.clear_routes).setEnabled(true);
            }
        }

        );

        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the view only after onCreateView has returned, so background clearing
        // happens here rather than during inflation.
        UiUtils.clearBackgrounds((ViewGroup) getView());
    }

    @Override
    public void onDestroyView() {
        // Registered in onCreateView, so released with the view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
        super.onDestroyView();
    }

    /**
     * Loads the Public Transport stations and lines, showing the progress in a Progress Bar
     */

    private class PublicTransportTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Spinner that receives progress; while it is null, progress updates are ignored.
         */
        ProgressBar bar;
        /**
         * Icons built in the background, one per entry and in the same order as transitStations,
         * so addPublicTransportMarkers pairs them by index i.
         */
        ArrayList<BitmapDescriptor> markerIcons = new ArrayList<BitmapDescriptor>();
        int count = 0;

        /**
         * Runs on the worker thread: queries the database only when either cached list is missing
         * or empty, then builds one icon for each transit station.
         */
        protected Void loadTransportData(Void... v) {

            try {
                if ((lines == null) || (lines.size() == 0) || (transitStations == null) || (transitStations.size() == 0)) {
                    RouteRepository repo = new RouteRepository(getActivity());
                    transitStations = repo.getByType("STATION");
                    lines = repo.getByType("LINE");
                    repo.close();
                }

                for (int i = 0; i < transitStations.size(); i++) {
                    BitmapDescriptor markerIc;
                    // A station with an icon name loads that file from the app's private
                    // "filesdir" directory under unzipped/ptrans; Picasso's get() loads
                    // synchronously, which is why this runs off the UI thread. Stations without an
                    // icon use the blank station drawable.
                    if ((transitStations.get(i).getIcon() != null) && (!transitStations.get(i).getIcon().equals(""))) {

                        File file = new File(getActivity().getDir("filesdir", Context.MODE_PRIVATE) + "/unzipped/ptrans/" + transitStations.get(i).getIcon());
                        markerIc = BitmapDescriptorFactory.fromBitmap(Picasso.with(getActivity()).load(file).get());

                    } else {
                        markerIc = BitmapDescriptorFactory.fromResource(R.drawable.station_blank);
                    }
                    markerIcons.add(markerIc);
                    publishProgress(count++);
                }

                publishProgress(count++);
            } catch (Exception e) {
                // An exception ends icon loading early, leaving markerIcons shorter than
                // transitStations; marker creation then stops at the first index without an icon
                // and logs through its own catch.
                Log.e(LOG_TAG, "Error on AddPublicTransportAndRoutes background: " + e.toString());

            }

            return null;
        }

        /**
         * Runs on the UI thread after loading: adds one marker for each transit station, using the
         * icon at the same index, and reopens the window whose title matches nameMarker.
         */
        public void addPublicTransportMarkers() {
            try {

                for (int i = 0; i < transitStations.size(); i++) {
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(transitStations.get(i).getLatitude(), transitStations.get(i).getLongitude()))
                            .title(transitStations.get(i).getName())
                            .icon(markerIcons.get(i)));

                    if (nameMarker.equals(marker.getTitle())) {
                        marker.showInfoWindow();
                    }
                    publicTransportMarkers.add(marker);
                    publishProgress(count++);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to add Public Transports: " + e.toString());
            }
        }

        /**
         * Draws each transit line the same way as the bike lanes, from its decoded path and stored
         * width and colour; the polylines go into publicRoutePolylines so the toggle can remove
         * them.
         */
        private void addPublicRoutes() {
            try {
                for (int j = 0; j < lines.size(); j++) {
                    List<LatLng> path = PolyUtil.decode(lines.get(j).getPath());

                    PolylineOptions options = new PolylineOptions()
                            .width((float) lines.get(j).getWidth())
                            .color(Color.parseColor(lines.get(j).getColor()))
                            .geodesic(true);

                    for (int z = 0; z < path.size(); z++) {
                        options.add(path.get(z));
                    }

                    if (googleMap != null) {
                        Polyline polyline = googleMap.addPolyline(options);
                        publicRoutePolylines.add(polyline);
                    }

                    publishProgress(count++);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to add Public Routes: " + e);
            }

        }

        public void setProgressBar(ProgressBar b) {
            bar = b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled during loading, so the toggle can neither hide nor restart the overlay
            // until onPostExecute has run.
            showPublicTransportButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Both steps catch their own errors, so the spinner is still hidden and the button
                // re-enabled when one of them fails part-way.
                addPublicTransportMarkers();
                addPublicRoutes();
                publicTransportProgress.setVisibility(View.GONE);
                showPublicTransportButton.setEnabled(true);


            } catch (Exception e) {
                Log.e(LOG_TAG, "Error on AddPublicTransportAndRoutes post: " + e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the latest count; no progress is shown while no bar has been set.
            if (bar != null) bar.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Always returns null, so onPostExecute works from the task's fields rather than from
            // a result.
            return loadTransportData(params);
        }
    }

    // Class representing the custom Info Marker:
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * One inflated view is reused for every info window, and its texts are overwritten on each
         * call.
         */
        private final View infoView;

        MarkerInfoAdapter() {
            infoView = getActivity().getLayoutInflater()
                    .inflate(R.layout.custom_map_info_contents, null);

        }

        /**
         * Straight-line distance in metres from the current location to the point, from
         * Location.distanceBetween; returns 0 if that call throws.
         */
        private float distanceTo(LatLng latLng) {
            float[] results = new float[1];
            try {
                Location.distanceBetween(defaultLocation.latitude, defaultLocation.longitude,
                        latLng.latitude, latLng.longitude, results);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error calculateDistance on Marker");
                return 0;
            }

            return results[0];
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null makes the map draw its default frame and ask getInfoContents for the
            // body; this call only stores the opened marker's title in nameMarker.
            if (marker != null) {
                setNameMarker(marker.getTitle());
            }

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            try {

                TextView title = (TextView) infoView.findViewById(R.id.tooltip_title);
                TextView no_bikes_view = (TextView) infoView.findViewById(R.id.bikes_number);
                TextView no_slots_view = (TextView) infoView.findViewById(R.id.slots_number);
                TextView to_view = (TextView) infoView.findViewById(R.id.distace_to);
                RelativeLayout head_view = (RelativeLayout) infoView.findViewById(R.id.head);

                // Bike markers carry a "rides|battery" snippet built in setupMap: "12|85" splits
                // at the first '|' into "12" and "85". Markers without a snippet, such as stations
                // and transit stops, hide the header row.
                if (marker.getSnippet() != null) {
                    String no_bikes = marker.getSnippet().substring(0, marker.getSnippet().indexOf("|"));
                    String no_slots = marker.getSnippet().substring(marker.getSnippet().indexOf("|") + 1,
                            marker.getSnippet().length());
                    head_view.setVisibility(View.VISIBLE);
                    no_bikes_view.setText(no_bikes);
                    no_slots_view.setText(no_slots);
                } else {
                    head_view.setVisibility(View.GONE);
                }

                // The title is lower-cased and then word-capitalised; the distance is shown only
                // while a location is known.
                title.setText(FormatUtils.capitalizeWords(marker.getTitle().toLowerCase()));
                to_view.setText(defaultLocation != null ? FormatUtils.formatDistance(distanceTo(marker.getPosition())) : "");


            } catch (Exception ex) {
                // On an error the reused view is returned with whatever texts it held before.
                Log.e(LOG_TAG, "Error getting Marker infocontenents");
            }
            return infoView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.clear_routes:

                // Recorded routes are cleared only when a route controller exists and Play
                // services are available; the item is reported as handled either way.
                if ((routeController != null) && (UiUtils.checkGoogleServices(getActivity()))) {
                    polylines = removePolylines(routeController.getPolylineRoutes());
                    routeMarkers = removeMarkers(routeController.getMarkerInitEndRoutes());
                }
                break;

            case R.id.show_help:
                new DefaultTutorialPopup(getActivity()).show();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh getMapAsync on every resume rebuilds all station and bike markers; the inherited
        // mapFragment may be null, and then nothing is drawn.
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap map) {
                    setupMap(map);

                }
            });
        }
    }

    protected void setupMap(GoogleMap map) {
        Log.d(LOG_TAG, "loadMap");
        // The map is stored in the shared googleMap field before anything else, because the
        // listeners and marker loaders read it from there.
        googleMap = map;

        if (googleMap != null) {

            getMyLocation();
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());

            // Tapping empty map clears the selection, so later redraws reopen no window.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    setNameMarker("");
                }
            });


            //Define listener markers
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker m) {

                    Log.d(LOG_TAG, "onInfoWindowClick");

                    // Tapping an info window selects that marker and requests driving directions
                    // from the current location to it; without a location the GPS dialog is shown
                    // instead.
                    setNameMarker(m.getTitle());

                    if (defaultLocation != null) {
                        Double lat, lng;

                        if (m.getPosition() != null) {

                            lat = m.getPosition().latitude;
                            lng = m.getPosition().longitude;
                        } else {
                            lng = lat = null;
                        }
                        fetchDirections(defaultLocation.latitude, defaultLocation.longitude,
                                lat.doubleValue(), lng.doubleValue(), "driving");

                    } else {
                        showGpsDialog();
                    }
                }

            });

            // Station markers are drawn first, then bike markers read from StationStore.
            loadStationMarkers();

            //Station Load Markers
            StationStore db = new StationStore(getActivity());
            stations = db.getBikeStations();
            db.close();

            try {
                if (stations != null) {
                    removeMarkers(markers);

                    for (Bike s : stations) {
                        // MarkerInfoAdapter.getInfoContents splits this "rides|battery" snippet at
                        // '|' to fill its header.
                        String markerDescription = s.getRideCount() + "|" + s.getBatteryLevel();
                        BitmapDescriptor markerIc = MapMarkerIcons.getStationMarker(s, stationType, getActivity());

                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(s.getLocation().getLatitude(), s.getLocation().getLongitude()))
                                .title(s.getSerial())
                                .snippet(markerDescription)
                                .icon(markerIc));

                        markers.add(marker);

                        //Info windows
                        if (nameMarker.equals(marker.getTitle())) {
                            googleMap.getProjection().toScreenLocation(marker.getPosition());
                            marker.showInfoWindow();
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error on LoadAndAddMapStations: " + e.toString());
            }

        } else {
            // Shown when the map callback delivers no map; nothing is drawn in that case.
            Toast.makeText(getActivity(), "Error - Map was null!!", Toast.LENGTH_SHORT).show();

        }
    }


}
