/*
 * Keeps an access token in the MyPrefsFile shared preferences and fetches a new one when it is
 * missing or expired. getAccessToken calls requestToken synchronously when needed and then rereads
 * the preference; requestToken downloads JSON from the given url and stores the token fields with
 * the current time as refresh_time, which isTokenExpired compares against expires_in. A failed
 * request leaves stored values untouched, so the caller gets the old token or an empty string.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class TokenStore {
	private static final String TAG = TokenStore.class.getName();

	public static String getAccessToken(Context ctx,String url) {
		Log.d(TAG, "validateToken");
		SharedPreferences prefs = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		String token = prefs.getString("access_token", "");
		if (token.equals("")) {
			requestToken(ctx,url);
			token = prefs.getString("access_token", "");
		} else {
			if (isTokenExpired(ctx)) {
				requestToken(ctx,url);
				token = prefs.getString("access_token", "");
			}
		}
		return token;
	}

	public static boolean isTokenExpired(Context ctx) {
		Log.d(TAG, "validateTokenTime");
		SharedPreferences prefs = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		// expires_in is held in seconds, so 3600 becomes 3,600,000 ms; with nothing stored both
		// values are 0 and any elapsed time counts as expired.
		int expiresIn = prefs.getInt("expires_in", 0) * 1000;
		long refreshTime = prefs.getLong("refresh_time", 0);
		Calendar mycal = Calendar.getInstance();
		long currentMillis = mycal.getTimeInMillis();
		return ((currentMillis - refreshTime) > expiresIn);

	}

	public static void requestToken(Context ctx,String url) {
		Log.d(TAG, "requestToken");
		HttpDataFetcher fetcher = new HttpDataFetcher();
		try {
			JSONObject json = new JSONObject(fetcher.download(url));
			SharedPreferences prefs = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("access_token", json.getString("access_token"));
			edit.putString("token_type", json.getString("token_type"));
			edit.putString("scope", json.getString("scope"));
			edit.putInt("expires_in", json.getInt("expires_in"));
			Calendar mycal = Calendar.getInstance();
			long currentMillis = mycal.getTimeInMillis();
			edit.putLong("refresh_time", currentMillis);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "Unable to request : " + e.getMessage());
		}
	}



}
