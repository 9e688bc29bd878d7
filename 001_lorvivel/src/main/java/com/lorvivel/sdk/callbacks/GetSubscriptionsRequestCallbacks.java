/*
 * Defines a Binder callback that delivers across processes either the list of AppSubscription
 * objects or a failure made of an optional Bundle and an int code. The implementing side extends
 * Stub and receives calls through onTransact. The caller wraps the binder with asInterface and
 * gets the Stub itself in the same process, or a Proxy that marshals each call into a Parcel
 * otherwise. The Stub reads the parcel back in exactly the order the Proxy wrote it, so any change
 * to the arguments has to be made on both sides together.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorvivel.sdk.object.AppSubscription;

import java.util.List;

/**
 * The <code>GetSubscriptionsRequestCallbacks</code> interface is used as callback for satisfy request to get all {@link AppSubscription}s that are now enabled.
 */
public interface GetSubscriptionsRequestCallbacks extends IInterface{

    void onSuccess(List<AppSubscription> subscriptions) throws RemoteException;

    void onFailure(Bundle bundle, int code) throws RemoteException;

    static abstract class Stub extends Binder implements GetSubscriptionsRequestCallbacks{
        private static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks";
        /**
         * Transaction codes shared by Proxy and onTransact. Renumbering one side alone sends calls
         * to the wrong method.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailure = 2;

        public Stub(){
            // Lets asInterface find this object through queryLocalInterface when caller and
            // implementation share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static GetSubscriptionsRequestCallbacks asInterface(IBinder obj){
            if(obj == null)
                return null;

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // A local match is used directly; any other binder, including one from another
            // process, is wrapped in a Proxy.
            if( iface !=null && iface instanceof GetSubscriptionsRequestCallbacks )
                return (GetSubscriptionsRequestCallbacks)iface;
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
                    // Verifies the interface token written first by Proxy and throws if it names a
                    // different descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    List<AppSubscription> subscriptions;
                    // Rebuilds each AppSubscription through its CREATOR. A list sent as null
                    // arrives as null.
                    subscriptions = data.createTypedArrayList(AppSubscription.CREATOR);
                    this.onSuccess(subscriptions);
                    reply.writeNoException();
                    return true;
                 case TRANSACTION_onFailure :
                     data.enforceInterface(DESCRIPTOR);
                     Bundle bundle;
                     // Reads the presence flag written by Proxy: 0 means no Bundle was sent.
                     // Otherwise the Bundle's contents follow.
                     if( 0 != data.readInt() )
                         bundle = Bundle.CREATOR.createFromParcel(data);
                     else
                         bundle = null;

                     // The int code comes after the optional Bundle in the parcel, so it is read
                     // last.
                     this.onFailure( bundle,
                         data.readInt()) ;
                     reply.writeNoException();
                     return true;
                 // Answers a descriptor query from the Binder framework.
                 case INTERFACE_TRANSACTION:
                     reply.writeString(DESCRIPTOR);
                     return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements GetSubscriptionsRequestCallbacks {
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
            public void onSuccess(List<AppSubscription> subscriptions) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(subscriptions);

                    // Flags 0 means the caller waits for the remote onTransact to finish.
                    mRemote.transact(TRANSACTION_onSuccess, _data, _reply, 0);
                    // Surfaces an exception written into the reply by the remote side. On success
                    // the Stub writes no exception and nothing is thrown.
                    _reply.readException();
                } finally {
                    // The finally block returns the parcels to the pool on every path, including
                    // when transact throws RemoteException.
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
                        // The 1 tells the Stub a Bundle follows. Without this flag the reader
                        // could not tell an absent Bundle from its contents.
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
