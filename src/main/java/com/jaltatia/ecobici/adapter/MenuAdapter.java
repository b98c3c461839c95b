/*
 * Binds the drawer's menu entries to rows of label and icon, inflating menu_list_item for new rows
 * and overwriting both fields on recycled ones.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.LabeledCount;

import java.util.ArrayList;

/**
 * Drawer rows: the entry's label and its icon drawable.
 */
public class MenuAdapter extends ArrayAdapter<LabeledCount> {

    public MenuAdapter(Context context, ArrayList<LabeledCount> items) {
        // Resource 0 is passed because getView inflates menu_list_item itself and never uses
        // ArrayAdapter's own view creation.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);
        }
        LabeledCount item = getItem(position);
        ((TextView) convertView.findViewById(R.id.menu_title)).setText(item.getLabel());
        ((ImageView) convertView.findViewById(R.id.menu_icon)).setImageResource(item.getIcon());
        return convertView;
    }
}
