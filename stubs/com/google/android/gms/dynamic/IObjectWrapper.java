// Stand-in for the Play services object wrapper contract that the info window binder IInfoWindowAdapter returns:
// a local binder only, so asInterface(IBinder) hands back the object itself.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IObjectWrapper extends IInterface {

    abstract class Stub extends Binder implements IObjectWrapper {
        public IBinder asBinder() {
            return this;
        }

        /**
         * Casts directly here; the real one proxies remote binders.
         */
        public static IObjectWrapper asInterface(IBinder iBinder) {
            return (IObjectWrapper) iBinder;
        }
    }
}
