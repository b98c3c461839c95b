// Stand-in for the Play services LocationRequest (the real library is not here): only the fastest interval is used.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 1;
    long fastestInterval;

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * Ignored here; only setFastestInterval is kept, unlike the real request.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }
}
