/*
 * Keeps CAC stations in a Realm database opened at construction, and announces each newly stored
 * set over a local broadcast. saveStations replaces every stored Station with the entries of a
 * JSON array in one transaction, assigns fresh ids and the type CAC, then sends the loadCacs
 * broadcast. getStations returns the stored objects, and close releases the Realm.
 */
package com.jaltatia.ecobici.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaltatia.ecobici.model.Station;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationRepository {
    private final String TAG = StationRepository.class.getName();
    private Realm realm = null;
    private Context context;

    /**
     * Opens the Realm database.
     *
     * @param context      Activity context.
     */
    public StationRepository(Context context) {
        // A schema mismatch deletes the database file and reopens it empty. Any other failure to
        // open is logged and leaves realm null, after which the other methods do nothing.
        try {
            if (realm == null) {
                this.context = context;
                realm = Realm.getInstance(context);
            }        } catch (RealmMigrationNeededException ex) {
            Log.i(TAG, "migration needed");
            try {
                RealmConfiguration config = new RealmConfiguration.Builder(context).build();
                realm.deleteRealm(config);
                realm = Realm.getInstance(config);
                Log.i(TAG, "migration complete");
            } catch (Exception err) {
                Log.i(TAG, "migration incomplete");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }    }    /**
     * Notifies listeners that the CAC stations were saved.
     *
     * @param context Activity context.
     */    private void broadcastCacsLoaded(Context context) {
        Log.d(TAG, "Broadcasting message CAC");
        // Listeners must register for the action loadCacs through LocalBroadcastManager; only
        // receivers in this app's process see the intent.
        Intent intent = new Intent("loadCacs");
        intent.putExtra("message", "Load Cacs!!");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }    /**
     * Iterates through all station objects and returns the greatest id increased by 1.
     */    private long nextStationId() {
        // Scans every stored station: ids 3 and 7 give 8, and an empty table gives 1 because the
        // search starts from 0. Each call costs time in proportion to the number of stations.
        long id = 0;
        RealmResults<Station> stations = realm.where(Station.class).findAll();
        for (Station station : stations) {
            id = id < station.getId() ? station.getId() : id;
        }
        return id + 1;
    }    public ArrayList<Station> getStations() {
        ArrayList<Station> stations = new ArrayList<>();
        if (realm != null) {
            try {
                realm.beginTransaction();
                // The returned stations are live Realm objects, not copies, so they become invalid
                // once close is called.
                RealmResults<Station> results = realm.where(Station.class).findAll();
                for (int i = 0; i < results.size(); i++) {
                    stations.add(results.get(i));
                }
                realm.commitTransaction();
            } catch (Exception ex) {
                realm.cancelTransaction();
                Log.e(TAG, "RealmDBStations: " + ex.getMessage());
            }
        }
        return stations;
    }    public void saveStations(JSONArray stationArray) {
        if (realm != null) {
            try {
                realm.beginTransaction();
                // A new data set replaces the stored CACs.
                realm.where(Station.class).findAll().clear();
                for (int i = 0; i < stationArray.length(); i++) {
                    JSONObject station = stationArray.getJSONObject(i);
                    // Ids are computed against the table as it stands after the clear above, not
                    // against the previous data set.
                    long stationId = nextStationId();
                    Station dbStation = new Station();
                    dbStation.setId(stationId);
                    dbStation.setType("CAC");
                    // The name, icon, latitude and longitude keys are required: a missing key
                    // throws JSONException, which cancels the transaction and skips the broadcast.
                    dbStation.setName(station.getString("name"));
                    dbStation.setIcon(station.getString("icon"));
                    dbStation.setLatitude(station.getDouble("latitude"));
                    dbStation.setLongitude(station.getDouble("longitude"));

                    realm.copyToRealmOrUpdate(dbStation);
                }
                realm.commitTransaction();
                // Sent only after a successful commit, using the context saved by the constructor.
                broadcastCacsLoaded(context);
            } catch (Exception ex) {
                realm.cancelTransaction();
                Log.e(TAG, "RealmDBStations: " + ex.getMessage());
            }
        }
    }    public void close() {
        if (realm != null) {
            realm.close();
        }
    }
}
