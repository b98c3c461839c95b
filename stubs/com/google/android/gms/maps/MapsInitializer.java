// Stand-in for the Google Maps MapsInitializer (the real library is not here): there is nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public static int initialize(Context context) {
        // Returns SUCCESS without loading anything.
        return ConnectionResult.SUCCESS;
    }
}
