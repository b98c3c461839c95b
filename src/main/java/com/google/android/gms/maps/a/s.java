package com.google.android.gms.maps.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for an info window adapter: each call passes an item across a process boundary
 * and returns a c.
 */
public interface s extends IInterface {
    com.google.android.gms.a.c b(com.google.android.gms.maps.model.a.f item) throws RemoteException;

    com.google.android.gms.a.c a(com.google.android.gms.maps.model.a.f item) throws RemoteException;

    /**
     * Local implementations extend this stub. Remote peers are reached through a_2, obtained via
     * a(IBinder).
     */
    public static abstract class a extends Binder implements s {

        /**
         * Client-side proxy. It marshals each call into a Parcel and sends it to the remote
         * binder.
         */
        private static class a_2 implements s {
            private IBinder a_4;

            a_2(IBinder iBinder) {
                this.a_4 = iBinder;
            }

            public IBinder asBinder() {
                return this.a_4;
            }

            public com.google.android.gms.a.c b(com.google.android.gms.maps.model.a.f item) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor checked by enforceInterface in
                    // onTransact, or the receiving side rejects the call.
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    IBinder iBinder = null;
                    if (item != null) {
                        iBinder = item.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // Code 2 is dispatched to b by onTransact. The codes on both sides must stay
                    // in step.
                    this.a_4.transact(2, data, reply, 0);
                    // Rethrows any exception the remote side wrote before the result is read.
                    reply.readException();
                    com.google.android.gms.a.c result = com.google.android.gms.a.c.a.a(reply.readStrongBinder());
                    return result;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public com.google.android.gms.a.c a(com.google.android.gms.maps.model.a.f item) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    // A null item is sent as a null binder.
                    IBinder iBinder = null;
                    if (item != null) {
                        iBinder = item.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // Code 1 is dispatched to a by onTransact.
                    this.a_4.transact(1, data, reply, 0);
                    reply.readException();
                    com.google.android.gms.a.c result = com.google.android.gms.a.c.a.a(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public a() {
            attachInterface(this, "com.google.android.gms.maps.internal.IInfoWindowAdapter");
        }

        /**
         * A null binder yields null. A binder living in this process returns its own
         * implementation directly, so no parcels are used.
         */
        public static s a(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.internal.IInfoWindowAdapter");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof s)) ? new a_2(iBinder) : (s) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            com.google.android.gms.a.c result;
            switch (code) {
                case 1:
                    data.enforceInterface("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    result = a(com.google.android.gms.maps.model.a.f.a.a(data.readStrongBinder()));
                    reply.writeNoException();
                    // A null result is written as a null binder.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                case 2:
                    data.enforceInterface("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    result = b(com.google.android.gms.maps.model.a.f.a.a(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                // This is the standard interface-descriptor query code; it is answered with the
                // descriptor only.
                case 1598968902:
                    reply.writeString("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
