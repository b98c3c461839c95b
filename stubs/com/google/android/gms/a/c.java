// Stand-in for the object wrapper contract that the first commit's info window binder s (maps.a.s) returns:
// a local binder only, so a(IBinder) hands back the object itself.
package com.google.android.gms.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface c extends IInterface {

    abstract class a extends Binder implements c {
        public IBinder asBinder() {
            return this;
        }

        public static c a(IBinder iBinder) {
            return (c) iBinder;
        }
    }
}
