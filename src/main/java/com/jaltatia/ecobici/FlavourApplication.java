/*
 * Adds a Tracker accessor on top of the shared base application state.
 */
package com.jaltatia.ecobici;

import com.google.android.gms.analytics.Tracker;

public class FlavourApplication extends BaseApplication {

    public Tracker getTracker() {
        return null;
    }

}
