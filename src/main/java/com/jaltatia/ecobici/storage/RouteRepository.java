/*
 * Keeps Transit entries in a Realm database opened when the repository is built, grouped by a
 * caller-supplied type string. addPublicTransport stores stops and addRoutes stores route lines,
 * each batch in one write transaction that is cancelled whole if any entry fails. getByType reads
 * one type back as unmanaged copies ordered by distance, and deleteByType removes matching
 * entries. Every method does nothing if the Realm could not be opened, and close releases it.
 */
package com.jaltatia.ecobici.storage;

import android.content.Context;
import android.util.Log;

import com.jaltatia.ecobici.model.Transit;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteRepository {
    Realm realm = null;
    Context context;
    private final long maxAgeMillis =  86400400;

    /**
     * Opens the default Realm. On a schema mismatch the database file is deleted and reopened
     * empty, so stored transit data is lost. If that also fails, realm stays null and the other
     * methods do nothing. Other exceptions are not caught here.
     */
    public RouteRepository(Context context) {
        try {
            if (realm == null) {
                this.context = context;
                realm = Realm.getInstance(context);
            }        } catch (RealmMigrationNeededException ex) {
            Log.i("RealmDBRoutes", "migration needed");

            try {
                RealmConfiguration config = new RealmConfiguration.Builder(context).build();
                realm.deleteRealm(config);
                realm = Realm.getInstance(config);
                Log.i("RealmDBRoutes", "migration complete");
            } catch (Exception err) {
                Log.i("RealmDBRoutes", "migration incomplete");
            }
        }
    }    public void close() {
        if (realm != null) {
            realm.close();
        }
    }    /**
     * Deletes the transit stops selected by the given type.
     *
     * @param type Transit stop type
     */    public void deleteByType(String type) {
        if (realm == null) {
            return;
        }
        try {
            realm.beginTransaction();
            // Selection is by substring, unlike the exact match in getByType: a type of line also
            // selects entries typed line2.
            RealmResults<Transit> stops = realm.where(Transit.class).contains("type", type).findAll();
            // Clearing the results deletes the objects from the database, not just from the query
            // view; a failure cancels the transaction and nothing is removed.
            stops.clear();            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            Log.e("Deleting CACs", "Unable to delete CACs: " + ex);
        }    }    /**
     * Creates the required transit objects given a JSONArray objects.
     *
     * @param data JSONArray containing an array of transit stops.
     * @param type Transit stop type.
     */    public void addPublicTransport(JSONArray data, String type) {
        Log.d("RealmDBRoutes", "addJSONPublicTransport");
        if (realm != null) {
            try {
                if (data != null) {
                    realm.beginTransaction();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject route = data.getJSONObject(i);

                        // Build the transit stop from the JSON entry.
                        long transitId = realm.where(Transit.class).maximumInt("id") + 1;
                        Transit transit = new Transit();
                        transit.setId((int) transitId);
                        // A missing key or JSON null gives an empty string or 0, but a coordinate
                        // that cannot be read as a number throws and cancels the whole batch.
                        transit.setName(route.isNull("name") ? "" : route.getString("name"));
                        transit.setIcon(route.isNull("icon") ? "" : route.getString("icon"));
                        transit.setLatitude(route.isNull("latitude") ? 0 : route.getDouble("latitude"));
                        transit.setLongitude(route.isNull("longitude") ? 0 : route.getDouble("longitude"));
                        transit.setType(type);

                        // Save to Realm database.
                        realm.copyToRealm(transit);
                    }
                    realm.commitTransaction();
                }
                Log.d("RealmDBRoutes", "addJSONPublicTransport END");
            } catch (Exception ex) {
                // Any exception, including an array element that is not an object, rolls back
                // every entry this call added.
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "RealmDBStations: " + ex.getMessage());
            }        }
    }    /**
     * Returns all transit stops that match the given type.
     *
     * @param type Transit stop type
     * @return List of transit stops.
     */    public ArrayList<Transit> getByType(String type) {
        // Always returns a list: it is empty when realm is null, nothing matches or the query
        // throws.
        ArrayList<Transit> transitList = new ArrayList<>();
        if (realm != null) {
            try {
                RealmResults<Transit> transitStops = realm.where(Transit.class).equalTo("type", type).findAll();
                // Orders the results by the stored distanceTo value, ascending.
                transitStops.sort("distanceTo");

                // Fields are copied into fresh unmanaged Transit objects, so the list does not
                // depend on the open Realm; id is not copied and reads 0.
                for (Transit transit : transitStops) {
                    Transit dbTransit = new Transit();
                    dbTransit.setLatitude(transit.getLatitude());
                    dbTransit.setLongitude(transit.getLongitude());
                    dbTransit.setType(transit.getType());
                    dbTransit.setPath(transit.getPath());
                    dbTransit.setColor(transit.getColor());
                    dbTransit.setDistance(transit.getDistance());
                    dbTransit.setIcon(transit.getIcon());
                    dbTransit.setName(transit.getName());
                    dbTransit.setWidth(transit.getWidth());
                    transitList.add(dbTransit);
                }
            } catch (Exception ex) {
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "RealmDBStations: " + ex.getMessage());
            }
        }
        return transitList;
    }    /**
     * Creates Transit objects given a JSONArray of routes.
     *
     * @param data JSONArray containing an array of transit stops.
     * @param type Transit stop type.
     */    public void addRoutes(JSONArray data, String type) {
        // With null data or a null realm, storage is left untouched; otherwise every entry is
        // written in one transaction.
        if (realm != null && data != null) {
            try {
                realm.beginTransaction();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject route = data.getJSONObject(i);
                    // Route lines share the Transit table with stops, so their ids continue from
                    // the highest id of either kind.
                    long transitId = realm.where(Transit.class).maximumInt("id") + 1;

                    Transit transit = new Transit();
                    transit.setId((int) transitId);
                    transit.setName(route.isNull("name") ? "" : route.getString("name"));
                    transit.setColor(route.isNull("color") ? "" : route.getString("color"));
                    // Missing fields default to empty strings or a width of 0; the path string is
                    // stored as given, without parsing.
                    transit.setWidth(route.isNull("width") ? 0 : route.getDouble("width"));
                    transit.setPath(route.isNull("path") ? "" : route.getString("path"));
                    transit.setType(type);
                    realm.copyToRealm(transit);
                }
                realm.commitTransaction();
            } catch (Exception ex) {
                realm.cancelTransaction();
                Log.e("RealmDBRoutes", "RealmDBStations: " + ex.getMessage());
            }        }
    }}
