/*
 * Refreshes bike station data in the background. It gets an access token, downloads the station
 * list when the local store says it needs a refresh, then downloads station statuses and saves
 * them. Each download reads a JSON array from a named key of the response, and station names may
 * get their id as a prefix depending on the build flavour. Saving statuses sends a local
 * statusRefreshed broadcast, and when the task finishes it hides the optional progress bar and
 * posts a StatusUpdatedEvent on the application bus. The context is held in a static field shared
 * by all instances and used by the static helpers.
 */
package com.jaltatia.ecobici.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.jaltatia.ecobici.BaseApplication;
import com.jaltatia.ecobici.BuildConfig;
import com.jaltatia.ecobici.event.StatusUpdatedEvent;
import com.jaltatia.ecobici.storage.StationStore;
import com.jaltatia.ecobici.util.EndpointConfig;
import com.jaltatia.ecobici.util.HttpDataFetcher;
import com.jaltatia.ecobici.util.TokenStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationRefreshTask extends AsyncTask<String, String, Void> {


    private boolean running = true;
    private static Context context;
    private ProgressBar progressBar;
    private static final String TAG = StationRefreshTask.class.getName();

    public StationRefreshTask(Context context) {
        this.context = context;
        this.progressBar = null;
    }

    public StationRefreshTask(Context context, ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;
    }

    /**
     * Returns the array under name in the downloaded JSON, or null if the download, the parse or
     * the key lookup throws; the error is only logged.
     */
    private static JSONArray requestArray(String name, String url) {
        JSONArray array = null;

        HttpDataFetcher fetcher = new HttpDataFetcher();
        try {
            String json = fetcher.download(url);
            JSONObject object = new JSONObject(json);
            array = object.getJSONArray(name);
        } catch (Exception e) {
            Log.e(TAG, "Unable to request : " + e.getMessage());
        }

        return array;
    }

    private static void broadcastRefreshed() {
        Log.d("sender", "Broadcasting message: statusRefreshed");
        Intent intent = new Intent("statusRefreshed");
        intent.putExtra("message", "Status refreshed!");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Closes the store on both paths and broadcasts only after a successful update; the elapsed
     * time is logged in milliseconds.
     */
    private static void saveStatuses(JSONArray array) {
        long startTime = SystemClock.uptimeMillis();
        StationStore store = new StationStore(context);
        try {
            store.updateStations(array);
            store.close();
            broadcastRefreshed();
        } catch (Exception e) {
            store.close();
            Log.e("loadStatus", "Unable to request Stations's Status: " + e);
        }

        long endTiem = SystemClock.uptimeMillis();

        Log.d(TAG, "Excution time: " + (endTiem - startTime) + " ms");
    }

    /**
     * Returns true when the request failed, not when it succeeded. A null array from requestArray
     * throws when used below and is caught, so it also counts as a failure.
     */
    private boolean requestStations(String token) {
        boolean failed = false;
        StationStore store = new StationStore(context);
        try {
            if (store.needsRefresh()) {
                EndpointConfig endpointConfig = new EndpointConfig(context.getApplicationContext());
                // The token is appended directly after the stations path.
                String url = new StringBuilder(endpointConfig.getApiHost()).append(endpointConfig.getStationsUrl()).append(token).toString();
                JSONArray array = requestArray("stations", url);
                // Some city builds prefix each station name with its id
                if(BuildConfig.FLAVOR.matches("ecobicimalmo")){
                    // The flavour "ecobicimex" matches neither pattern, so names are stored
                    // unchanged here.
                    for(int i = 0; i < array.length();i++){
                        // A station with id 12 named "Centro" becomes "12 Centro".
                        array.getJSONObject(i).put("name",array.getJSONObject(i).get("id")+" "+array.getJSONObject(i).get("name"));
                    }
                } else if(BuildConfig.FLAVOR.matches("ecobicizaragoza")){
                    for(int i = 0; i < array.length();i++){
                        // Here the same station becomes "12 - Centro".
                        array.getJSONObject(i).put("name",array.getJSONObject(i).get("id")+" - "+array.getJSONObject(i).get("name"));
                    }
                }
                // The edited array is serialized back to a string for the store.
                store.createStationsFromJson(array.toString());
            }
            store.close();
        } catch (Exception e) {
            store.close();
            Log.e("requestStations", "Unable to request Stations: " + e);
            failed = true;
        }

        return failed;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String token_url = new EndpointConfig(context.getApplicationContext()).buildTokenUrl();
            String token = TokenStore.getAccessToken(context.getApplicationContext(), token_url);

            // A failed station request is tried once more; the second result is ignored, and
            // statuses are requested either way.
            if (requestStations(token)) {
                requestStations(token);
            }

            requestStatus(token);
        } catch (Exception e) {
            Log.e("onCreate", "Error validating token");
        }
        return null;
    }

    /**
     * Called from onPostExecute on the main thread; it hides the progress bar only if one was
     * given and it is visible.
     */
    protected void onRefreshDone(Void result) {
        super.onPostExecute(result);
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }

        BaseApplication.getInstance().getBus().post(new StatusUpdatedEvent());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        running = false;
    }

    @Override
    protected void onPostExecute(Void result) {
        onRefreshDone(result);
    }

    /**
     * Same URL pattern as requestStations with the status path. doInBackground does not read the
     * returned failure flag.
     */
    public boolean requestStatus(String token) {
        boolean failed = false;

        try {
            EndpointConfig endpointConfig = new EndpointConfig(context.getApplicationContext());
            String url = new StringBuilder(endpointConfig.getApiHost()).append(endpointConfig.getStatusUrl()).append(token).toString();
            JSONArray array = requestArray("stationsStatus", url);
            saveStatuses(array);
        } catch (Exception e) {
            Log.e("requestStatus", "Unable to request Status: " + e);
            failed = true;
        }

        return failed;
    }
}
