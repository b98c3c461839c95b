// Stand-in for the Google Maps UiSettings (the real library is not here): keeps the flags; no controls are drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true, myLocationButton = true;

    /**
     * Only stored; no control is ever shown.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
