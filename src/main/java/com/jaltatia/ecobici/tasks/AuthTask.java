/*
 * Obtains OAuth2 access tokens in the background and stores them in the MyPrefsFile preferences.
 * It uses the password grant when a username and password are given, or the refresh grant when the
 * user is already marked as logged in. The third execute argument picks what follows a token:
 * LOGIN only closes the progress dialog, while any other value posts the JSON body from the
 * constructor to the matching incident endpoint through Volley, and LOGIN_USAGE also starts a
 * history load in onPostExecute. A token updates the drawer, and a failure reopens the login
 * dialog. Logout calls the server's logout URL on a plain thread, then clears stored tokens and
 * WebView cookies; the context must be a MainActivity for the drawer and fragment code.
 */
package com.jaltatia.ecobici.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.MenuAdapter;
import com.jaltatia.ecobici.incidence.IncidenceMainFragment;
import com.jaltatia.ecobici.model.LabeledCount;
import com.jaltatia.ecobici.util.EndpointConfig;
import com.jaltatia.ecobici.util.HttpDataFetcher;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.history.HistoryLoader;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask extends AsyncTask<String, String, String> {

    /**
     * Non-cancellable dialog shown by onPreExecute and logoutWithProgress. It is dismissed by
     * whichever of doInBackground, onPostExecute, the Volley listeners or the logout thread
     * reaches it, and each of them checks isShowing first, so a second dismiss is skipped.
     */
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Request body for sendIncident, left as an empty object by the one-argument constructor. It
     * is also handed to LoginDialog after a failure; inside doInBackground the String... parameter
     * of the same name hides it.
     */
    private JSONObject params = new JSONObject();
    /**
     * Set from the third execute argument in doInBackground and read again in onPostExecute on the
     * main thread.
     */
    private String incidentType = "";
    /**
     * Last token response from either grant; saveToken persists it once an access token string was
     * obtained.
     */
    private OAuthJSONAccessTokenResponse token;
    private EndpointConfig endpointConfig;
    private SharedPreferences sharedpreferences;

    /**
     * Used when no incident body is needed, such as a plain login; params stays an empty JSON
     * object.
     */
    public AuthTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        endpointConfig = new EndpointConfig(context.getApplicationContext());
        sharedpreferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * Carries the incident form that sendIncident posts as the request body.
     */
    public AuthTask(Context context, JSONObject params) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        this.params = params;
        sharedpreferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        endpointConfig = new EndpointConfig(context.getApplicationContext());
    }

    /**
     * Maps an incident type to its endpoint and appends the stored access token as a query
     * parameter. An unknown type leaves the base empty, so with the token "abc" the result is just
     * "?access_token=abc". It reads the token from preferences, so saveToken must have committed
     * it first.
     */
    private String buildIncidentUrl(String incidentType) {

        String incidenceURL = "";
        EndpointConfig endpointConfig;
        endpointConfig = new EndpointConfig(context);
        String access_token = sharedpreferences.getString("access_token", "");

        if ("INC_BIC".equals(incidentType)) {
            incidenceURL = endpointConfig.buildIncBicycleUrl();
        } else if ("INC_COMMENT".equals(incidentType)) {
            incidenceURL = endpointConfig.buildIncCommentUrl();
        } else if ("INC_LOST".equals(incidentType)) {
            incidenceURL = endpointConfig.buildIncLostCardUrl();
        } else if ("INC_UNREC".equals(incidentType)) {
            incidenceURL = endpointConfig.buildIncUnrecognizedBicUrl();
        } else if ("INC_STA".equals(incidentType)) {
            incidenceURL = endpointConfig.buildIncStationUrl();
        }
        incidenceURL = incidenceURL + "?access_token=" + access_token;
        return incidenceURL;
    }

    // Replaces the tenth drawer entry with a logout entry
    private void showLogoutMenu() {
        // The cast needs a MainActivity context, and remove(9) needs at least ten items or it
        // throws IndexOutOfBoundsException. The logout item is appended at the end, so it lands at
        // index 9 only when the list held exactly ten.
        ArrayList<LabeledCount> values = ((MainActivity) context).getDrawerItems();
        ((MainActivity) context).getMenuTitles();
        values.remove(9);
        values.add(new LabeledCount(context.getResources().getString(R.string.logout), R.drawable.ic_menu_logout));
        // A new adapter over the edited list is set so the drawer shows the change.
        MenuAdapter adapter = new MenuAdapter(context, values);
        ((MainActivity) context).getDrawerList().setAdapter(adapter);
    }
    @Override
    protected String doInBackground(String... params) {
        String retorno = null;
        // Expects three arguments: username, password and the action type; fewer throw
        // ArrayIndexOutOfBoundsException.
        String username = params[0];
        String password = params[1];
        incidentType = params[2];
        // The password grant is used whenever both fields are non-empty, as after a refused
        // refresh. Logged out with an empty field sends no request, returns null, and
        // onPostExecute reopens the login dialog.
        if (!"".equals(username) && !"".equals(password)) {
            try {
                // The password grant posts client id, client secret, username and password as a
                // form body to the host plus the token path.
                OAuthClientRequest tokenRequest = OAuthClientRequest.tokenLocation(endpointConfig.getHost() + endpointConfig.getRequestTokenPath()).setGrantType(GrantType.PASSWORD).setClientId(endpointConfig.getClientId()).setClientSecret(endpointConfig.getClientSecret()).setUsername(username).setPassword(password).buildBodyMessage();

                OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

                token = oAuthClient.accessToken(tokenRequest);
                retorno = token.getAccessToken();
            } catch (OAuthSystemException e) {
                e.printStackTrace();
            } catch (OAuthProblemException e) {
                e.printStackTrace();
            }
        } else {
            if(sharedpreferences.getBoolean("is_logged", false)){
                // refreshToken returns null when the request fails, so onPostExecute reopens the
                // login dialog.
                retorno = refreshToken(sharedpreferences.getString("refresh_token", ""));
            }
        }

        // saveToken must run before sendIncident, because buildIncidentUrl reads the access token
        // back from preferences.
        if (retorno != null) {
            saveToken(token);
            // Only the exact string LOGIN skips sendIncident; for incident types the progress
            // dialog stays up until a Volley listener dismisses it.
            if(!"LOGIN".equals(incidentType)){
                sendIncident(incidentType);
                Log.d("Token", "Send incident");
            }else{
                if (this.progressDialog.isShowing()) {
                    // For a plain login the dialog is closed here already, and onPostExecute
                    // checks isShowing before it dismisses again.
                    this.progressDialog.dismiss();
                }
            }
            
        }

        return retorno;
    }

    /**
     * Shows the wait message and starts the logout thread, which dismisses the dialog after tokens
     * and cookies are cleared.
     */
    public void logoutWithProgress() {
        this.progressDialog.setMessage(context.getResources().getString(R.string.dialog_login_wait));
        this.progressDialog.show();
        logout();
    }
    @Override
    protected void onPreExecute() {
        this.progressDialog.setMessage(context.getResources().getString(R.string.dialog_login_wait));
        this.progressDialog.show();
    }

    @Override
    protected void onPostExecute(String token) {
        // Here token is the String result of doInBackground, which hides the field of the same
        // name.
        if (token != null) {
            
            showLogoutMenu();
            if(incidentType.equals("LOGIN_USAGE")){
                Log.d("typeincident","equal: "+incidentType);
                // For LOGIN_USAGE a successful login goes on to load the usage history, with two
                // empty strings as arguments.
                new HistoryLoader(this.context).execute("","");
            }
            Log.d("Token", "Access Token retrieved");
        }else {
            // params here is the JSON body field, so the dialog receives the same action type and
            // form.
            new LoginDialog(context, incidentType, params, true).show();
            Log.d("Token", "No access token retrieved:");
        }

        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * A null response is ignored. commit writes synchronously, which the following sendIncident
     * call needs in order to read the new access token; refresh_time records the save moment in
     * epoch milliseconds.
     */
    public void saveToken(OAuthJSONAccessTokenResponse token) {
        if (token != null) {
            SharedPreferences pref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("access_token", token.getAccessToken());
            editor.putString("refresh_token", token.getRefreshToken());
            editor.putLong("refresh_time", Calendar.getInstance().getTimeInMillis());
            editor.putBoolean("is_logged", true);
            editor.commit();
        }
    }

    /**
     * Returns the new access token. On either caught exception it returns null, and the token field
     * keeps its earlier value. An empty argument is sent when is_logged is set but no refresh token
     * was stored.
     */
    public String refreshToken(String refreshToken) {
        String retorno = null;
        try {
            OAuthClientRequest tokenRequest = OAuthClientRequest.tokenLocation(endpointConfig.getHost() + endpointConfig.getRequestTokenPath()).setGrantType(GrantType.REFRESH_TOKEN).setClientId(endpointConfig.getClientId()).setClientSecret(endpointConfig.getClientSecret()).setRefreshToken(refreshToken).buildBodyMessage();

            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            token = oAuthClient.accessToken(tokenRequest);
            retorno = token.getAccessToken();
        } catch (OAuthSystemException e) {
            e.printStackTrace();
        } catch (OAuthProblemException e) {
            e.printStackTrace();
        }

        return retorno;
    }

    /**
     * Resets every stored token key and sets is_logged to false, so a later run with empty
     * credentials sends no refresh request.
     */
    public void clearTokens() {
        SharedPreferences pref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("access_token", "");
        editor.putString("refresh_token", "");
        editor.putLong("refresh_time", 0L);
        editor.putBoolean("is_logged", false);
        editor.commit();
    }

    public void logout() {
        // The blocking download runs on a separate thread, so the caller returns at once.
        Thread logout = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String url = endpointConfig.buildLogoutUrl();

                    HttpDataFetcher fetcher = new HttpDataFetcher();
                    // Tokens and cookies are cleared only if this download returns without
                    // throwing; otherwise the error is logged and the stored login remains.
                    fetcher.download(url);
                    clearTokens();
                    clearCookies();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.e("logout", "Error loging out");
                }
            }
        });
        logout.start();
    }

    /**
     * The request completes asynchronously, so doInBackground returns before the response arrives.
     * The response must carry "isProblemReported" and "ticketNumber"; a missing key goes to the
     * JSONException branch. The progress dialog is dismissed in finally for every parsed response,
     * and in the error listener, which also tells the user that the report was not sent.
     */
    void sendIncident(String incidentType){
        String url = buildIncidentUrl(incidentType);
        // A new request queue is created for every incident.
        RequestQueue queue = Volley.newRequestQueue(context);

        // With a non-null body, Volley's JsonObjectRequest sends a POST carrying the params form.
        JsonObjectRequest newRequest = new JsonObjectRequest(url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("isProblemReported")) {
                                AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.report_problem)).setMessage(context.getResources().getString(R.string.form_sended_successfully) + "\n" + response.getString("ticketNumber")).setCancelable(false)
                                        .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                IncidenceMainFragment fragment = new IncidenceMainFragment();
                                                android.support.v4.app.FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                                                // The whole back stack is popped, its first entry
                                                // included, and the container then shows a new
                                                // incidence screen.
                                                fragmentManager.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                                            }
                                        }).create();
                                alertDialog.show();
                            } else {
                                // A refused report still shows the ticket number the server
                                // returned.
                                AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.report_problem)).setMessage(context.getResources().getString(R.string.incidence_sent_error) + "\n" + response.getString("ticketNumber")).setCancelable(false)
                                        .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create();
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.report_problem)).setMessage(context.getResources().getString(R.string.incidence_sent_error) + "\n" + context.getResources().getString(R.string.error_incident)).setCancelable(false)
                                    .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
                            alertDialog.show();
                        }finally{
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.report_problem)).setMessage(context.getResources().getString(R.string.incidence_sent_error)).setCancelable(false)
                        .setPositiveButton(context.getResources().getString(R.string.ok), null).create().show();
            }
        });
        // Initial timeout of 30 s and one retry; with a backoff multiplier of 1.0 Volley adds the
        // current timeout to itself, so the retry waits up to 60 s.
        newRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0F));
        queue.add(newRequest);
    }
     void clearCookies(){
        // Creates the sync manager before the cookie manager is used, then removes every cookie in
        // the app's WebView store.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
