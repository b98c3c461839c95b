/*
 * Records a bike ride on the map. createRoute gets a fix, drops a start marker, starts a polyline
 * and resets the distance, point and speed lists. Each onLocationChanged then extends the line,
 * adds the leg from the previous fix to the distance, recentres the camera and reports distance
 * and speed to the RideStatsView. saveRoute encodes the points, writes a Route through RouteStore
 * and keeps its id for loadRouteMap. createRoute must succeed before fixes arrive or saveRoute
 * runs, because both use state it creates; stopUsingGPS ends the updates.
 */
package com.jaltatia.ecobici.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.jaltatia.ecobici.BaseApplication;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.map.RouteDetailFragment;
import com.jaltatia.ecobici.storage.RouteStore;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RouteController extends Service implements LocationListener {

    private static final String TAG = RouteController.class.getName();

    /**
     * Null when the no-argument constructor is used; methods that touch these then throw, and the
     * exception is caught and logged.
     */
    private final Context context;
    private final GoogleMap map;
    private final RideStatsView listener;

    private ArrayList<Marker> markers = new ArrayList<>();
    private ArrayList<Polyline> polylines = new ArrayList<>();

    private Polyline polyline;

    double latitude;
    double longitude;

    /**
     * Holds the previous fix, not just the first. onLocationChanged moves it forward after each
     * leg, so calculateDistance measures only the latest leg.
     */
    private double startLatitude;
    private double startLongitude;

    private double currentLatitude;
    private double currentLongitude;

    protected LocationManager locationManager;
    private float distance;

    /**
     * Type 1 selects the start icon in addPolylineIcon, and 0 selects the end icon.
     */
    private final Integer startMarkerType = 1;
    /**
     * Set by saveRoute from RouteStore.addRoute and sent by loadRouteMap; it stays 0 until a save
     * gets that far.
     */
    private int routeId = 0;

    Location lastLocation;

    /**
     * createRoute creates both lists; before that they are null. routeSpeeds holds km/h values.
     */
    private ArrayList<LatLng> routePoints;
    private ArrayList<Float> routeSpeeds;

    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    boolean tracking = false;

    float speed;

    public RouteController(){
        this.context = null;
        this.map = null;
        this.listener = null;
    }

    public RouteController(FragmentActivity context, GoogleMap map,RideStatsView listener){
        Log.d(TAG,"RouteController");
        this.context = context;
        this.map = map;
        this.listener = listener;
    }

    private void centerMap(Location currentLocation) {
        Log.d(TAG, "centerMap");
        try {
            // Zoom 17 is close enough to follow the rider at street level.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                    .zoom(17.0F).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception ex) {
            Log.e(TAG, "Error on centerMap: " + ex.toString());
        }
    }

    public Location getLocation(){
        Log.d(TAG, "getLocation");
        try{
            locationManager = (LocationManager)context.getSystemService(LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Set before the provider checks, so it is true even when neither provider is enabled.
            tracking = true;
            // GPS is preferred, and the network provider is used only when GPS is off. Both ask
            // for updates at most every 10,000 ms and only after 10 m of movement, delivered to
            // this listener.
            if(gpsEnabled){
                //location from GPS
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);

                if(locationManager != null){
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(lastLocation != null){
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                    }
                }
            }else if(networkEnabled){
                //location from cell-cell tower
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(lastLocation != null){
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                }

            }
            Log.d(TAG, "Location acquired");
        }catch(Exception ex){
            Log.e(TAG, "Error on getLocation: " + ex.toString());
        }
        // Returns the field, so if no provider is enabled or no fix is known, the earlier value or
        // null comes back even though updates may already be registered.
        return lastLocation;
    }

    /**
     * Builds and stores the ride summary and returns the marker list on success, or null if any
     * step throws. route_time is the elapsed ride time from the caller.
     */
    public ArrayList<Marker> saveRoute(long route_time,Context context){
        Log.d(TAG, "saveRoute");
        try{

            // Packs the points into a Google encoded-polyline string; a null routePoints throws
            // here and the method returns null.
            String summary = PolyUtil.encode(routePoints);

            Double calories = FormatUtils.estimateCalories(distance);

            Calendar calendar = Calendar.getInstance();

            Route ride = new Route();

            // Goes through String so the float's short decimal form is kept: 1234.1f becomes
            // 1234.1, not 1234.0999755859375.
            ride.setDistance(Double.parseDouble(String.valueOf(distance)));
            ride.setCreatedAt(route_time);
            // Route's name, latitude and count fields carry ride statistics here: average and max
            // speed, estimated cost, calories, and calendar parts.
            ride.setStartName(FormatUtils.formatAverageSpeed(routeSpeeds));
            ride.setEndName(FormatUtils.formatMaxSpeed(routeSpeeds));
            ride.setStartLatitude(FormatUtils.estimateCost(FormatUtils.averageSpeed(routeSpeeds), route_time).doubleValue());
            ride.setEndLatitude(calories.doubleValue());
            ride.setUpdatedAt(calendar.getTimeInMillis());
            ride.setStartAddress(FormatUtils.formatDate(calendar.getTimeInMillis(),context));
            ride.setEndAddress(FormatUtils.getWeekdayName(calendar.getTimeInMillis(),context));
            ride.setStopCount(calendar.get(Calendar.WEEK_OF_YEAR));
            // Calendar.MONTH is zero-based, so January is stored as 0.
            ride.setTransfers(calendar.get(Calendar.MONTH));
            ride.setLegCount(calendar.get(Calendar.YEAR));
            ride.setSummary(summary);

            RouteStore routeStore = new RouteStore(context);

            // routeId changes only if addRoute returns; an exception earlier leaves the previous
            // id.
            routeId = routeStore.addRoute(ride);

            routeStore.close();

        }catch (Exception ex){
            Log.e(TAG, "Error on saveRoute: " + ex.toString());
            return null;
        }
        return markers;
    }

    public void loadRouteMap(FragmentManager fragmentManager){
        Log.d(TAG,"loadRouteMap");
        try{
            BaseApplication.getInstance().setSelectedPosition(21);
            Fragment fragment = new RouteDetailFragment();
            Bundle bundle = new Bundle();
            // Sent as a string, so RouteDetailFragment receives "0" if no save has set routeId.
            bundle.putString("route_id", String.valueOf(routeId));
            fragment.setArguments(bundle);
            // addToBackStack lets Back restore the fragment that R.id.container held before.
            fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.container, fragment).commit();
        }catch (Exception ex){
            Log.e(TAG,"Error on loadRouteMap: "+ex);
        }
    }

    public void addPolylineIcon(Integer type){
        Log.d(TAG,"addPolylineIcon");
        try{
            BitmapDescriptor icon = null;
            // Any type other than 1 or 0 leaves icon null, so the map's default marker is used.
            Integer type_route_end = 0;
            if (type.equals(startMarkerType)) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_start);
            } else if (type.equals(type_route_end)) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_end);
            }
            // Placed at startLatitude/startLongitude, which after the first fix is the latest fix
            // rather than the ride's start.
            Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(startLatitude, startLongitude))
                            .icon(icon).title(context.getResources()
                                    .getString(R.string.tours))
            );

            // Returning true consumes the click, so no info window opens and the camera stays
            // still. The listener is set again on every call and replaces the previous one.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.hideInfoWindow();
                    return true;
                }
            });
            // Kept so saveRoute and getMarkerInitEndRoutes can return the markers.
            markers.add(marker);
        }catch(Exception ex){
            Log.e(TAG, "Error on addPolylineIcon: " + ex.toString());
        }

    }


    public void stopUsingGPS(){
        Log.d(TAG,"stopUsingGPS");
        if(locationManager != null){
            locationManager.removeUpdates(RouteController.this);
        }
    }

    public boolean createRoute(){
        Log.d(TAG,"createRoute");
        try {
            // If no fix is known, getLocation returns null and the next line throws, so
            // createRoute returns false with nothing drawn, though updates may already be
            // registered.
            lastLocation = getLocation();

            startLatitude = lastLocation.getLatitude();
            Log.d(TAG, "createRoute: init_lat " + lastLocation.getLatitude());

            startLongitude = lastLocation.getLongitude();
            Log.d(TAG, "createRoute: init_lon " + lastLocation.getLongitude());

            addPolylineIcon(startMarkerType);
            PolylineOptions options = new PolylineOptions();
            options.add(new LatLng(startLatitude, startLongitude)).width(8.0F).color(context.getResources().getColor(R.color.purple_poyline));
            polyline = map.addPolyline(options);
            // Resetting here keeps a new route from inheriting the previous route's distance,
            // points or speeds.
            distance = 0;
            routePoints = new ArrayList<>();
            routePoints.add(new LatLng(startLatitude, startLongitude));
            routeSpeeds = new ArrayList<>();
            // Location speed is in m/s, and × 3.6 gives km/h: 5 m/s → 18 km/h.
            routeSpeeds.add(lastLocation.getSpeed() * 3.6F);
            Log.d(TAG, "route created properly");
            return true;
        }catch (Exception ex){
            Log.e(TAG, "Error on createRoute: " + ex.toString());
            return false;
        }
    }

    //calculate distant between initial position and new position
    public float calculateDistance(){
        // distanceBetween writes the distance in metres into result[0]; if it throws, the array's
        // default 0 is returned.
        Log.d(TAG, "calculateDistance");
        float result[] = new float[1];
        try{
            Location.distanceBetween(startLatitude,startLongitude,currentLatitude,currentLongitude,result);
        }catch (Exception ex){
            Log.e(TAG, "Error on calculateDistance: " + ex.toString());
        }
        return result[0];
    }

    public ArrayList<Polyline> getPolylineRoutes(){
        Log.d(TAG,"getPolylineRoutes");
        return polylines;
    }

    public ArrayList<Marker> getMarkerInitEndRoutes(){
        Log.d(TAG,"getMarkerInitEndRoutes");
        return markers;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG,"onLocationChanged");
        try {
            // The fetched point list is extended and set back, which is how the drawn line grows
            // one fix at a time.
            List<LatLng> points = polyline.getPoints();
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
            points.add(new LatLng(currentLatitude, currentLongitude));
            polyline.setPoints(points);
            // The same Polyline instance is added on every fix.
            polylines.add(polyline);
            centerMap(location);
            // The leg is measured from start to current before start is moved forward; doing it
            // the other way round would make every leg 0.
            distance = distance + calculateDistance();
            listener.showDistance(distance);
            startLatitude = currentLatitude;
            startLongitude = currentLongitude;
            routePoints.add(new LatLng(currentLatitude, currentLongitude));
            Log.d(TAG, "Speed: " + location.getSpeed());
            speed = location.getSpeed();
            // The listener gets raw m/s, while routeSpeeds stores km/h.
            listener.showSpeed(speed);
            routeSpeeds.add(speed * 3.6F);
        }catch(Exception ex){
            Log.e(TAG, "Error on onLocationChanged: " + ex.toString());
        }
    }

    /**
     * Provider changes are only logged; updates are not re-requested.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG,"onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG,"onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG,"onStatusChanged");
    }
}
