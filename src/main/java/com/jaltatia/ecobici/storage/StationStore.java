/*
 * Keeps bike stations as Bike rows in the default Realm and refreshes their live availability.
 * Full station data comes in as a JSON array string through createStationsFromJson, which sends a
 * local "statusRefreshed" broadcast after a successful commit. updateStations takes parsed JSON
 * and changes only the status, bikes and slots of stations already stored. needsRefresh decides
 * from a timestamp in SharedPreferences whether a full reload is due, and it records the current
 * time whenever it answers yes. Reads return unmanaged copies of the rows, taken inside a
 * transaction.
 */
package com.jaltatia.ecobici.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.Coordinates;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationStore {
    /**
     * The window needsRefresh compares against: the saved refresh time must be more than this many
     * milliseconds in the past.
     */
    private final long oneDayMillis = 86400400;

    /**
     * Shared by all methods. Of the methods here, only getBikeStations reopens it when it is null.
     */
    Realm realm = null;
    private Context context;
    /**
     * Opens the database the same way as RouteStore, including deleting the default Realm when a
     * migration is needed. Any other failure is logged and leaves realm null.
     */
    public StationStore(Context context){
        try {
            if(realm == null) {
                this.context = context;
                realm = Realm.getInstance(context);
            }
        } catch (io.realm.exceptions.RealmMigrationNeededException exception) {
            Log.i("RealmDBStations", "migration needed");
            try {
                Realm.deleteRealm(new RealmConfiguration.Builder(context)
                        .build());
                realm = Realm.getInstance(context);
                Log.i("RealmDBStations", "migration complete");
            } catch (Exception e) {
                Log.i("RealmDBStations", "migration incomplete");
            }
        } catch (Exception e) {
            Log.e("RealmDBStations", e.toString());
        }
    }
    /**
     * Inserts the station, or overwrites every field of the stored row that has the same primary
     * key. It does the same as saveStation.
     */
    public void updateStation(final Bike station){
        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(station);
            realm.commitTransaction();
        }catch (Exception e){
            realm.cancelTransaction();
            Log.e("RealmDBStations", e.getMessage());
        }
    }
    /**
     * Realm parses stationsJson as an array of Bike objects and creates a row for each one.
     * Nothing happens when realm is null.
     */
    public void createStationsFromJson(final String stationsJson){
        if(realm != null){
            try {
                realm.beginTransaction();
                realm.createAllFromJson(Bike.class, stationsJson);
                realm.commitTransaction();
                // Listeners are notified only when realm.commitTransaction() returned without an exception.
                broadcastStatusRefreshed(context);
            }catch (Exception e){
                realm.cancelTransaction();
                Log.e("RealmDBStations","RealmDBStations: " + e.getMessage() );
            }
        }
    }

    /**
     * Expects objects such as {"id":"12","status":"…","availability":{"bikes":3,"slots":9}}. Ids
     * with no stored Bike are skipped. The first exception ends the loop, but stations already
     * updated keep their changes.
     */
    public void updateStations(JSONArray stations){
        if(stations != null) {
            try {
                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = stations.getJSONObject(i);
                    Bike realmStation = realm.where(Bike.class).equalTo("id", station.getString("id")).findFirst();
                    if(realmStation!=null) {
                        // One transaction per station means a later failure cannot undo stations
                        // that were already committed.
                        realm.beginTransaction();
                        realmStation.setStatus((station.getString("status") == null) ? "0" : station.getString("status"));
                        realmStation.setBikes(station.getJSONObject("availability").getInt("bikes"));
                        realmStation.setSlots(station.getJSONObject("availability").getInt("slots"));
                        realm.commitTransaction();
                    }
                }
            } catch (Exception e) {
                // The exception can arise while reading JSON outside any transaction, and
                // cancelling when no transaction is open would itself throw.
                if(realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                Log.e("RealmDBStations", e.getMessage());
            }
        }
    }
    /**
     * Mode 0 is private to the app. apply() writes in the background, so the value is in memory at
     * once but may not be on disk yet.
     */
    private void saveRefreshTimestamp(long refreshTimestamp) {
        SharedPreferences timePrefs =
                context.getSharedPreferences("MyPrefsFile", 0);
        SharedPreferences.Editor timePrefsEditor = timePrefs.edit();
        timePrefsEditor.putLong("STATION_REFRESH_TIMESTAMP", refreshTimestamp);
        timePrefsEditor.apply();
    }
    /**
     * Returns true when no Bike row exists, or when more than oneDayMillis has passed since the
     * saved refresh time. A missing preference reads as 0, so it counts as long expired. Because
     * the current time is saved whenever the answer is true, a second call right afterwards
     * returns false.
     */
    public boolean needsRefresh(){
        boolean needsRefresh = false;
        try {
            realm.beginTransaction();
            realm.where(Bike.class).count();
            Bike realmStation = realm.where(Bike.class).findFirst();

            long currentTimeStamp = Calendar.getInstance().getTimeInMillis();
            if (realmStation != null) {
                SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", 0);
                long lastTimeStamp = prefs.getLong("STATION_REFRESH_TIMESTAMP", 0);
                // For example, with a saved time of 1,000,000 ms, a true result needs the current
                // time to be above 87,400,400 ms.
                if ((currentTimeStamp - lastTimeStamp) > oneDayMillis /* ms */) {
                    needsRefresh = true;
                    saveRefreshTimestamp(Calendar.getInstance().getTimeInMillis());
                }
            } else {
                needsRefresh = true;
                saveRefreshTimestamp(Calendar.getInstance().getTimeInMillis());
            }
            realm.commitTransaction();
        }catch(Exception e){
            realm.cancelTransaction();
            Log.e("RealmDBStations", e.getMessage());
        }
        return needsRefresh;
    }

    /**
     * Returns unmanaged copies of the stations whose favorite field is 1. The list is empty on
     * failure, apart from any stations copied before the error.
     */
    public ArrayList<Bike> getFavoriteStations(){
        ArrayList<Bike> stationList = new ArrayList<>();
        try {
            realm.beginTransaction();
            for (Bike station : realm.where(Bike.class).equalTo("favorite", 1).findAll()) {
                Bike newStation = new Bike();
                newStation.setSlots(station.getSlots());
                newStation.setBikes(station.getBikes());
                newStation.setStatus(station.getStatus());
                newStation.setName(station.getName());
                newStation.setStationType(station.getStationType());
                newStation.setAddress(station.getAddress());
                newStation.setAltitude(station.getAltitude());
                newStation.setAddressNumber(station.getAddressNumber());
                newStation.setZipCode(station.getZipCode());
                newStation.setId(station.getId());
                newStation.setFavorite(station.getFavorite());
                // A new Coordinates object is built so the copy's location is not tied to the
                // Realm row. nearbyStations, by contrast, is passed over exactly as the getter
                // returns it.
                Coordinates coordinates = new Coordinates();
                coordinates.setLatitude(station.getLocation().getLatitude());
                coordinates.setLongitude(station.getLocation().getLongitude());
                newStation.setLocation(coordinates);
                newStation.setDistrictName(station.getDistrictName());
                newStation.setDistrictCode(station.getDistrictCode());
                newStation.setStatus(station.getStatus());
                newStation.setNearbyStations(station.getNearbyStations());
                newStation.setDescription(station.getDescription());
                stationList.add(newStation);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
            Log.e("RealmDBStations",e.getMessage());
        }
        return stationList;
    }

    public void saveStation(final Bike station){
        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(station);
            realm.commitTransaction();
        }catch (Exception e){
            realm.cancelTransaction();
            Log.e("RealmDBStations",e.getMessage());
        }
    }

    /**
     * Returns unmanaged copies of all stations whose stationType contains the text "BIKE". Because
     * the match is on a substring, longer type strings that include that text also match.
     */
    public ArrayList<Bike> getBikeStations(){
        ArrayList<Bike> stationList = new ArrayList<>();
        try {
            // This reuses the context saved by the constructor, which is set before the first
            // getInstance attempt even when that attempt failed.
            if(realm==null) {
                realm = Realm.getInstance(context);
            }
            realm.beginTransaction();
            for (Bike station : realm.where(Bike.class).contains("stationType", "BIKE").findAll()) {
                Bike newStation = new Bike();
                newStation.setSlots(station.getSlots());
                newStation.setBikes(station.getBikes());
                newStation.setStatus(station.getStatus());
                newStation.setName(station.getName());
                newStation.setStationType(station.getStationType());
                newStation.setAddress(station.getAddress());
                newStation.setAltitude(station.getAltitude());
                newStation.setAddressNumber(station.getAddressNumber());
                newStation.setZipCode(station.getZipCode());
                newStation.setId(station.getId());
                newStation.setFavorite(station.getFavorite());
                Coordinates coordinates = new Coordinates();
                coordinates.setLatitude(station.getLocation().getLatitude());
                coordinates.setLongitude(station.getLocation().getLongitude());
                newStation.setLocation(coordinates);
                newStation.setDistrictName(station.getDistrictName());
                newStation.setDistrictCode(station.getDistrictCode());
                newStation.setStatus(station.getStatus());
                newStation.setNearbyStations(station.getNearbyStations());
                newStation.setDescription(station.getDescription());
                stationList.add(newStation);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
            Log.e("RealmDBStations",e.toString());

        }
        return stationList;
    }

    /**
     * Listeners must be registered with LocalBroadcastManager for the "statusRefreshed" action.
     * They can read the text from the "message" extra.
     */
    private static void broadcastStatusRefreshed(Context context){
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("statusRefreshed");
        intent.putExtra("message", "Status refreshed!");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Releases this store's Realm instance; use the store no further after this call.
     */
    public void close(){
        if(realm != null) {
            realm.close();
        }
    }

}
