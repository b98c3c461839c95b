/*
 * Shows a user's bike usage history as a list built from the JSON string in the "usageResponse"
 * argument, and offers a menu item that switches to the invoice history. onCreate parses the JSON
 * into StationInfo objects, builds the UsageListAdapter, records the user as logged in in shared
 * preferences and asks MainActivity to refresh its menu. onCreateView attaches that adapter and
 * shows a no-data message for an empty list. Both JSON strings travel in the arguments of
 * whichever screen is shown, so each screen can rebuild the other.
 */
package com.jaltatia.ecobici.map;

import android.content.SharedPreferences;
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

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.UsageListAdapter;
import com.jaltatia.ecobici.model.StationInfo;
import com.jaltatia.ecobici.util.FormatUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageListFragment extends ListFragment {

    private final String tag = UsageListFragment.class.getSimpleName();
    private List<StationInfo> usages;
    /**
     * Month name of the previous entry; empty means no entry has been parsed yet.
     */
    private String lastDate = "";
    private UsageListAdapter adapter;
    /**
     * Created in onCreate and used only as the arguments of the invoice fragment in showInvoice.
     */
    private Bundle responseBundle;
    private ListView listView;
    /**
     * Null until onCreateView runs, so setupAdapter, when called from onCreate, cannot show the
     * empty message.
     */
    private RelativeLayout rootLayout;

    /**
     * Replaces this screen with the invoice history and passes both JSON strings on. Popping the
     * whole back stack first leaves the invoice fragment as the only entry. Exceptions are logged
     * rather than thrown.
     */
    private void showInvoice() {
        try {
            InvoiceListFragment invoiceListFragment = new InvoiceListFragment();
            responseBundle.putString("invoiceResponse", getArguments().getString("invoiceResponse"));
            responseBundle.putString("usageResponse", getArguments().getString("usageResponse"));
            invoiceListFragment.setArguments(responseBundle);
            FragmentActivity homeActivity = getActivity();
            FragmentManager fm = homeActivity.getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.container, invoiceListFragment).commit();
            getActivity().setTitle(getResources().getString(R.string.invoice_history));
        } catch (Exception e) {
            Log.e(tag, "Error on showInvoice: " + e.toString());
        }
    }

    /**
     * Installs the adapter and also marks the user as logged in on every run, even when the list
     * is empty.
     */
    private void setupAdapter() {
        try {
            adapter = new UsageListAdapter(getActivity(), android.R.id.list, usages);
            adapter.setNotifyOnChange(true);
            setListAdapter(adapter);
            if (usages != null) {
                if (usages.size() == 0) {
                    if (rootLayout != null) {
                        TextView noReg = (TextView) rootLayout.findViewById(R.id.no_reg);
                        noReg.setVisibility(View.VISIBLE);
                        noReg.setText(getActivity().getResources().getString(R.string.no_data));
                    }
                }
            }

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background; the flag is set before refreshMenu is called. If the host is not a
            // MainActivity, the cast below throws and is caught, after the flag has already been
            // saved.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("MyPrefsFile", getActivity().MODE_PRIVATE).edit();
            editor.putBoolean("is_logged",true);
            editor.apply();

            ((MainActivity) getActivity()).refreshMenu();

        } catch (Exception e) {
            Log.e(tag, "Error on Load Usage: " + e.toString());
        }
    }

    /**
     * Parses "usageHistory" into StationInfo objects. It stores stationStart via setName,
     * stationEnd via setAddress, dateStart via setDistrict and dateEnd via setStatus, and puts the
     * month-start marker into capacity.
     */
    private void parseUsages(String jsonResponse) {
        try {
            JSONObject jsonData = new JSONObject(jsonResponse);
            JSONArray usagesJsonArray = jsonData.getJSONArray("usageHistory");
            Log.d("JASON USAGES",""+usagesJsonArray);
            usages = new LinkedList<StationInfo>();
            for (int i = 0; i < usagesJsonArray.length(); i++) {
                StationInfo usage = new StationInfo();
                // isNull is true for missing keys and for JSON null, so such fields keep the
                // StationInfo defaults.
                if (!usagesJsonArray.getJSONObject(i).isNull("stationStart"))
                    usage.setName(usagesJsonArray.getJSONObject(i).getString("stationStart"));

                if (!usagesJsonArray.getJSONObject(i).isNull("stationEnd"))
                    usage.setAddress(usagesJsonArray.getJSONObject(i).getString("stationEnd"));

                if (!usagesJsonArray.getJSONObject(i).isNull("dateStart"))
                    usage.setDistrict(usagesJsonArray.getJSONObject(i).getString("dateStart"));

                if (!usagesJsonArray.getJSONObject(i).isNull("dateEnd"))
                    usage.setStatus(usagesJsonArray.getJSONObject(i).getString("dateEnd"));
                // 1 marks the first entry of a new month, 0 an entry of the same month as the previous one
                if(!lastDate.equals(""))
                {
                    // Unlike the checked reads above, getString throws for an entry without
                    // dateStart; the catch then ends parsing and keeps only the earlier entries.
                    // Example: dateStart values in May, June, June give capacities 1, 1, 0.
                    if(!lastDate.equals(FormatUtils.formatMonthName(usagesJsonArray.getJSONObject(i).getString("dateStart"), getContext())))
                    {
                        usage.setCapacity(1);
                    }
                    else
                    {
                        usage.setCapacity(0);
                    }
                }
                else
                {
                    usage.setCapacity(1);
                }

                // Each entry is compared with the one just before it, so a month is marked once
                // only if its entries sit together in the array.
                lastDate = FormatUtils.formatMonthName(usagesJsonArray.getJSONObject(i).getString("dateStart"), getContext());
                usages.add(usage);
            }
        } catch (JSONException jsonEx) {
            Log.e(tag, "Error on User Usage mapData: " + jsonEx.toString());
        }
    }

    /**
     * Runs after onCreate; the empty message is applied here because the layout exists only now.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(
                R.layout.user_info_list, container, false);
        listView = (ListView) rootLayout.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        if (usages != null) {
            if (usages.size() == 0) {
                TextView noReg = (TextView) rootLayout.findViewById(R.id.no_reg);
                noReg.setVisibility(View.VISIBLE);
                noReg.setText(getActivity().getResources().getString(R.string.no_data));
            }
        }
        return rootLayout;
    }



    /**
     * The menu is offered only because onCreate calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.user_usage_list, menu);
    }

    /**
     * show_invoice switches screens and consumes the event; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.show_invoice:
                showInvoice();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    /**
     * Parses the data and builds the adapter before any view exists. The "usageResponse" argument
     * must be present, as set by InvoiceListFragment.showUsageHistory.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        responseBundle = new Bundle();
        parseUsages(getArguments().getString("usageResponse"));
        setupAdapter();
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        // listView comes from onCreateView, which runs first; the rows are redrawn each time the
        // screen resumes.
        listView.invalidateViews();
        super.onResume();
    }

}
