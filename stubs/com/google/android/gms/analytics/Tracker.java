// Stand-in for Google Analytics' Tracker (the real library is not here): there is no analytics service, so screen
// names and hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit; the real Tracker dispatches it.
     */
    public void send(Map<String, String> hit) {
    }
}
