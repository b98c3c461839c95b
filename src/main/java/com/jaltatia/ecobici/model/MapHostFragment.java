/*
 * Hosts a Google map fragment and hands its freshly built view to an optional listener before
 * returning it. The listener field has to be set before onCreateView runs, or the callback is
 * skipped.
 */
package com.jaltatia.ecobici.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MapHostFragment extends SupportMapFragment {

    public ViewReadyListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = super.onCreateView(inflater, container, savedInstanceState);
        // Called synchronously during view creation, so the view has no parent yet and the map may
        // not be ready.
        if (listener != null) {
            listener.onViewReady(parent);
        }
        return parent;
    }

    public static abstract class ViewReadyListener {
        public abstract void onViewReady(View layout);
    }
}
