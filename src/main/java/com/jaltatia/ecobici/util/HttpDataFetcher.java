/*
 * Downloads a URL's body into a String over HttpURLConnection. If the download fails, it falls
 * back to the last body this instance fetched.
 */
package com.jaltatia.ecobici.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDataFetcher {
	private final String TAG = HttpDataFetcher.class.getName();
    /**
     * Kept per instance. A failed or non-200 call returns the last successful body of an earlier
     * call on this instance, or null if there was none.
     */
    private String lastResponse = null;

    public String download(String url) {
        Log.d(TAG, "GetHTTPData");
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTP 200 counts as success. Any other code is logged and leaves lastResponse
            // unchanged.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(
                        httpConnection.getInputStream());
                // InputStreamReader decodes with the platform default charset, whatever charset
                // the response declares.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line terminators and they are not added back, so a multi-line
                // body comes back joined into a single line.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                lastResponse = response.toString();
                httpConnection.disconnect();
            } else {
                Log.d(TAG, "getHTTPData: Error code " + (httpConnection.getResponseCode()));
            }

        } catch (MalformedURLException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        return lastResponse;
    }
}
