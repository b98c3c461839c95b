// Stand-in for the Google Maps Marker (the real library is not here): keeps what its options set; it is its own
// delegate for the info window binder (IMarkerDelegate), and opens its window through its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.internal.IMarkerDelegate;

/**
 * Is its own delegate binder here, while the real Marker wraps a separate IMarkerDelegate.
 */
public final class Marker extends IMarkerDelegate.Stub {
    private final GoogleMap map;
    private final MarkerOptions options;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        map.showInfoWindow(this, false);
    }

    public void remove() {
        hideInfoWindow();
        map.markers.remove(this);
    }
}
