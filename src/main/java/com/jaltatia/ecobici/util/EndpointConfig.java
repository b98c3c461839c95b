/*
 * Produces the app's service addresses from string resources, reading each one from the held
 * Context every time it is called. Most getters return one resource or a fixed path. The build
 * methods put getHost in front of those paths, and buildTokenUrl also adds the client credentials
 * as query parameters. The fixed REST paths end in access_token=, so a token value has to be
 * appended after them.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;

import com.jaltatia.ecobici.R;

public class EndpointConfig {

    private Context context;

    public EndpointConfig(Context context) {
        this.context = context;
    }

    public String getClientSecret() {
        return context.getString(R.string.client_secret_prod);
    }

    public String getHost() {
        return context.getString(R.string.host_prod);
    }

    public String getApiHost() {
        return context.getString(R.string.api_host_prod);
    }

    public String getRequestTokenPath() {
        return context.getString(R.string.request_token);
    }

    public String getStationsUrl() {
        return context.getString(R.string.url_stations);
    }

    public String getStatusUrl() {
        return context.getString(R.string.url_status);
    }

    /**
     * These paths are plain string literals, not resources, and no build method here adds a host
     * to them.
     */
    public String getCacsPath() {
        return "/api/v1/cacs?access_token=";
    }

    public String getBikeLanePath() {
        return "/api/v1/bikeLane?access_token=";
    }

    public String getPublicTransportPath() {
        return "/api/v1/publicTransport?access_token=";
    }

    public String getClientId() {
        return context.getString(R.string.client_id_prod);
    }

    /**
     * These are package-private, so code outside the package reaches these URLs only through the
     * build methods that add the host.
     */
    String getIncBicycleUrl() {
        return context.getString(R.string.url_inc_bicycle_en);
    }

    String getIncStationUrl() {
        return context.getString(R.string.url_inc_station_en);
    }

    String getIncCommentUrl() {
        return context.getString(R.string.url_inc_comment_en);
    }

    String getIncLostCardUrl() {
        return context.getString(R.string.url_inc_lostcard_en);
    }

    String getIncUnrecognizedBicUrl() {
        return context.getString(R.string.url_inc_unrecognized_bic_en);
    }

    String getUsageHistoryUrl() {
        return context.getString(R.string.url_usage_history);
    }

    String getInvoiceHistoryUrl() {
        return context.getString(R.string.url_invoice_history);
    }

    /**
     * The id and secret are appended without URL encoding, so they must already be valid inside a
     * query string. The result reads host, token path, then
     * ?client_id=…&client_secret=…&grant_type=client_credentials.
     */
    public String buildTokenUrl() {
        return new StringBuilder(this.getHost()).append(this.getRequestTokenPath()).append("?")
                .append("client_id").append("=").append(this.getClientId()).append("&")
                .append("client_secret").append("=").append(this.getClientSecret()).append("&")
                .append("grant_type").append("=").append("client_credentials")
                .toString();
    }

    /**
     * This is plain concatenation, so the resource path must supply any separator that the host
     * value lacks.
     */
    public String buildIncBicycleUrl() {
        return new StringBuilder(this.getHost()).append(this.getIncBicycleUrl()).toString();
    }

    public String buildIncStationUrl() {
        return new StringBuilder(this.getHost()).append(this.getIncStationUrl()).toString();
    }

    public String buildIncCommentUrl() {
        return new StringBuilder(this.getHost()).append(this.getIncCommentUrl()).toString();
    }

    public String buildIncLostCardUrl() {
        return new StringBuilder(this.getHost()).append(this.getIncLostCardUrl()).toString();
    }

    public String buildIncUnrecognizedBicUrl() {
        return new StringBuilder(this.getHost()).append(this.getIncUnrecognizedBicUrl()).toString();
    }

    public String buildUsageHistoryUrl() {
        return new StringBuilder(this.getHost()).append(this.getUsageHistoryUrl()).toString();
    }

    public String buildInvoiceHistoryUrl() {
        return new StringBuilder(this.getHost()).append(this.getInvoiceHistoryUrl()).toString();
    }

    /**
     * Unlike the other builders, it reads its path resource directly instead of going through a
     * getter.
     */
    public String buildLogoutUrl() {
        return new StringBuilder(this.getHost()).append(context.getString(R.string.url_logout)).toString();
    }
}
