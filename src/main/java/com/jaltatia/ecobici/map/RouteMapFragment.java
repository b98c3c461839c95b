/*
 * Main map screen: it hosts a SupportMapFragment, redraws bike station markers every minute and on
 * each "statusRefreshed" local broadcast, follows the user's position through a GoogleApiClient,
 * records rides with RouteController and draws fetched directions. Station data moves from
 * StationStore into the shared stations field, which StationsLoadTask turns into markers on
 * googleMap. The refresh cycle starts in onResume and stops in onPause, which clears and nulls the
 * handler. getMyLocation builds and connects the location client, and onConnected centers the
 * camera and starts location updates. Most map work reads the googleMap field, so it must be set
 * before markers, centering, directions or recording can take effect.
 */
package com.jaltatia.ecobici.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.storage.StationStore;
import com.jaltatia.ecobici.model.RideStatsView;
import com.jaltatia.ecobici.model.RouteController;
import com.jaltatia.ecobici.tasks.StationRefreshTask;
import com.jaltatia.ecobici.util.DirectionsClient;
import com.jaltatia.ecobici.util.MapMarkerIcons;
import com.jaltatia.ecobici.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the connection listener and location listener of the client built in getMyLocation;
 * onLocationChanged only logs, so tracked positions don't move anything here.
 */
public class RouteMapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


	/**
	 * Created in onStart or onResume and nulled in onPause; updateReceiver checks for null before
	 * restarting the timer.
	 */
	protected Handler handler;
	private static final String TAG = RouteMapFragment.class.getName();
	protected Menu optionsMenu;
	/**
	 * Static, so the last known position outlives this fragment instance; centerMap prefers it to
	 * fitting all stations.
	 */
	protected static LatLng defaultLocation;
	/**
	 * Set just before each animateCamera call, which reads it.
	 */
	protected static LatLng cameraTarget;

	/**
	 * Written by StationsLoadTask's background step and read by its onPostExecute and by
	 * centerMap; it stays null until the first load succeeds.
	 */
	protected ArrayList<Bike> stations;
	/**
	 * Inflated only once and kept when the view is destroyed, so coming back reuses it and
	 * initButtons runs a single time.
	 */
	protected View mapView;
	protected ProgressBar progressBar;
	/**
	 * The station markers currently drawn; every StationsLoadTask run empties and refills this
	 * list.
	 */
	protected ArrayList<Marker> markers = new ArrayList<Marker>();
	protected ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	/**
	 * Grows with the markers of every route saved in stopRoute.
	 */
	protected ArrayList<Marker> routeMarkers = new ArrayList<Marker>();
	/**
	 * Title of the station whose info window reopens after each marker refresh; it starts empty.
	 */
	protected String nameMarker = "";
	protected SupportMapFragment mapFragment;
	/**
	 * Created in onActivityCreated and passed to every RouteController, and stopRoute reads the
	 * ride's elapsed time from its timer.
	 */
	private RideStatsView popupManager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		// Lets this fragment add the main_map items to the options menu.
		setHasOptionsMenu(true);
		getActivity().setTitle(getResources().getString(R.string.map_title));

		if (mapView == null) {
			mapView = inflater.inflate(R.layout.main_map, container, false);
			initButtons(mapView);
		}

		mapFragment = SupportMapFragment.newInstance();
		getChildFragmentManager()
		.beginTransaction()
		.add(R.id.map, mapFragment)
		.commit();
		return mapView;
	}

	/**
	 * Reschedules itself every 60000 ms through handler. The chain stops only when onPause removes
	 * all pending callbacks and nulls handler.
	 */
	protected Runnable updateTask = new Runnable() {
		@Override
		public void run() {

			 Thread thread = new Thread(){
				 @Override
				 public void run() {
					 Log.d(TAG, "Thread: updateStations from Map");
					 super.run();
					 // The refresh task receives progressBar, and the stored stations are reloaded
					 // in the same run.
					 new StationRefreshTask(getActivity(), progressBar).execute();
					 new StationsLoadTask(getActivity()).execute();
				 }
			 };
			 thread.start();
			 // call yourself after a certain amount of time
			handler.postDelayed(updateTask, 60000);
		}
	};

	/**
	 * Drives only the enabled state of the clear routes menu item.
	 */
	protected boolean routesEmpty = false;
	/**
	 * When true, the next "statusRefreshed" broadcast hides progressBar.
	 */
	protected boolean loadingPending = false;

	/**
	 * Loads stations from StationStore off the UI thread into the shared stations field, then
	 * rebuilds the station markers on the UI thread. After onCancelled sets cancelled, neither
	 * step does anything.
	 */
	public class StationsLoadTask extends AsyncTask<String, Void, Void> {
		private final String tag = StationsLoadTask.class.getName();
		/**
		 * Used only to open the StationStore; marker drawing uses getActivity().
		 */
		private Context context;
		boolean cancelled = false;

		public StationsLoadTask(Context context){
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params) {
			Log.d(tag, "doInBackground");
			try {
				// A store failure is only logged, and stations keeps its previous value, so
				// onPostExecute redraws the last loaded list.
				if (cancelled == false) {
					StationStore store = new StationStore(context);
					// Replaces the fragment-wide list, so centerMap also sees the newest load.
					stations = store.getBikeStations();
					store.close();
				}
			} catch (Exception e) {
				Log.e(tag, "Error on LoadAndAddMapStations: " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if ((cancelled == false) && (stations != null)) {
					// Old station markers come off the map before the new set is drawn, so each
					// refresh shows one marker per station.
					removeMarkers(markers);
					for (Bike b : stations) {
						// Ride count and battery level are joined with "|", so a station with 12
						// rides and level 80 gets the snippet "12|80".
						String snippet = b.getRideCount()
								+ "|" + b.getBatteryLevel();

						// stationType ("BIKE" or "SLOT", set by the toggle buttons) picks the icon
						// variant.
						BitmapDescriptor icon = MapMarkerIcons
								.getStationMarker(b, stationType, getActivity());
						// A null googleMap throws here, and the catch below logs it, so the old
						// markers are gone and no new ones are drawn.
						Marker m = googleMap.addMarker(new MarkerOptions().position(
								new LatLng(b.getLocation().getLatitude(), b.getLocation().getLongitude()))
								.title(b.getSerial()).snippet(snippet).icon(icon));
						// Tracking every marker lets the next removeMarkers call take all of them
						// off.
						markers.add(m);
						// Re-opens the info window of the station named by nameMarker after every
						// refresh. It only opens when its screen point has positive x and y, so a
						// marker past the left or top edge stays closed.
						if (nameMarker.equals(m.getTitle())) {
							Point pos = googleMap.getProjection().toScreenLocation(
									m.getPosition());
							if ((pos.x > 0) && (pos.y > 0)) {
								m.showInfoWindow();
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, "Error on LoadAndAddMapStations: " + e.toString());
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancelled = true;
		}
	}

	/**
	 * Returns true only on SUCCESS. Otherwise it shows the Play Services error dialog inside a
	 * DialogFragment with request code 9000, which onActivityResult handles.
	 */
	private boolean checkPlayServices() {
		Log.d(TAG, "isGooglePlayServicesAvailable");
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		if (status == ConnectionResult.SUCCESS) {
			Log.d("Location Updates", "Google Play services is available.");
			return true;
		} else {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status,
					getActivity(), 9000);
			// getErrorDialog gives null for a status that the user can't fix; then nothing is
			// shown and false is still returned.
			if (errorDialog != null) {
				// The dialog is shown through the activity's support fragment manager under the
				// tag "Location Updates".
				PlayServicesErrorDialog playErrorDialog = new PlayServicesErrorDialog();
				playErrorDialog.setDialog(errorDialog);
				playErrorDialog.show(getActivity()
						.getSupportFragmentManager(), "Location Updates");
			}
			return false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// This inflater is handed to RideStatsView for its popup views.
		LayoutInflater localInflater = ((LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// Built once per activity creation; initPopup later binds it to mapView and starts its
		// timer.
		popupManager = new RideStatsView(localInflater, getActivity());
		// The controller gets googleMap as it is at this moment. drawRoute later builds a fresh
		// controller with the current map.
		routeController = new RouteController(getActivity(), googleMap, popupManager);
		if (getArguments() != null) {
			// Names the station whose info window StationsLoadTask opens once markers are drawn.
			nameMarker = getArguments().getString("nameMarker", nameMarker);
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// A new Handler on every start; onResume posts updateTask to it.
		handler = new Handler();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// This also stops a client that is still connecting, which onPause skips because it only
		// acts on a connected client.
		if (apiClient != null) {
			apiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// A pause without a stop leaves handler null, so it is made again here.
		if (handler == null) {
			handler = new Handler();
		}
		// post runs updateTask at once, so a refresh starts as soon as the fragment resumes and
		// then repeats every 60000 ms.
		handler.post(updateTask);
		// Registered here and unregistered in onPause, so broadcasts only reach a resumed
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("statusRefreshed"));
	}

	/**
	 * Removing every pending callback and nulling handler stops both updateTask and updateReceiver
	 * from scheduling further refreshes. Location updates are removed before the client
	 * disconnects, because removal needs a connected client.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (apiClient != null) {
			if (apiClient.isConnected()) {
				LocationServices.FusedLocationApi
						.removeLocationUpdates(apiClient, this);
				apiClient.disconnect();
			}
		}
		LocalBroadcastManager
				.getInstance(getActivity()).unregisterReceiver(
						updateReceiver);
	}

	/**
	 * On each broadcast, reloads stations and restarts the 60000 ms timer, so the next periodic
	 * refresh comes a full minute after this one.
	 */
	protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("receiver",
					"Got message: " + intent.getStringExtra("message"));

			// Only the stored stations are reloaded here; no StationRefreshTask is started.
			new StationsLoadTask(getActivity()).execute();

			// A null handler means the fragment is paused, so no timer is restarted.
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(updateTask, 60000);
			}

			// Hides the progress bar only when a load was flagged as pending, then clears the
			// flag.
			if (loadingPending) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				loadingPending = false;
			}
		}
	};

	/**
	 * The slots and bikes buttons are a toggle pair. Each one swaps both images, sets stationType
	 * and reloads markers with the matching icons.
	 */
	protected void initButtons(View view){
		Log.d(TAG, "initButtonMap");
		recButton = (ImageView) view.findViewById(R.id.route_rec);
		slotsButton = (ImageView) view.findViewById(R.id.show_slots);
		slotsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bikesButton.setImageDrawable(getResources().getDrawable(
						R.drawable.show_bikes_off));
				slotsButton.setImageDrawable(getResources().getDrawable(
						R.drawable.show_slots_on));
				// The next StationsLoadTask reads this value when it picks icons; only stored
				// stations are reloaded, and no refresh task runs.
				stationType = "SLOT";
				new StationsLoadTask(getActivity()).execute();
			}
		});

		bikesButton = (ImageView) view.findViewById(R.id.show_bicycles);
		bikesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bikesButton.setImageDrawable(getResources().getDrawable(
						R.drawable.show_bikes_on));
				slotsButton.setImageDrawable(getResources().getDrawable(
						R.drawable.show_slots_off));
				stationType = "BIKE";
				new StationsLoadTask(getActivity()).execute();
			}
		});
		// drawRoute shows this button and stopRoute hides it again.
		stopButton = (ImageView) view.findViewById(R.id.route_stop);
	}



	protected GoogleMap googleMap;

	protected String stationType = "BIKE";
	/**
	 * drawRoute replaces this for each recording, and stopRoute and its save dialog use whichever
	 * instance is current.
	 */
	protected RouteController routeController;
	/**
	 * The single directions line on the map; RouteTask removes it before drawing the next one.
	 */
	private Polyline routePolyline;
	private ImageView slotsButton;
	private ImageView bikesButton;
	private ImageView stopButton;
	private ImageView recButton;
	/**
	 * Null until getMyLocation builds it; onStop, onPause and connectClient check for that.
	 */
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	private long locationInterval = 60000L; // milliseconds
	private long fastestInterval = 5000; // the fastest rate in milliseconds at
	// which your app can handle location
	// updates

	public static class PlayServicesErrorDialog extends DialogFragment {

		/**
		 * onCreateDialog returns whatever is held here, so it must be set before show.
		 */
		private Dialog dialog=null;

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(
				Bundle savedInstanceState) {
			return(dialog);
		}

	}

	/*
	 * To handle play services connection result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Decide what to do based on the original request code
		switch (requestCode) {

		// 9000 is the request code used in checkPlayServices and onConnectionFailed. Only
		// RESULT_OK retries the connection; other results are ignored.
		case 9000:
			switch (resultCode) {
			case Activity.RESULT_OK:
				apiClient.connect();
				break;
			}
			break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates are only logged; defaultLocation and the camera stay as onConnected left them.
		Log.d(TAG, "onLocationChanged");
	}

	/**
	 * getLastLocation may return null. In that case the camera falls back to the resource default
	 * and the GPS settings dialog is offered. Location updates start in both cases.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		Log.d(TAG, "onConnected");
		// Get last known recent location.
		Location mCurrentLocation = LocationServices.FusedLocationApi
				.getLastLocation(apiClient);
		// Note that this can be NULL if last location isn't already known.

		if (mCurrentLocation != null) {
			// Stored in the static field, so centerMap targets it whenever no stored station or
			// transport point is pending.
			defaultLocation = new LatLng(
					mCurrentLocation.getLatitude(), mCurrentLocation
							.getLongitude());
			// Center map to user location
			centerMap();
		} else {
			// Fall back to the default location
			moveToDefaultLocation();
			// Offers the location settings because no position was known.
			showGpsDialog();
		}
		// Begin polling for new location updates.
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended");
		// The connection to Google Play services was lost for some reason.

		if (cause == CAUSE_NETWORK_LOST) {
			// Alert user that connection is lost;
			// Network lost. Please re-connect.
			Toast.makeText(getActivity(), "Network lost. Please re-connect.",
					Toast.LENGTH_SHORT).show();
		} else if (cause == CAUSE_SERVICE_DISCONNECTED) {
			// Alert user that connection is lost;
			// Service disconnected. Please re-connect.
			Toast.makeText(getActivity(), "Disconnected. Please re-connect.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// An error without a resolution is ignored, so the map stays without location; a
		// resolvable one returns through onActivityResult with code 9000.
		Log.d(TAG, "onConnectionFailed");
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(getActivity(),
						9000);

				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */

			} catch (IntentSender.SendIntentException e) {
				// Log the error
				Log.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Does nothing until googleMap is set. Each call builds a new client, which connects only if
	 * Play Services is available.
	 */
	void getMyLocation() {
		Log.d(TAG, "getMyLocation");
		if (googleMap != null) {
			// Turns on the map's own location layer; the location permission must already be
			// granted, or the map throws SecurityException.
			googleMap.setMyLocationEnabled(true);
			// Connection success and failure come back to this fragment's onConnected and
			// onConnectionFailed.
			apiClient = new GoogleApiClient.Builder(getActivity())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			connectClient();
		}
	}

	protected void connectClient() {
		Log.d(TAG, "connectClient");
		// Connect the client
		if ((checkPlayServices()) && (apiClient != null)) {
			apiClient.connect();
		}
	}

	protected void initPopup() {
		// Needs mapView from onCreateView for the bind, and the timer started here is the one
		// stopRoute stops to get the elapsed time.
		Log.d(TAG, "popupInit");
		popupManager.bindViews(mapView);
		popupManager.startTimer();
	}
	/**
	 * Must run after the client connects, so it is called from onConnected. The request asks for
	 * updates about every 60000 ms and at most every 5000 ms.
	 */
	protected void startLocationUpdates() {
		Log.d(TAG, "startLocationUpdates");
		// Create a new global location parameters object
		locationRequest = new LocationRequest();
		locationRequest
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Set the update interval
		locationRequest.setInterval(locationInterval);
		// Set the fastest update interval
		locationRequest.setFastestInterval(fastestInterval);
		// Request location updates
		LocationServices.FusedLocationApi
				.requestLocationUpdates(apiClient, locationRequest, this);
		Log.d(TAG, "End startLocationUpdates");
	}

	/**
	 * The elapsed time is captured before the dialog, so a saved route uses the duration at the
	 * moment of stopping. This also undoes drawRoute's button swap.
	 */
	protected void stopRoute() {
		Log.d(TAG, "stopRoute");
		try {
			routeController.addPolylineIcon(0);
			routeController.stopUsingGPS();
			recButton
					.setBackgroundResource(R.drawable.ic_rec);
			stopButton
					.setVisibility(View.INVISIBLE);
			recButton.setVisibility(View.VISIBLE);
			final long elapsed = popupManager.stopTimer();
			new AlertDialog.Builder(
					getActivity())
				.setTitle(getActivity().getResources().getString(R.string.save_route))
						.setMessage(getActivity().getResources().getString(R.string.want_to_save_route))
						.setIcon(getActivity().getResources().getDrawable(R.drawable.appicon))
						.setPositiveButton(getActivity().getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Starts empty, so a save without a location leaves routeMarkers
								// unchanged.
								ArrayList<Marker> routeMarkersList = new ArrayList<Marker>();
								Log.d(TAG, "Before saving");
								// Without a recorded location, confirming the save does nothing.
								if (routeController.getLocation() != null) {
									// Markers returned by saveRoute are appended to routeMarkers,
									// so earlier saved routes stay listed.
									routeMarkersList = routeController.saveRoute(elapsed, getActivity());
									Log.d(TAG, "Added to route list");
									// A null result from saveRoute skips both the marker list and
									// the offer to open the detail.
									if (routeMarkersList != null) {
										// Add markers to markers array
										for (int i = 0; i < routeMarkersList.size(); i++) {
											routeMarkers.add(routeMarkersList.get(i));
										}
										new AlertDialog.Builder(
												getActivity())
											.setTitle(getActivity().getResources().getString(R.string.route_detail))
													.setMessage(getActivity().getResources().getString(R.string.see_route_detail))
													.setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Open the route detail
													routeController.loadRouteMap(getActivity().getSupportFragmentManager());
													getActivity().setTitle(getResources().getString(R.string.route_detail));
												}
											})
													.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
												// Declining only closes the dialog, because the
												// route is already saved.
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											})
													.show();
									}
								}
							}
						})
						.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null)
						.show();
		} catch (Exception e) {
			Log.e("FlavorMapFragment", "Error " + e.toString());
		}
	}

	/**
	 * Takes effect on the next StationsLoadTask run, which reopens that station's info window.
	 */
	protected void setNameMarker(String nameMarker) {
		this.nameMarker = nameMarker;
	}
	protected void showGpsDialog() {
		// Settings opens the system location source settings; cancel and dismiss only close the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().getString(R.string.gps_settings));
		builder.setMessage(getActivity().getResources().getString(R.string.gps_not_enabled));
		builder.setPositiveButton(getActivity().getResources().getString(R.string.settings), new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Start new Intent to open location settings menu
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		builder.show();
	}
	/**
	 * Coordinates and zoom come from string resources and must parse as numbers. Setting
	 * defaultLocation here also makes later centerMap calls target this point.
	 */
	protected void moveToDefaultLocation() {
		Double latitude = Double.parseDouble(getString(R.string.default_lat));
		Double longitude = Double.parseDouble(getString(R.string.default_lon));
		Float zoom = Float.parseFloat(getString(R.string.default_zoom));
		defaultLocation = new LatLng(latitude, longitude);
		// googleMap must be non-null; when this is reached from onConnected, that holds, because
		// getMyLocation builds the client only once the map exists.
		googleMap.moveCamera(CameraUpdateFactory
				.newLatLngZoom(defaultLocation, zoom));
	}
	/**
	 * Takes markers off the map and empties the list, and returns the same list. A null list is
	 * allowed.
	 */
	protected ArrayList<Marker> removeMarkers(ArrayList<Marker> markersList) {
		Log.d(TAG, "removeMarkers");
		if (markersList != null) {
			try {
				for (int i = 0; i < markersList.size(); i++) {
					// If one marker throws, the remaining ones stay on the map and the list isn't
					// cleared; the error is only logged.
					markersList.get(i).remove();
				}
				markersList.clear();
			} catch (Exception e) {
				Log.e(TAG, "Error on removeMarkers: " + e.toString());
			}
		}
		return markersList;
	}
	/**
	 * Like removeMarkers, this also empties the list. A null list ends up in the catch and is
	 * only logged.
	 */
	protected ArrayList<Polyline> removePolylines(ArrayList<Polyline> polylinesList) {
		try {
			// Remove lines from map
			for (int i = 0; i < polylinesList.size(); i++) {
				polylinesList.get(i).remove();
			}
			// Delete all values in array
			polylinesList.clear();
		} catch (Exception e) {
			Log.e(TAG, "Error on removePolylines: " + e.toString());
		}
		return polylinesList;
	}

	/**
	 * Target priority is: a stored station point, then a stored public transport point, then
	 * defaultLocation, then the bounds of all stations. Stored points are reset to "" after use,
	 * so each applies only once.
	 */
	protected void centerMap() {
		Log.d(TAG, "centerMap");
		try {
			// Center map on a selected location, the user location or all stations
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"MyPrefsFile", Context.MODE_PRIVATE);
			// An empty string means no point is pending; a non-empty value must parse as a double,
			// or the catch below logs the error and the camera stays put.
			if (!prefs.getString("station_lat", "").equals("")) {
				Double latitude = Double.parseDouble(prefs.getString(
						"station_lat", ""));
				Double longitude = Double.parseDouble(prefs.getString(
						"station_lon", ""));
				cameraTarget = new LatLng(latitude, longitude);
				animateCamera();
				// apply updates the in-memory preferences at once, so the next centerMap call
				// already sees the reset.
				SharedPreferences.Editor prefsEdit = prefs.edit();
				prefsEdit.putString("station_lat", "");
				prefsEdit.putString("station_lon", "");
				prefsEdit.apply();
			} else if (!prefs.getString("pubTransport_lat", "").equals("")) {
				Double latitude = Double.parseDouble(prefs.getString(
						"pubTransport_lat", ""));
				Double longitude = Double.parseDouble(prefs.getString(
						"pubTransport_lon", ""));
				cameraTarget = new LatLng(latitude, longitude);
				animateCamera();
				SharedPreferences.Editor prefsEdit = prefs.edit();
				prefsEdit.putString("pubTransport_lat", "");
				prefsEdit.putString("pubTransport_lon", "");
				prefsEdit.apply();
			} else {
				if (defaultLocation != null) {
					cameraTarget = new LatLng(defaultLocation.latitude,
							defaultLocation.longitude);
					animateCamera();
				} else {
					// With no stations, LatLngBounds.Builder.build throws IllegalStateException,
					// which the catch below logs.
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					// A null stations list before the first load also ends in the catch below.
					for (Bike b : stations) {
						builder.include(new LatLng(b.getLocation().getLatitude(), b
								.getLocation().getLongitude()));
					}
					LatLngBounds bounds = builder.build();
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLngBounds(bounds, 50);
					googleMap.animateCamera(cameraUpdate);
				}
			}
		} catch (Exception e) {
			Log.e("FlavorMapFragment", "Error " + e.toString());
		}
	}

	/**
	 * Jumps to cameraTarget at zoom 80, which the map clamps to its maximum zoom, then animates
	 * out to zoom 15 over 2000 ms.
	 */
	protected void animateCamera() {
		Log.d(TAG, "animateCamera");
		try {
			googleMap.moveCamera(
					CameraUpdateFactory.newLatLngZoom(cameraTarget, 80.0F));
			googleMap.animateCamera(
					CameraUpdateFactory.zoomTo(15.0F), 2000,
					null);
		} catch (Exception e) {
			Log.e("FlavorMapFragment", "Error " + e.toString());
		}
	}

	/**
	 * Each recording gets a fresh RouteController. The rec button is hidden and the stop button
	 * shown until stopRoute reverses them.
	 */
	protected void drawRoute(View view) {
		Log.d(TAG, "drawRoute");
		// The given view must contain route_rec, because the button is found again here.
		recButton = (ImageView) view.findViewById(R.id.route_rec);
		// The map is passed as it is now, so recording needs the map to be ready first.
		routeController = new RouteController(getActivity(), googleMap, popupManager);
		routeController.createRoute();
		stopButton.setVisibility(View.VISIBLE);
		recButton.setVisibility(View.INVISIBLE);
	}

	/*
	 * fetchDirections()
	 *
	 * Requests directions between two points when a connection is
	 * available and draws them on the map.
	 */
	protected void fetchDirections(double userLat, double userLng, double destLat, double destLng, String directionsMode) {
		try {
			// Without a network connection nothing happens and no message is shown.
			if (UiUtils.isNetworkAvailable(getActivity())) {
				// Every value travels as a string, and RouteTask parses it back with
				// Double.valueOf; a userLat of 19.5, for example, is stored as "19.5".
				Map<String, String> task_params = new HashMap<String, String>();
				task_params.put("user_current_lat", String.valueOf(userLat));
				task_params.put("user_current_long", String.valueOf(userLng));
				task_params.put("destination_lat", String.valueOf(destLat));
				task_params.put("destination_long", String.valueOf(destLng));
				task_params.put("directions_mode", directionsMode);

				// The fragment, map and activity are captured now, so RouteTask draws on this map
				// even if googleMap changes later.
				RouteTask route = new RouteTask(this, googleMap,
						getActivity());

				route.execute(task_params); // request directions
			}
		} catch (Exception e) {
			Log.e("FlavorMapFragment", "Error " + e.toString());
		}
	}

	/**
	 * Fetches and parses directions in the background. Any exception is kept in error and reported
	 * by a toast in onPostExecute.
	 */
	class RouteTask
			extends AsyncTask<Map<String, String>, Integer, ArrayList> {
		private GoogleMap map;
		private Context context;
		private Fragment fragment;
		private ProgressDialog progressDialog;
		/**
		 * Set in doInBackground and read in onPostExecute, where it chooses between drawing the
		 * line and showing the toast.
		 */
		private Exception error;

		public RouteTask(Fragment fragment,
						 GoogleMap map, Context context) {
			this.fragment = fragment;
			this.map = map;
			this.context = context;
		}

		private void showError() {
			Toast.makeText(fragment.getActivity(),
					fragment.getActivity().getString(R.string.error_when_retrieving_data),
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected ArrayList doInBackground(Map<String, String>... params) {
			// Stays null when an exception occurs, and onPostExecute then takes the error branch
			// without reading it.
			ArrayList directionPoints = null;
			// Only the first map is used; fetchDirections passes exactly one.
			Map<String, String> task_params = params[0];
			try {
				// Split starting and destination geographical points
				LatLng gpsLatLngUserCurrent = new LatLng(Double.valueOf(task_params.get("user_current_lat")),
						Double.valueOf(task_params.get("user_current_long")));

				LatLng gpsLatLngDestination = new LatLng(Double.valueOf(task_params.get("destination_lat")),
						Double.valueOf(task_params.get("destination_long")));
				DirectionsClient directionsApi = new DirectionsClient();
				// The raw directions response goes straight into parseSteps, which returns the
				// LatLng points drawn in onPostExecute.
				directionPoints = directionsApi.parseSteps(directionsApi
						.fetchDirections(gpsLatLngUserCurrent,
								gpsLatLngDestination,
								task_params.get("directions_mode")));
			} catch (Exception e) {
				error = e;
			}
			return directionPoints;
		}

		@Override
		public void onPostExecute(ArrayList directionPoints) {
			// The dialog shown in onPreExecute is dismissed whether or not the fetch succeeded.
			progressDialog.dismiss();
			if (error == null) {
				// Only one directions line is kept: the previous one is removed before the new one
				// is drawn.
				if (routePolyline != null)
					routePolyline.remove();

				PolylineOptions rectOptions = new PolylineOptions();
				// Draws the route in blue with a width of 15.
				rectOptions.width(15.0F).color(Color.BLUE);
				for (int j = 0; j < directionPoints.size(); j++)
					rectOptions.add((LatLng) directionPoints.get(j));

				routePolyline = map.addPolyline(rectOptions);

			} else {
				showError();
			}
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(fragment.getActivity());
			// context is the activity passed in, used only for the message text.
			progressDialog.setMessage(context
					.getResources()
					.getString(
							R.string.calculating_directions));
			progressDialog.show();
		}
	}

	/**
	 * Clear routes stays disabled while routesEmpty is true.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu");
		// clear_routes must exist in the main_map menu inflated by onCreateOptionsMenu, or
		// findItem returns null.
		MenuItem clearRoutes_MenuItem = menu
				.findItem(R.id.clear_routes);
		if (routesEmpty == true) {
			clearRoutes_MenuItem.setEnabled(false);
		} else {
			clearRoutes_MenuItem.setEnabled(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the main options menu
		inflater.inflate(R.menu.main_map, menu);
		optionsMenu = menu;
	}


}
