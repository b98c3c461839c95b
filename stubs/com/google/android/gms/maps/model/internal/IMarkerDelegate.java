// Stand-in for the Google Maps marker delegate contract that the info window binder IInfoWindowAdapter passes:
// a local binder only (Marker is one), so asInterface(IBinder) hands back the object itself.
package com.google.android.gms.maps.model.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMarkerDelegate extends IInterface {

    abstract class Stub extends Binder implements IMarkerDelegate {
        public IBinder asBinder() {
            return this;
        }

        public static IMarkerDelegate asInterface(IBinder iBinder) {
            // Plain cast; real AIDL stubs proxy remote binders.
            return (IMarkerDelegate) iBinder;
        }
    }
}
