/*
 * Logs the user in over OAuth2 on a worker thread, then fetches usage and invoice history with
 * Volley and shows both in a UsageListFragment. execute runs three steps in order. onPreExecute
 * shows a blocking progress dialog, doInBackground gets an access token by password grant or by
 * refreshing a stored refresh token, and onPostExecute rebuilds the drawer menu and starts
 * loadUsageHistory. Each request's success callback starts the next step: the usage JSON goes into
 * resultBundle, then loadInvoiceHistory adds the invoice JSON and hands the bundle to the
 * fragment. Tokens pass between steps through the MyPrefsFile preferences, which saveTokens writes
 * and buildUrl reads.
 */
package com.jaltatia.ecobici.util.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.MenuAdapter;
import com.jaltatia.ecobici.map.UsageListFragment;
import com.jaltatia.ecobici.model.LabeledCount;
import com.jaltatia.ecobici.util.EndpointConfig;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class HistoryLoader extends AsyncTask<String, Void, String> {

    /**
     * Selector values for buildUrl; any other value gives an empty URL.
     */
    private final int usageType = 1;
    private final int invoiceType = 2;
    private final String logTag = HistoryLoader.class.getSimpleName();
    private ProgressDialog progressDialog;
    /**
     * Latest response from either grant, set in doInBackground or refreshToken and passed to
     * saveTokens within the same call.
     */
    private OAuthJSONAccessTokenResponse tokenResponse;
    private SharedPreferences preferences;
    private Context context;
    private EndpointConfig apiConfig;
    private RequestQueue requestQueue;
    /**
     * Shared by the chained requests: the usage callback stores usageResponse here, and the
     * invoice callback adds invoiceResponse before the bundle becomes the fragment's arguments.
     */
    private Bundle resultBundle;

    /**
     * context must be a MainActivity, because later steps cast it. The dialog cannot be cancelled
     * by the user, so only showFragment, a null token or a failed history request closes it.
     */
    public HistoryLoader(Context context) {
        this.context = context;

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        preferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        apiConfig = new EndpointConfig(context.getApplicationContext());
        // Volley delivers the listener callbacks below on the main thread, so they can touch the
        // dialog and fragments directly.
        requestQueue = Volley.newRequestQueue(context);
        resultBundle = new Bundle();
    }

    private String buildUrl(int type) {
        EndpointConfig apiConfig = new EndpointConfig(context);
        // Falls back to an empty token if saveTokens has not run yet; the token goes out as a
        // query parameter appended to the endpoint URL.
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
            FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
            // Passing null with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the
            // history screen replaces the content with nothing left to go back to.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            ((MainActivity) context).setTitle(context.getResources().getString(R.string.usage_history));
            // On success the dialog is dismissed here, after the commit, so it stays up through
            // the token request and both history calls.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Called only after a token was obtained, so the drawer shows the logged-in menu.
     */
    private void populateDrawerMenu() {
        ArrayList<LabeledCount> drawerItems = ((MainActivity) context).getDrawerItems();
        ((MainActivity) context).getMenuTitles();

        // Needs at least ten drawer items, or remove throws. The entry at index 9 is dropped and a
        // logout entry is appended at the end, so a list of 12 stays at 12 with logout last.
        drawerItems.remove(9);
        drawerItems.add(new LabeledCount(context.getResources().getString(R.string.logout),
                R.drawable.ic_menu_logout));

        MenuAdapter adapter = new MenuAdapter(context, drawerItems);
        ((MainActivity) context).getDrawerList().setAdapter(adapter);
    }

    /**
     * Runs on a worker thread; credentials must hold at least two values, user name then password.
     * If not logged in and both are non-empty, it uses a password grant. If is_logged is set, it
     * uses a refresh grant with the stored refresh token and ignores the credentials. If not
     * logged in and a field is empty, it returns null without any network call.
     */
    @Override
    protected String doInBackground(String... credentials) {
        String token = null;
        String userName = credentials[0];
        String userPass = credentials[1];
        if (!preferences.getBoolean("is_logged", false) && !"".equals(userName) && !"".equals(userPass)) {
            try {
                OAuthClientRequest request = OAuthClientRequest.tokenLocation(apiConfig.getHost() + apiConfig.getRequestTokenPath())
                        .setGrantType(GrantType.PASSWORD).setClientId(apiConfig.getClientId()).setClientSecret(apiConfig.getClientSecret()).setUsername(userName).setPassword(userPass).buildBodyMessage();
                // Either OAuth exception is only printed, which leaves token null, so
                // onPostExecute takes the failure branch.
                tokenResponse = new OAuthClient(new URLConnectionClient()).accessToken(request);
                token = tokenResponse.getAccessToken();
            } catch (OAuthSystemException e) {
                e.printStackTrace();
            } catch (OAuthProblemException e) {
                e.printStackTrace();
            }
            if (token != null) {
                saveTokens(tokenResponse);
            }
        } else if (preferences.getBoolean("is_logged", false)) {
            token = refreshToken(preferences.getString("refresh_token", ""));
        }
        return token;
    }

    /**
     * Starts the history chain. Here the invoice request is queued only from this request's
     * success callback, so the two calls run one after the other.
     */
    public void loadUsageHistory() {
        String url;
        try {
            url = buildUrl(usageType);
            StringRequest usageHistoryRequest = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object usage) {
                    String resultUsageJson = (String) usage;
                    resultBundle.putString("usageResponse", resultUsageJson);
                    loadInvoiceHistory();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(logTag, "Error on load Usage History Call: " + error.toString());
                    // On failure the chain stops here: no invoice call is made and no fragment is
                    // shown.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            // A 30000 ms timeout with one retry and backoff multiplier 1: the first attempt waits
            // 30 s, and Volley grows the timeout by 30000 × 1, so the retry waits 60 s.
            usageHistoryRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
            requestQueue.add(usageHistoryRequest);
        } catch (Exception e) {
            // Catches exceptions thrown while building or queueing the request; network failures
            // arrive in the error listener instead.
            Log.e(logTag, "Error on load Usage History: " + e.toString());
        }
    }

    /**
     * Runs on the main thread with doInBackground's result. The drawer changes before history
     * loads, so it shows the logged-in menu even if the history calls later fail.
     */
    @Override
    protected void onPostExecute(String tokenRetrieved) {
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
     * Stores both tokens, the current time in millis as refresh_time, and is_logged true, which
     * sends the next doInBackground down the refresh branch. commit writes synchronously; a null
     * response writes nothing.
     */
    public void saveTokens(OAuthJSONAccessTokenResponse tokenResponse) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (tokenResponse != null) {
            editor.putString("access_token", tokenResponse.getAccessToken());
            editor.putString("refresh_token", tokenResponse.getRefreshToken());
            editor.putLong("refresh_time", Calendar.getInstance().getTimeInMillis());
            editor.putBoolean("is_logged", true);
            editor.commit();
        }
    }

    /**
     * On success saveTokens overwrites both stored tokens. On failure it returns null and leaves
     * preferences untouched, so is_logged stays true.
     */
    public String refreshToken(String refreshToken) {
        Log.d(logTag, "refreshToken");
        String token = null;
        try {
            OAuthClientRequest request = OAuthClientRequest.tokenLocation(apiConfig.getHost() + apiConfig.getRequestTokenPath()).setGrantType(GrantType.REFRESH_TOKEN)
                    .setClientId(apiConfig.getClientId()).setClientSecret(apiConfig.getClientSecret()).setRefreshToken(refreshToken).buildBodyMessage();
            tokenResponse = new OAuthClient(new URLConnectionClient()).accessToken(request);
            token = tokenResponse.getAccessToken();
        } catch (OAuthSystemException e) {
            e.printStackTrace();
        } catch (OAuthProblemException e) {
            e.printStackTrace();
        }
        if (token != null) {
            saveTokens(tokenResponse);
        }
        return token;
    }

    /**
     * Second step of the chain; only its success builds and shows the fragment, and its failure
     * only logs and dismisses the dialog.
     */
    public void loadInvoiceHistory() {

        String url;
        try {
            url = buildUrl(invoiceType);
            StringRequest invoiceHistoryRequest = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object invoice) {
                    String resultInvoiceJson = (String) invoice;
                    resultBundle.putString("invoiceResponse", resultInvoiceJson);
                    UsageListFragment usageListFragment = new UsageListFragment();
                    // resultBundle now holds both usageResponse and invoiceResponse when it is
                    // passed to setArguments.
                    usageListFragment.setArguments(resultBundle);
                    showFragment(usageListFragment);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(logTag, "Error on load Invoice History Call: " + error.toString());
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            // Same policy as the usage call: 30 s for the first attempt, then one retry at 60 s.
            invoiceHistoryRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
            requestQueue.add(invoiceHistoryRequest);
        } catch (Exception e) {
            Log.e(logTag, "Error on load Invoice History: " + e.toString());
        }
    }

    /**
     * Runs on the main thread before doInBackground, so the dialog is visible for the whole token
     * request.
     */
    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(context.getResources().getString(R.string.dialog_login_wait));
        progressDialog.show();
    }
}
