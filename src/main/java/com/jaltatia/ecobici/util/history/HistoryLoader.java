package com.jaltatia.ecobici.util.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.o;
import android.util.Log;

import com.a.a.a.k;
import com.a.a.a.l;
import com.a.a.m;
import com.a.a.n;
import com.a.a.s;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.MenuAdapter;
import com.jaltatia.ecobici.map.UsageListFragment;
import com.jaltatia.ecobici.model.LabeledCount;
import com.jaltatia.ecobici.util.EndpointConfig;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.a.a.a.b.d;
import org.apache.a.a.a.c_2;
import org.apache.a.a.b.a.b;

/**
 * Gets a token in the background by login or refresh. It then loads usage history and invoice
 * history one after the other, and shows both in one fragment.
 */
public class HistoryLoader extends AsyncTask<String, Void, String> {

    private final int usageType = 1;
    private final int invoiceType = 2;
    private final String logTag = HistoryLoader.class.getSimpleName();
    private ProgressDialog progressDialog;
    private d tokenResponse;
    private SharedPreferences preferences;
    private Context context;
    private EndpointConfig apiConfig;
    private m requestQueue;
    private Bundle resultBundle;

    /**
     * context must be a MainActivity, because later steps cast it. The dialog cannot be cancelled
     * by the user, so only showFragment or a null token closes it.
     */
    public HistoryLoader(Context context) {
        this.context = context;

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        preferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        apiConfig = new EndpointConfig(context.getApplicationContext());
        requestQueue = l.a(context);
        resultBundle = new Bundle();
    }

    /**
     * Any type other than usageType or invoiceType returns an empty string. With no stored token,
     * the URL ends in "?access_token=".
     */
    private String buildUrl(int type) {
        EndpointConfig apiConfig = new EndpointConfig(context);
        String access_token = preferences.getString("access_token", "");
        String historyUrl = "";
        if (type == usageType) {
            historyUrl = apiConfig.buildUsageHistoryUrl() + "?access_token=" + access_token;
        } else if (type == invoiceType) {
            historyUrl = apiConfig.buildInvoiceHistoryUrl() + "?access_token=" + access_token;
        }
        return historyUrl;
    }

    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            o fragmentManager = ((MainActivity) context).e();
            fragmentManager.a(null, 1);
            fragmentManager.a().b(R.id.container, fragment).b();
            ((MainActivity) context).setTitle(context.getResources().getString(R.string.usage_history));
            // The dialog is dismissed only here, after the commit, so it stays up through the
            // token request and both history calls.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void populateDrawerMenu() {
        ArrayList<LabeledCount> arrayList = ((MainActivity) context).getDrawerItems();
        ((MainActivity) context).getMenuTitles();

        // Needs at least ten drawer entries. The entry at index 9 is removed and a logout entry is
        // added at the end, so later positions shift down by one.
        arrayList.remove(9);
        arrayList.add(new LabeledCount(context.getResources().getString(R.string.logout),
                R.drawable.ic_menu_login));

        MenuAdapter adapter = new MenuAdapter(context, arrayList);
        ((MainActivity) context).getDrawerList().setAdapter(adapter);
    }

    @Override
    protected String doInBackground(String... credentials) {
        String token = null;
        // Needs at least two arguments, user name then password. Fewer throws
        // ArrayIndexOutOfBoundsException.
        String userName = credentials[0];
        String userPass = credentials[1];
        // A new login happens only when not logged in and both credentials are non-empty. A
        // logged-in user gets a refresh instead, and every other case returns null.
        if (!preferences.getBoolean("is_logged", false) && !"".equals(userName) && !"".equals(userPass)) {
            try {
                org.apache.a.a.a.a.a request = org.apache.a.a.a.a.a.a(apiConfig.getHost() + apiConfig.getRequestTokenPath())
                        .a(org.apache.a.a.b.b.a.a.PASSWORD).a(apiConfig.getClientId()).b(apiConfig.getClientSecret()).c(userName).d(userPass).a();
                tokenResponse = new org.apache.a.a.a.b_2(new c_2()).a(request);
                token = tokenResponse.b();
            } catch (b e) {
                e.printStackTrace();
            } catch (org.apache.a.a.b.a.a e) {
                e.printStackTrace();
            }
            // Request errors are only printed, so token stays null and nothing is saved.
            if (token != null) {
                saveTokens(tokenResponse);
            }
        } else if (preferences.getBoolean("is_logged", false)) {
            token = refreshToken(preferences.getString("refresh_token", ""));
        }
        return token;
    }

    public void loadUsageHistory() {
        String url;
        try {
            url = buildUrl(usageType);
            // Only a successful usage response starts the invoice request. This way both responses
            // are in resultBundle before the fragment is built.
            k usageHistoryRequest = new k(0, url, new n.b() {
                @Override
                public void a(Object usage) {
                    String resultUsageJson = (String) usage;
                    resultBundle.putString("usageResponse", resultUsageJson);
                    loadInvoiceHistory();
                }
            }, new n.a() {
                @Override
                public void a(s error) {
                    Log.e(logTag, "Error on load Usage History Call: " + error.toString());
                }
            });
            usageHistoryRequest.a(new com.a.a.d(30000, 1, 1f));
            requestQueue.a(usageHistoryRequest);
        } catch (Exception e) {
            Log.e(logTag, "Error on load Usage History: " + e.toString());
        }
    }

    @Override
    protected void onPostExecute(String tokenRetrieved) {
        // A non-null token starts the drawer update and the history chain. Null only closes the
        // dialog.
        if(tokenRetrieved != null){
            populateDrawerMenu();
            loadUsageHistory();
            Log.d("Token", "Access Token retrieved");
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Log.d("Token", "No access token retrieved:");
        }

    }

    /**
     * A null response leaves preferences unchanged. refresh_time records the storing moment in
     * epoch milliseconds, and commit writes synchronously.
     */
    public void saveTokens(d tokenResponse) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (tokenResponse != null) {
            editor.putString("access_token", tokenResponse.b());
            editor.putString("refresh_token", tokenResponse.c());
            editor.putLong("refresh_time", Calendar.getInstance().getTimeInMillis());
            editor.putBoolean("is_logged", true);
            editor.commit();
        }
    }

    public String refreshToken(String refreshToken) {
        Log.d(logTag, "refreshToken");
        String token = refreshToken;
        try {
            org.apache.a.a.a.a.a request = org.apache.a.a.a.a.a.a(apiConfig.getHost() + apiConfig.getRequestTokenPath()).a(org.apache.a.a.b.b.a.a.REFRESH_TOKEN)
                    .a(apiConfig.getClientId()).b(apiConfig.getClientSecret()).e(refreshToken).a();
            tokenResponse = new org.apache.a.a.a.b_2(new c_2()).a(request);
            token = tokenResponse.b();
        } catch (b e) {
            e.printStackTrace();
        } catch (org.apache.a.a.b.a.a e) {
            e.printStackTrace();
        }
        if (token != null) {
            saveTokens(tokenResponse);
        }
        return token;
    }

    public void loadInvoiceHistory() {

        String url;
        try {
            url = buildUrl(invoiceType);
            k invoiceHistoryRequest = new k(0, url, new n.b() {
                @Override
                public void a(Object invoice) {
                    String resultInvoiceJson = (String) invoice;
                    resultBundle.putString("invoiceResponse", resultInvoiceJson);
                    UsageListFragment usageListFragment = new UsageListFragment();
                    // resultBundle now holds both usageResponse and invoiceResponse when it is
                    // passed to g.
                    usageListFragment.g(resultBundle);
                    showFragment(usageListFragment);
                }
            }, new n.a() {
                @Override
                public void a(s error) {
                    Log.e(logTag, "Error on load Invoice History Call: " + error.toString());
                }
            });
            invoiceHistoryRequest.a(new com.a.a.d(30000, 1, 1f));
            requestQueue.a(invoiceHistoryRequest);
        } catch (Exception e) {
            Log.e(logTag, "Error on load Invoice History: " + e.toString());
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the dialog is visible for the whole
        // token request.
        progressDialog.setMessage(context.getResources().getString(R.string.dialog_login_wait));
        progressDialog.show();
    }
}
