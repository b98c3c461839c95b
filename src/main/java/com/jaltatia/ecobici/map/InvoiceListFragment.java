/*
 * Shows a user's invoice history as a list, built from the JSON string passed in the fragment
 * arguments under "invoiceResponse". onCreate parses that string into RideRecord objects and wraps
 * them in an InvoiceListAdapter. onCreateView then inflates the layout, attaches the same adapter
 * and shows a no-records message when the parsed list is empty. A menu item replaces this fragment
 * with a UsageListFragment and hands over both the invoice and usage JSON strings, so either
 * screen can rebuild the other from its own arguments.
 */
package com.jaltatia.ecobici.map;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.InvoiceListAdapter;
import com.jaltatia.ecobici.model.RideRecord;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceListFragment extends ListFragment {

    /**
     * Log tag for every message this fragment writes; its value is the simple name of RideRecord.
     */
    private final String tag = RideRecord.class.getSimpleName();
    private List<RideRecord> invoices;
    /**
     * Month name of the previously parsed entry; it stays empty until the first entry is parsed,
     * which is how parseInvoices recognises the first entry.
     */
    private String lastDate = "";
    private InvoiceListAdapter adapter;
    /**
     * Created in onCreate and filled only when switching to the usage screen, where it becomes the
     * new fragment's arguments.
     */
    private Bundle responseBundle;
    private ListView listView;
    /**
     * Assigned in onCreateView, so it is still null while onCreate runs.
     */
    private RelativeLayout rootLayout;

    /**
     * Replaces this screen with the usage history. Both JSON strings are copied from this
     * fragment's arguments so the usage screen can later switch back with the same data. Popping
     * the whole back stack first (null name plus INCLUSIVE) leaves the new fragment as the only
     * entry. Any exception is logged, not thrown.
     */
    private void showUsageHistory() {
        try {
            UsageListFragment usageListFragment = new UsageListFragment();
            responseBundle.putString("invoiceResponse", getArguments().getString("invoiceResponse"));
            responseBundle.putString("usageResponse", getArguments().getString("usageResponse"));
            usageListFragment.setArguments(responseBundle);
            FragmentActivity homeActivity = getActivity();
            FragmentManager fm = homeActivity.getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.container, usageListFragment).commit();
            getActivity().setTitle(getResources().getString(R.string.usage_history));
        } catch (Exception e) {
            Log.e(tag, "Error on show Usage: " + e.toString());
        }
    }

    /**
     * Builds the adapter over the parsed list and installs it as the list adapter. When called
     * from onCreate the root layout does not exist yet, so the empty-list message is skipped here
     * and set by onCreateView instead. A null list shows no message on either path.
     */
    private void setupAdapter() {
        try {
            adapter = new InvoiceListAdapter(getActivity(), android.R.id.list, invoices);
            adapter.setNotifyOnChange(true);
            setListAdapter(adapter);
            if (invoices != null) {
                if (invoices.size() == 0) {
                    if (rootLayout != null) {
                        TextView noReg = (TextView) rootLayout.findViewById(R.id.no_reg);
                        noReg.setVisibility(View.VISIBLE);
                        noReg.setText(getActivity().getResources().getString(R.string.no_reg_user_invoice));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error on load invoice: " + e.toString());
        }

    }

    /**
     * Parses the "invoiceHistory" array into a fresh list, copying each present field through
     * RideRecord setters: amount into setDistance, currencyId into setDate, date into setTime,
     * type into setLabel and status into setEncodedPath. A JSONException ends the loop and is
     * logged, leaving the entries parsed so far; if it happens before the array is read, invoices
     * keeps its earlier value.
     */
    private void parseInvoices(String jsonResponse) {
        try {
            JSONObject jsonData = new JSONObject(jsonResponse);
            JSONArray invoicesJsonArray = jsonData.getJSONArray("invoiceHistory");
            invoices = new LinkedList<RideRecord>();
            for (int i = 0; i < invoicesJsonArray.length(); i++) {
                RideRecord invoice = new RideRecord();
                // isNull is true both for a missing key and for a JSON null, so such fields leave
                // the RideRecord defaults untouched.
                if (!invoicesJsonArray.getJSONObject(i).isNull("id"))
                    invoice.setId(invoicesJsonArray.getJSONObject(i).getInt("id"));

                if (!invoicesJsonArray.getJSONObject(i).isNull("amount"))
                    invoice.setDistance(invoicesJsonArray.getJSONObject(i).getDouble("amount"));

                if (!invoicesJsonArray.getJSONObject(i).isNull("currencyId"))
                    invoice.setDate(invoicesJsonArray.getJSONObject(i).getString("currencyId"));

                if (!invoicesJsonArray.getJSONObject(i).isNull("date"))
                    invoice.setTime(invoicesJsonArray.getJSONObject(i).getString("date"));

                if (!invoicesJsonArray.getJSONObject(i).isNull("type"))
                    invoice.setLabel(invoicesJsonArray.getJSONObject(i).getString("type"));

                if (!invoicesJsonArray.getJSONObject(i).isNull("status"))
                    invoice.setEncodedPath(invoicesJsonArray.getJSONObject(i).getString("status"));

                // 1 marks the first entry of a new month, 0 an entry of the same month as the previous one
                if(!lastDate.equals(""))
                {
                    // Example: entries dated in March, March, April get counts 1, 0, 1, because
                    // only a change in the formatted month name sets 1. optString yields an empty
                    // string when date is absent.
                    if(!lastDate.equals(FormatUtils.formatMonthName(invoicesJsonArray.getJSONObject(i).optString("date"), getContext())))
                    {
                        invoice.setCount(1);
                    }
                    else
                    {
                        invoice.setCount(0);
                    }
                }
                else
                {
                    invoice.setCount(1);
                }

                // Updated after every entry, so each comparison is against the entry just before
                // it; a month is marked once only if its entries are adjacent in the array.
                lastDate = FormatUtils.formatMonthName(invoicesJsonArray.getJSONObject(i).optString("date"), getContext());
                invoices.add(invoice);
            }
        } catch (JSONException jsonEx) {
            Log.e(tag, "Error on User Invoice map data: " + jsonEx.toString());
        }
    }
    /**
     * Runs after onCreate, so the adapter and list already exist; the empty message is set here
     * because setupAdapter could not reach the view earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(
                R.layout.user_invoice_list, container, false);
        listView = (ListView) rootLayout.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        if (invoices != null) {
            if (invoices.size() == 0) {
                TextView noReg = (TextView) rootLayout.findViewById(R.id.no_reg);
                noReg.setVisibility(View.VISIBLE);
                noReg.setText(getActivity().getResources().getString(R.string.no_reg_user_invoice));
            }
        }
        return rootLayout;
    }



    /**
     * The menu is only offered because onCreate calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.user_invoice_list, menu);
    }

    /**
     * The show-usage item switches screens and consumes the event; every other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.show_usage:
                showUsageHistory();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    /**
     * Parsing and adapter setup happen before any view exists, so the data is ready when
     * onCreateView attaches the adapter. The "invoiceResponse" argument must be present;
     * UsageListFragment.showInvoice supplies it.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        responseBundle = new Bundle();
        parseInvoices(getArguments().getString("invoiceResponse"));
        setupAdapter();
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // listView is assigned in onCreateView, which runs before onResume; invalidateViews
        // redraws the rows each time the screen comes back.
        listView.invalidateViews();
        super.onResume();
    }
}
