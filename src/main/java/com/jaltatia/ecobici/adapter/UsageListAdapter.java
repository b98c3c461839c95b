/*
 * Shows one row per ride: the start station and start date above, the end station and end date
 * below, under a month header shown only on the month's first ride. Every field is set on each
 * bind, so recycled rows carry nothing over.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.StationInfo;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.List;

/**
 * Usage rows as UsageListFragment fills StationInfo: name and address hold the start and end
 * stations, district and status the start and end dates; a capacity of 1 opens a month with its
 * header.
 */
public class UsageListAdapter extends ArrayAdapter<StationInfo> {

    public UsageListAdapter(Context context, int resource, List<StationInfo> usages) {
        // The resource id only reaches ArrayAdapter; getView always inflates usage_list_row.
        super(context, resource, usages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.usage_list_row, parent, false);
        }
        StationInfo usage = getItem(position);
        TextView header = (TextView) convertView.findViewById(R.id.month_header);
        // Comparing through Integer.valueOf(1).equals accepts a null capacity, and such a row
        // simply hides the header.
        header.setVisibility(Integer.valueOf(1).equals(usage.getCapacity()) ? View.VISIBLE : View.GONE);
        // The month header and the start date both come from the start date, so a ride is listed
        // under the month in which it began.
        header.setText(FormatUtils.formatMonthYear(usage.getDistrict(), getContext()));
        ((TextView) convertView.findViewById(R.id.usage_start)).setText(usage.getName() + "\n" + FormatUtils.formatFullDate(usage.getDistrict(), getContext()));
        ((TextView) convertView.findViewById(R.id.usage_end)).setText(usage.getAddress() + "\n" + FormatUtils.formatFullDate(usage.getStatus(), getContext()));
        return convertView;
    }
}
