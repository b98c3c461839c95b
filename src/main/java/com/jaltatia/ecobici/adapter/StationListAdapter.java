/*
 * Shows public transport stops as rows of name and distance, inflating whatever layout id the
 * constructor received.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.Transit;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.ArrayList;

/**
 * Public transport rows: stop name and distance. getItems is the list the rows show.
 */
public class StationListAdapter extends ArrayAdapter<Transit> {
    private final int resource;
    private final ArrayList<Transit> items;

    public StationListAdapter(Context context, int resource, ArrayList<Transit> items) {
        super(context, resource, items);
        this.resource = resource;
        // Keeps the caller's list rather than a copy, and ArrayAdapter draws from the same list,
        // so getItems both reflects and can change what the rows show.
        this.items = items;
    }

    public ArrayList<Transit> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The given layout must contain the transport_name and transport_distance text views,
            // or the lookups below return null.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Transit transit = getItem(position);
        ((TextView) convertView.findViewById(R.id.transport_name)).setText(transit.getName());
        ((TextView) convertView.findViewById(R.id.transport_distance)).setText(FormatUtils.formatDistance(transit.getDistance()));
        return convertView;
    }
}
