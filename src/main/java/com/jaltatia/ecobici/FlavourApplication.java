package com.jaltatia.ecobici;

import com.google.android.gms.analytics.d;

public class FlavourApplication extends BaseApplication {

    /**
     * This flavour has no tracker, so callers of getTracker must handle null.
     */
    public d getTracker() {
        return null;
    }

}
