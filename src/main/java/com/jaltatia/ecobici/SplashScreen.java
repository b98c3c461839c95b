/*
 * Starts a station refresh and three zip downloads in the background, updates launch preferences,
 * then opens MainActivity after a delay and closes itself; the delay is longer on the first run.
 */
package com.jaltatia.ecobici;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.jaltatia.ecobici.tasks.StationRefreshTask;
import com.jaltatia.ecobici.tasks.ZipDownloadTask;
import com.jaltatia.ecobici.util.EndpointConfig;

public class SplashScreen extends Activity {
	
	final String welcomeKey = "welcomeScreenShown";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		new StationRefreshTask(getApplicationContext()).execute();
		EndpointConfig endpointConfig = new EndpointConfig(getApplicationContext());
		new ZipDownloadTask(getApplicationContext()).execute(endpointConfig.getCacsPath(), "v_cacs");
		new ZipDownloadTask(getApplicationContext()).execute(endpointConfig.getPublicTransportPath(), "v_pubtrans");
        new ZipDownloadTask(getApplicationContext()).execute(endpointConfig.getBikeLanePath(), "v_bikelane");
		
		final SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile", 0);
		// A missing key counts as a first run.
		Boolean firstRun = sharedPref.getBoolean(welcomeKey, true);
		SharedPreferences.Editor edit = sharedPref.edit();
        // Reset on every launch, not only the first.
        edit.putBoolean("show_pub_transports",false);
        edit.apply();
		int delayTime = 1500;

		// On a first run the splash stays 10000 ms instead of 1500, and clearing the welcome flag
		// makes later launches use the short delay.
		if (firstRun){
			delayTime = 10000;
			edit.putBoolean(welcomeKey, false);
			edit.putBoolean("is_logged", false);
            edit.apply();
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// This method will be executed once the timer is over 
				// Start your app main activity
				Intent i = new Intent(SplashScreen.this, MainActivity.class);
				// finish follows so Back from MainActivity does not return to the splash.
				startActivity(i);

				// close this activity
				finish();
			}
		}, delayTime);
	}
}
