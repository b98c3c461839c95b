/*
 * Static helpers for activities and views: setting the action bar title font, hiding the soft
 * keyboard, making SurfaceViews transparent, checking and prompting for network access, and
 * verifying Google Play services before initializing the maps library. The methods share no state.
 */
package com.jaltatia.ecobici.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.jaltatia.ecobici.R;

public class UiUtils {

	public static void applyTitleFont(Activity a) {
		// This runs only on API 12 and above. Only a view with the platform's action_bar_title id
		// gets the font; an action bar without one keeps its own.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			int actionBarTitle = a.getResources().getIdentifier("action_bar_title", "id", "android");
			TextView actionBarTitleTV = (TextView) a.findViewById(actionBarTitle);
			// The typeface is loaded from assets on every call rather than through
			// CachedTypefaceSpan's cache.
			Typeface boldTypeface = Typeface.createFromAsset(a.getAssets(), "fonts/gotham_bold.ttf");
			if (actionBarTitleTV != null) actionBarTitleTV.setTypeface(boldTypeface);
		}

	}

	/**
	 * A null view is ignored; otherwise the keyboard for that view's window is hidden.
	 */
	public static void hideKeyboard(View view, Context ctx) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Recurses into nested groups, which keep their own backgrounds; only SurfaceView leaves are
	 * set transparent.
	 */
	public static void clearBackgrounds(ViewGroup group) {
		int children = group.getChildCount();
		for (int i = 0; i < children; i++) {
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup) {
				clearBackgrounds((ViewGroup) view);
			} else if (view instanceof SurfaceView) {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available.
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}

	public static void showInternetDialog(final Context ctx) {
		AlertDialog.Builder networkDialog = new AlertDialog.Builder(ctx);
		networkDialog.setCancelable(true);
		networkDialog.setMessage(ctx.getResources().getString(R.string.internet_not_enabled));
		networkDialog.setTitle(ctx.getResources().getString(R.string.internet_settings));
		// The settings button opens the wireless settings screen; the cancel button and back-out
		// listeners do nothing beyond the dialog's own dismissal.
		networkDialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		networkDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		networkDialog.show();
	}


	public static boolean checkGoogleServices(Context mContext) {
		boolean isValid = false;
		if (mContext != null) {
			try {
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
				// Only SUCCESS counts as valid; any other status returns false without
				// initializing maps. If initialize throws after the check passed, the exception is
				// logged and true is still returned.
				switch (status) {
				case ConnectionResult.SUCCESS:
					isValid = true;
					break;
				}
				
				if(isValid){
					MapsInitializer.initialize(mContext.getApplicationContext());
				}
				
			} catch (Exception e) {
				Log.e("UtilsMain", "validateGoogleServices Error: " + e.toString());
			}
		}
		return isValid;
	}
}
