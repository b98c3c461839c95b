// Stand-in for the Google Maps CameraUpdate (the real library is not here): a new target and/or zoom (null/NaN keeps the old).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
