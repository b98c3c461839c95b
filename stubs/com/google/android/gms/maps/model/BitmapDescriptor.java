// Stand-in for the Google Maps BitmapDescriptor (the real library is not here): the resource id or bitmap of an icon, equal by that image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object image;

    BitmapDescriptor(Object image) {
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && String.valueOf(image).equals(String.valueOf(((BitmapDescriptor) o).image));
    }

    @Override
    public int hashCode() {
        return String.valueOf(image).hashCode();
    }
}
