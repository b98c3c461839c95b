// Stand-in for the Google Maps GoogleMap (the real library is not here; no tiles are drawn). It keeps its markers,
// polylines, camera, listeners and my-location flag. The info window adapter is handed on through the binder
// contract IInfoWindowAdapter; a shown info window's view is added to the map view, and tapping it or the map view
// calls the info-window / map click listener (a map tap reports the camera target).
package com.google.android.gms.maps;

import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.internal.IInfoWindowAdapter;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.internal.IMarkerDelegate;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    // What is on the map, in the order added.
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    FrameLayout view;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private IInfoWindowAdapter infoWindowAdapter;
    private Marker shownMarker;
    private View shownView;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    void attach(FrameLayout view) {
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfoWindow(shownMarker, false);
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(camera.target);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition.Builder().target(update.target != null ? update.target : camera.target)
                .zoom(Math.min(21, Float.isNaN(update.zoom) ? camera.zoom : update.zoom)).build();
    }

    /**
     * Jumps at once here; the real map animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored and the callback is never called here. The real map tells the
     * callback when the move finishes or is cancelled.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /**
     * No location permission is checked here; the real map throws a SecurityException when it is
     * missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Stored but never called here; the real map calls it when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter == null ? null : IInfoWindowAdapter.Stub.asInterface(new IInfoWindowAdapter.Stub() {
            public IObjectWrapper getInfoWindow(IMarkerDelegate item) {
                return wrap(adapter.getInfoWindow((Marker) item));
            }

            public IObjectWrapper getInfoContents(IMarkerDelegate item) {
                return wrap(adapter.getInfoContents((Marker) item));
            }
        });
    }

    private static IObjectWrapper wrap(final View view) {
        return view == null ? null : new Wrapped(view);
    }

    private static final class Wrapped extends IObjectWrapper.Stub {
        final View view;

        Wrapped(View view) {
            this.view = view;
        }
    }

    // How a marker opens (show) or closes its info window: one window at a time; the adapter's window, else its
    // contents, is shown in the map view.
    public void showInfoWindow(final Marker marker, boolean show) {
        if (marker == null || (!show && marker != shownMarker)) {
            return;
        }
        if (shownView != null && shownView.getParent() != null) {
            ((ViewGroup) shownView.getParent()).removeView(shownView);
        }
        shownMarker = show ? marker : null;
        shownView = null;
        if (show && infoWindowAdapter != null && view != null) {
            IObjectWrapper window;
            try {
                window = infoWindowAdapter.getInfoWindow(marker);
                window = window != null ? window : infoWindowAdapter.getInfoContents(marker);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            if (window == null) {
                return;
            }
            shownView = ((Wrapped) window).view;
            view.addView(shownView);
            shownView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
    }
}
