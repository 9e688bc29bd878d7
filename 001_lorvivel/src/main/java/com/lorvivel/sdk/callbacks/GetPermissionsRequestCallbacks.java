/*
 * Defines a Binder callback that carries, across processes, either a list of Permission objects or
 * a failure made of an optional Bundle and an int code. The receiving side subclasses Stub and
 * implements both methods. The calling side gets an instance from asInterface: the local object
 * when the binder lives in the same process, and a Proxy otherwise. Proxy writes each call into a
 * Parcel and sends it with transact. Stub.onTransact reads the fields back in the same order and
 * calls the implementation, so the codes, the descriptor and the field order must match on both
 * sides.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorvivel.sdk.object.Permission;

import java.util.List;

/**
 * The <code>GetPermissionsRequestCallbacks</code> interface is used as callback for satisfy request to get all {@link Permission}s that has been allowed and are now available.
 */
public interface GetPermissionsRequestCallbacks extends IInterface{

    void onSuccess(List<Permission> permissions) throws RemoteException;

    void onFailure(Bundle bundle, int code) throws RemoteException;

    static abstract class Stub extends Binder implements GetPermissionsRequestCallbacks{
        private static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks";
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailure = 2;

        public Stub(){
            // Registering the descriptor lets queryLocalInterface hand this object to callers in
            // the same process, which then skip Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static GetPermissionsRequestCallbacks asInterface(IBinder obj){
            if(obj == null)
                return null;

            // Returns non-null only for a binder created in this process under the same
            // descriptor.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if( iface !=null && iface instanceof GetPermissionsRequestCallbacks )
                return (GetPermissionsRequestCallbacks)iface;
            else
                return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code){
                case TRANSACTION_onSuccess :
                    // Throws unless the parcel starts with the interface token for DESCRIPTOR, as
                    // Proxy writes with writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    List<Permission> permissions;
                    // Reads the list written by writeTypedList. A null list sent by the proxy
                    // arrives as null.
                    permissions = data.createTypedArrayList(Permission.CREATOR);
                    this.onSuccess(permissions);
                    reply.writeNoException();
                    return true;
                 case TRANSACTION_onFailure :
                     data.enforceInterface(DESCRIPTOR);
                     Bundle bundle;
                     // A leading int tells whether a Bundle follows: 0 means null, and any other
                     // value means a Bundle is read next.
                     if( 0 != data.readInt() )
                         bundle = Bundle.CREATOR.createFromParcel(data);
                     else
                         bundle = null;

                     // The code is read after the Bundle, matching the order in which
                     // Proxy.onFailure writes them.
                     this.onFailure( bundle,
                         data.readInt()) ;
                     reply.writeNoException();
                     return true;
                 case INTERFACE_TRANSACTION:
                     reply.writeString(DESCRIPTOR);
                     return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements GetPermissionsRequestCallbacks {
            private IBinder mRemote;

            Proxy(IBinder remote){
                mRemote = remote;
            }

            @Override
            public IBinder asBinder(){
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }

            @Override
            public void onSuccess(List<Permission> permissions) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(permissions);

                    // Flags 0 makes this a synchronous call that blocks until the reply comes
                    // back.
                    mRemote.transact(TRANSACTION_onSuccess, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side. A reply written with
                    // writeNoException passes without error.
                    _reply.readException();
                } finally {
                    // Both parcels are returned to the pool even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(Bundle bundle,int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if( null != bundle ) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    }
                    else
                        _data.writeInt(0);
                    _data.writeInt(code);

                    mRemote.transact(TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
