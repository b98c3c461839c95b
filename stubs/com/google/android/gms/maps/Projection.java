// Stand-in for the Google Maps Projection (the real library is not here): Web Mercator, 256 px tiles, camera
// target at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    /**
     * Uses only target and zoom; the real Projection also follows the camera's bearing and tilt.
     */
    public Point toScreenLocation(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * Math.pow(2, camera.zoom);
        int width = map.view == null ? 0 : map.view.getWidth(), height = map.view == null ? 0 : map.view.getHeight();
        return new Point((int) Math.round((x(point) - x(camera.target)) * scale + width / 2),
                (int) Math.round((y(point) - y(camera.target)) * scale + height / 2));
    }

    private static double x(LatLng p) {
        return p.longitude / 360;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return -Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
