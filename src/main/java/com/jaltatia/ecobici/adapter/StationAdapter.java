/*
 * Builds one row per bike station from the adapter's own list, which is also the list that
 * ArrayAdapter draws from. getStations and getItems return that same list, so changes made through
 * them appear after notifyDataSetChanged. The count column follows displayMode, and the star
 * writes the flag back through a StationStore that is opened and closed on each click.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.event.FavoriteChangedEvent;
import com.jaltatia.ecobici.model.Bike;
import com.jaltatia.ecobici.storage.StationStore;
import com.jaltatia.ecobici.util.AppServices;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.ArrayList;

/**
 * Station rows: name, distance, and bikes (display mode 0) or slots (mode 1). The adapter keeps
 * its own copy of the list it is given. The star toggles the station's favorite flag in the store
 * and posts a FavoriteChangedEvent.
 */
public class StationAdapter extends ArrayAdapter<Bike> {
    private final int resource;
    private final ArrayList<Bike> stations;
    /**
     * Any value other than 1 shows the ride count.
     */
    private Integer displayMode;

    public StationAdapter(Context context, int resource, ArrayList<Bike> stations, Integer displayMode) {
        // The copy is made here and passed to the private constructor, so super and the stations
        // field share one list.
        this(context, resource, displayMode, new ArrayList<Bike>(stations));
    }

    private StationAdapter(Context context, int resource, Integer displayMode, ArrayList<Bike> stations) {
        super(context, resource, stations);
        this.resource = resource;
        this.stations = stations;
        this.displayMode = displayMode;
    }

    /**
     * Takes effect on the next getView only; visible rows change after notifyDataSetChanged.
     */
    public void setDisplayMode(Integer displayMode) {
        this.displayMode = displayMode;
    }

    public ArrayList<Bike> getStations() {
        return stations;
    }

    public ArrayList<Bike> getItems() {
        return stations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final Bike station = getItem(position);
        ((TextView) convertView.findViewById(R.id.station_name)).setText(station.getSerial());
        ((TextView) convertView.findViewById(R.id.station_distance)).setText(FormatUtils.formatDistance(station.getDistanceRidden()));
        // Bikes are kept as the ride count and slots as the battery level, as the map reads them.
        ((TextView) convertView.findViewById(R.id.station_count)).setText(String.valueOf(
                displayMode == 1 ? station.getBatteryLevel() : station.getRideCount()));
        CheckBox favorite = (CheckBox) convertView.findViewById(R.id.station_favorite);
        // The star is set on every bind, so a recycled row never shows the previous station's
        // flag.
        favorite.setChecked(station.getFavorite() == 1);
        // Each bind replaces the listener, so a click always acts on the station captured for this
        // position.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1 means favorite; 0 becomes 1 and 1 becomes 0, and any other value also becomes
                // 1.
                station.setFavorite(station.getFavorite() == 1 ? 0 : 1);
                // The store is opened and closed inside the click, so no connection stays open
                // between clicks.
                StationStore stationStore = new StationStore(getContext());
                stationStore.updateStation(station);
                stationStore.close();
                // Redraws the rows from the in-memory station, which already holds the new flag.
                notifyDataSetChanged();
                AppServices.getApiClient().post(new FavoriteChangedEvent());
            }
        });
        return convertView;
    }
}
