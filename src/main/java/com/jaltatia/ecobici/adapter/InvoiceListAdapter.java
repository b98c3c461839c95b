/*
 * Turns each invoice record into a list row, reusing recycled rows, with a month header only on
 * the month's first invoice. The header text is set on every bind, and only its visibility depends
 * on the count, so a recycled row never keeps the previous invoice's header state.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.RideRecord;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.List;

/**
 * Invoice rows as InvoiceListFragment fills RideRecord: time holds the date, date the currency,
 * distance the amount; a count of 1 opens a month with its header.
 */
public class InvoiceListAdapter extends ArrayAdapter<RideRecord> {

    /**
     * The resource id only reaches ArrayAdapter; getView always inflates invoice_list_row itself.
     */
    public InvoiceListAdapter(Context context, int resource, List<RideRecord> invoices) {
        super(context, resource, invoices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is null only for a new row; a recycled row keeps its layout, and every field
        // below is set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.invoice_list_row, parent, false);
        }
        RideRecord invoice = getItem(position);
        TextView header = (TextView) convertView.findViewById(R.id.month_header);
        // Comparing through Integer.valueOf(1).equals accepts a null count without unboxing, and
        // such a row simply shows no header.
        header.setVisibility(Integer.valueOf(1).equals(invoice.getCount()) ? View.VISIBLE : View.GONE);
        header.setText(FormatUtils.formatMonthYear(invoice.getTime(), getContext()));
        ((TextView) convertView.findViewById(R.id.invoice_date)).setText(FormatUtils.formatFullDate(invoice.getTime(), getContext()));
        ((TextView) convertView.findViewById(R.id.invoice_amount)).setText(FormatUtils.formatCurrency(String.valueOf(invoice.getDistance()), invoice.getDate()));
        return convertView;
    }
}
