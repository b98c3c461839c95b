// Stand-in for the marker delegate contract that the first commit's info window binder s (maps.a.s) passes:
// a local binder only (Marker is one), so a(IBinder) hands back the object itself.
package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface f extends IInterface {

    abstract class a extends Binder implements f {
        public IBinder asBinder() {
            return this;
        }

        public static f a(IBinder iBinder) {
            return (f) iBinder;
        }
    }
}
