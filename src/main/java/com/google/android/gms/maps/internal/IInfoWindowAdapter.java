/*
 * Defines the binder contract through which another process asks this one for a marker's info
 * window or its contents, getting back an IObjectWrapper or null. A caller gets an implementation
 * from Stub.asInterface: an object in this process is returned directly, and a remote one is
 * wrapped in Proxy. Proxy writes the interface token and the marker's binder into a Parcel and
 * sends it under code 1 for the window or code 2 for the contents, then reads the wrapper binder
 * from the reply. On the receiving side, Stub.onTransact checks the token, rebuilds the marker,
 * calls the local method and writes the result. The descriptor string and both codes must match on
 * the two ends.
 */
package com.google.android.gms.maps.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.internal.IMarkerDelegate;

/**
 * Binder contract for an info window adapter: each call passes an item across a process boundary
 * and returns an IObjectWrapper.
 */
public interface IInfoWindowAdapter extends IInterface {
    /**
     * Travels as transaction code 2; a failure on the far side comes back as a RemoteException, or
     * as the exception that readException rethrows.
     */
    IObjectWrapper getInfoContents(IMarkerDelegate item) throws RemoteException;

    /**
     * Travels as transaction code 1, which case 1 in onTransact handles.
     */
    IObjectWrapper getInfoWindow(IMarkerDelegate item) throws RemoteException;

    /**
     * Local implementations extend this stub. Remote peers are reached through Proxy, obtained via
     * asInterface(IBinder).
     */
    public static abstract class Stub extends Binder implements IInfoWindowAdapter {

        /**
         * Client-side proxy. It marshals each call into a Parcel and sends it to the remote
         * binder.
         */
        private static class Proxy implements IInfoWindowAdapter {
            /**
             * Every transact goes to this binder, and asBinder hands it back so the proxy can be
             * sent on or compared.
             */
            private IBinder mRemote;

            /**
             * Only asInterface creates proxies, and only after finding no local implementation
             * under the descriptor.
             */
            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IObjectWrapper getInfoContents(IMarkerDelegate item) throws RemoteException {
                // Both parcels come from a pool: data carries the request and reply receives the
                // answer, and the finally block recycles both.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor checked by enforceInterface in
                    // onTransact, or the receiving side rejects the call.
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    // The marker is sent as its binder rather than by value, so the receiver calls
                    // back into the same marker object.
                    IBinder iBinder = null;
                    if (item != null) {
                        iBinder = item.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // Code 2 is dispatched to getInfoContents by onTransact. The codes on both
                    // sides must stay in step.
                    this.mRemote.transact(2, data, reply, 0);
                    // Rethrows any exception the remote side wrote before the result is read.
                    reply.readException();
                    IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public IObjectWrapper getInfoWindow(IMarkerDelegate item) throws RemoteException {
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
                    // Code 1 is dispatched to getInfoWindow by onTransact.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor, so queryLocalInterface in asInterface finds
         * it and callers in the same process skip Proxy.
         */
        public Stub() {
            attachInterface(this, "com.google.android.gms.maps.internal.IInfoWindowAdapter");
        }

        /**
         * A null binder yields null. A binder living in this process returns its own
         * implementation directly, so no parcels are used.
         */
        public static IInfoWindowAdapter asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.internal.IInfoWindowAdapter");
            // The instanceof check covers an unrelated interface registered under the same
            // descriptor; in that case, or when nothing local is found, a Proxy is returned.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IInfoWindowAdapter)) ? new Proxy(iBinder) : (IInfoWindowAdapter) queryLocalInterface;
        }

        /**
         * The stub is itself the binder that is handed to peers.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming transaction; returning true tells the
         * binder framework that the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            IObjectWrapper result;
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the caller's token differs,
                    // so a mismatched call never reaches getInfoWindow.
                    data.enforceInterface("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    result = getInfoWindow(IMarkerDelegate.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception header must come before the result, because the Proxy's
                    // readException reads it first.
                    reply.writeNoException();
                    // A null result is written as a null binder.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                case 2:
                    data.enforceInterface("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    result = getInfoContents(IMarkerDelegate.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                // This is the standard interface-descriptor query code; it is answered with the
                // descriptor only.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.maps.internal.IInfoWindowAdapter");
                    return true;
                default:
                    // Codes that are neither 1, 2 nor the descriptor query go to Binder's own
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
