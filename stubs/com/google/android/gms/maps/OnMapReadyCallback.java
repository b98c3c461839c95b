// Stand-in for the Google Maps OnMapReadyCallback (the real library is not here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
