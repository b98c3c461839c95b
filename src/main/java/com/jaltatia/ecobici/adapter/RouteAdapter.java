/*
 * Shows saved routes as list rows with an optional date header, the favorite name, the ride time
 * and the distance. Every field is set on each bind, so recycled rows carry nothing over from the
 * route they showed before.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.Route;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.List;

/**
 * Saved route rows, read with RouteController's mapping: startAddress holds the date, endAddress
 * the weekday, createdAt the ride time. A route with header 1 opens its date with a header row.
 */
public class RouteAdapter extends ArrayAdapter<Route> {

    public RouteAdapter(Context context, int resource, List<Route> routes) {
        // The resource id only reaches ArrayAdapter; getView always inflates route_row.
        super(context, resource, routes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.route_row, parent, false);
        }
        Route route = getItem(position);
        TextView header = (TextView) convertView.findViewById(R.id.route_header);
        // Any header value other than 1 hides the header, so only the route that opens a date
        // shows it, although its text is set either way.
        header.setVisibility(route.getHeader() == 1 ? View.VISIBLE : View.GONE);
        // The header shows the weekday first, then one space, then the date.
        header.setText(route.getEndAddress() + " " + route.getStartAddress());
        ((TextView) convertView.findViewById(R.id.route_name)).setText(route.getFavorite() == 1 ? route.getFavoriteName() : "");
        ((TextView) convertView.findViewById(R.id.route_time)).setText(FormatUtils.formatDuration(route.getCreatedAt()));
        ((TextView) convertView.findViewById(R.id.route_distance)).setText(FormatUtils.formatDistance(route.getDistance()));
        return convertView;
    }
}
