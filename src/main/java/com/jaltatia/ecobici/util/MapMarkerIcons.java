/*
 * Chooses map marker icons for stations from their kind, closed state and a count.
 * getStationMarker reads the notes field to pick plain station, TPV or custom-bitmap artwork,
 * passes the ride count or battery level by mode to the colour helpers, and swaps any null result
 * for a blank station icon; getCacIcon does the custom-bitmap part for Station objects. Both log
 * any exception and return whatever icon was set, possibly null.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.model.Station;

import java.io.File;

public class MapMarkerIcons {

	/**
	 * More than 4 gives green, exactly 0 red and 1 to 4 orange; a negative count matches no branch
	 * and returns null, which the caller turns into the blank icon.
	 */
	private static BitmapDescriptor getStationIcon(int bikes) {
		BitmapDescriptor icon = null;
		if (bikes > 4) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_green);
		} else if (bikes == 0) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_red);
		} else if (bikes < 5) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_orange);
		}
		return icon;
	}

	private static BitmapDescriptor getTpvIcon(int bikes) {
		BitmapDescriptor icon = null;
		if (bikes > 4) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_map_green);
		} else if (bikes == 0) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_map_red);
		} else if (bikes < 5) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_map_orange);
		}
		return icon;
	}

	public static BitmapDescriptor getStationMarker(Bike bike, String mode, Context ctx) {
		BitmapDescriptor icon = null;
		try {
			// Notes must match exactly, so "BIKE,TPV" takes the second branch; a mode other than
			// "BIKE" or "SLOT" leaves the icon null until the blank fallback.
			if (bike.getNotes().equals("BIKE")) {
				if (bike.getState() != null && bike.getState().equals("CLS")) {
					icon = BitmapDescriptorFactory.fromResource(R.drawable.station_map_black);
				} else {
					if (mode.equals("BIKE")) {
						icon = getStationIcon(bike.getRideCount());
					} else if (mode.equals("SLOT")) {
						icon = getStationIcon(bike.getBatteryLevel());
					}
				}
			} else if (bike.getNotes().equals("BIKE,TPV")) {
				if (bike.getState() != null && bike.getState().equals("CLS")) {
					icon = BitmapDescriptorFactory.fromResource(R.drawable.tpv_map_black);
				} else {
					if (mode.equals("BIKE")) {
						icon = getTpvIcon(bike.getRideCount());
					} else if (mode.equals("SLOT")) {
						icon = getTpvIcon(bike.getBatteryLevel());
					}
				}
			} else if (bike.getNotes().equals("CAC")) {
				// Custom icons are decoded from a file named after the display name under
				// unzipped/cacs in the app's private "filesdir" directory.
				icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(new File(ctx.getDir("filesdir", Context.MODE_PRIVATE) + "/unzipped/cacs/" + bike.getDisplayName()).getPath()));
			}
			if (icon == null) {
				icon = BitmapDescriptorFactory.fromResource(R.drawable.station_blank);
			}
		} catch (Exception ex) {
			Log.e("VeloMapFragment", "Error " + ex.toString());
		}
		return icon;
	}

	public static BitmapDescriptor getCacIcon(Station station, String mode, Context ctx) {
		BitmapDescriptor icon = null;
		try {
			if (station.getType().equals("CAC")) {
				icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(new File(ctx.getDir("filesdir", Context.MODE_PRIVATE) + "/unzipped/cacs/" + station.getIcon()).getPath()));
			}
			if (icon == null) {
				icon = BitmapDescriptorFactory.fromResource(R.drawable.station_blank);
			}
		} catch (Exception ex) {
			Log.e("VeloMapFragment", "Error " + ex.toString());
		}
		return icon;
	}
}
