/*
 * Keeps a station list adapter ordered by distance from the device. The constructor accepts a
 * StationListAdapter or a StationAdapter, copies its items, asks for a location, then calls
 * sortAndRefresh. Each later fix updates the position and calls sortAndRefresh again. Any other
 * adapter type leaves the adapter null, so sortAndRefresh does nothing. Until a fix arrives,
 * latitude and longitude are 0,0, and distances are measured from there.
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
import android.util.Log;

import com.jaltatia.ecobici.adapter.StationAdapter;
import com.jaltatia.ecobici.adapter.StationListAdapter;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.Transit;

import java.util.ArrayList;
import java.util.List;

public class StationsGPSController extends Service implements LocationListener{

    /**
     * Snapshots taken in the constructor; sortAndRefresh reads the adapter's current items
     * instead.
     */
    private ArrayList<Bike> stations = new ArrayList<>();

    private ArrayList<Transit> stationPoints = new ArrayList<>();

    private final Context context;
    /**
     * Scratch value holding the last distance computed by either update method.
     */
    private float distance;
    /**
     * Device position, 0,0 until getLocation or onLocationChanged sets it; every distance is
     * measured from here.
     */
    private double latitude;
    private double longitude;

    protected LocationManager locationManager;
    private Object adapter;

    Location lastLocation;

    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    boolean tracking = false;

    public StationsGPSController(){
        this.context = null;
    }

    public StationsGPSController(Context context, Object adapter){
        this.context = context;
        if(adapter instanceof StationListAdapter){
            this.adapter = adapter;
            stationPoints.addAll(((StationListAdapter) this.adapter).getItems());
        }else if(adapter instanceof StationAdapter){
            this.adapter = adapter;
            stations.addAll(((StationAdapter) this.adapter).getItems());
        }

        // Runs before the first sort, so that sort can use a last-known fix when one exists.
        getLocation();
        sortAndRefresh();
    }

    /**
     * Copying before clear() keeps the items to re-add, whether or not getItems returns the
     * adapter's own list. The copy's distances are filled and sorted before it is re-added.
     */
    private void sortAndRefresh(){
        if(adapter instanceof StationAdapter){
            ArrayList<Bike> new_stations = new ArrayList<>();
            new_stations.addAll(((StationAdapter) adapter).getItems());
            updateStationDistances(new_stations);
            ((StationAdapter) adapter).clear();
            for (Bike station : new_stations){
                ((StationAdapter) adapter).add(station);
            }
            // Sorts the adapter's list in place again after re-adding; the Transit branch relies
            // on the sort inside updateDistances.
            sortStationsByDistance(((StationAdapter) adapter).getItems());
            ((StationAdapter) adapter).notifyDataSetChanged();
        }else if (adapter instanceof StationListAdapter){
            ArrayList<Transit> new_points = new ArrayList<>();
            new_points.addAll(((StationListAdapter)adapter).getItems());
            updateDistances(new_points);
            ((StationListAdapter) adapter).clear();
            for(Transit point : new_points) {
                ((StationListAdapter) adapter).add(point);
            }
            ((StationListAdapter) adapter).notifyDataSetChanged();
        }

    }

    /**
     * Returns the distance in metres from Location.distanceBetween, e.g. for two points about 1 km
     * apart it returns about 1000.
     */
    public float distanceMeters(double fromLat, double fromLon, double toLat, double toLon) {
        float result[] = new float[1];
        Location.distanceBetween(fromLat,fromLon,toLat,toLon,result);
        return result[0];
    }

    //get location from gps and network providers
    public Location getLocation(){
        // The network provider is tried first. GPS is requested only when the network gave no
        // last-known fix, so either provider may then feed onLocationChanged, at most every 3,000
        // ms and after 5 m of movement.
        try{
            locationManager = (LocationManager)context.getSystemService(LOCATION_SERVICE);

            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is requested, tracking stays false and lastLocation
            // keeps its previous value.
            if(!gpsEnabled && !networkEnabled){
            }else{
                this.tracking = true;

                if(networkEnabled){
                    //location from cell-cell tower
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 5, this);
                    if(locationManager != null){
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if(lastLocation != null){
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }

                if(gpsEnabled && lastLocation == null){
                    //location from GPS
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 5, this);
                    if(locationManager != null){
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if(lastLocation != null){
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return lastLocation;
    }

    /**
     * Removes the updates that getLocation requested; the owner calls it when it drops this
     * controller.
     */
    public void stopUsingGPS(){
        // locationManager stays null when getLocation threw before getting it, e.g. with the
        // no-argument constructor's null context.
        if(locationManager != null){
            locationManager.removeUpdates(this);
        }
    }

    public ArrayList<Transit> updateDistances(ArrayList<Transit> points){
        // Overwrites each point's distance from the current position, then sorts the same list in
        // place and returns it.
        for(Transit point : points){
            distance = distanceMeters(latitude, longitude, point.getLatitude(),
                    point.getLongitude());
            point.setDistance(distance);
        }
        sortPointsByDistance(points);
        return points;
    }

    public ArrayList<Bike> updateStationDistances(ArrayList<Bike> stations){
        for(Bike station : stations){
            // Bike keeps its coordinates in a nested location object, and the result goes into
            // setDistanceRidden.
            distance = distanceMeters(latitude, longitude, station.getLocation().getLatitude(),
                    station.getLocation().getLongitude());
            station.setDistanceRidden(distance);
        }
        sortStationsByDistance(stations);
        return stations;
    }
    public void sortPointsByDistance(List<Transit> points){
        // Any exception from the sort is logged and swallowed, and the list stays in whatever
        // order it has.
        try {
            Transit.sortByDistance(points);
        }catch(Exception ex){
            Log.e("sortDistance","Unable to Sort Stations: "+ex);
        }
    }
    public void sortStationsByDistance(List<Bike> stations){
        try {
            Bike.sortByDistance(stations);
        }catch(Exception ex){
            Log.e("sortDistance","Unable to Sort Stations: "+ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Each fix recomputes every distance and rebuilds the adapter.
            sortAndRefresh();
        }catch(Exception ex){
            Log.e("StationsGPSController","Error "+ex.toString());
        }
    }
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
