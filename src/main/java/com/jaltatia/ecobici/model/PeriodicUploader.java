/*
 * Refreshes station data about once a minute. The constructor builds a Handler on the calling
 * thread and posts refreshTask. Each run starts a new thread for StationRefreshTask and then
 * reposts itself after 60,000 ms, so the cycle continues as long as the Handler's looper runs. The
 * receiver's onReceive posts the same task at once, which starts another self-reposting cycle next
 * to the existing one.
 */
package com.jaltatia.ecobici.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jaltatia.ecobici.tasks.StationRefreshTask;
import com.jaltatia.ecobici.util.EndpointConfig;

/**
 * Runs StationRefreshTask repeatedly on a Handler. start posts the first run of refreshTask.
 */
public class PeriodicUploader {

    private static final String logTag = PeriodicUploader.class.getSimpleName();
    private String tokenUrl;
    Context context;
    private Handler handler;

    public PeriodicUploader(final Context context) {
        this.context = context;
        EndpointConfig endpointConfig = new EndpointConfig(this.context.getApplicationContext());
        tokenUrl = endpointConfig.buildTokenUrl();
        // Handler() binds to the looper of the constructing thread, so the constructor must run on
        // a thread that has a Looper; refreshTask runs on that thread.
        handler = new Handler();
        start();
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {


            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    new StationRefreshTask(context).execute();
                }
            };

            thread.start();

            // The 60 * 1000 = 60,000 ms delay counts from this run, not from when the refresh
            // thread finishes, so slow refreshes can overlap.
            handler.postDelayed(this, 60*1000);
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);

            handler.post(refreshTask);
        }
    };



    public void start(){
        handler.post(refreshTask);
    }



}
