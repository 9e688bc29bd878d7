/*
 * Defines a Binder callback that reports the result of a subscription request across processes.
 * Both methods carry the request code string and an optional Bundle; success adds a second string
 * and failure adds an int code. Stub is subclassed by the side that handles the result.
 * asInterface gives callers the Stub directly within the same process, or a Proxy that packs the
 * arguments into a Parcel and sends them with transact. Stub.onTransact reads them back in the
 * written order: token, request string, Bundle flag and Bundle, then the trailing string or int.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SubscriptionRequestCallbacks extends IInterface {

    /**
     * The Proxy writes the third argument as a message string, after the Bundle.
     */
    void onSuccess(String subscriptionRequestCode, Bundle b, String s) throws RemoteException;

    void onFailure(String subscriptionRequestCode, Bundle b, int code) throws RemoteException;

    /**
     * Nested in an interface, this class is implicitly static, so it can be created without an
     * outer instance.
     */
    abstract class Stub extends Binder implements SubscriptionRequestCallbacks {

        private static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks";
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailure = 2;

        public Stub() {
            // Makes this object discoverable through queryLocalInterface, so callers in the same
            // process skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static SubscriptionRequestCallbacks asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // Any binder that does not resolve locally to this interface is wrapped in a Proxy.
            if (iface != null && iface instanceof SubscriptionRequestCallbacks)
                return (SubscriptionRequestCallbacks) iface;
            else
                return new Proxy(obj);

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case TRANSACTION_onSuccess:
                    // Throws if the parcel's interface token was not written for DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // The request string is read first because Proxy.onSuccess writes it right
                    // after the token.
                    String subscriptionRequest = data.readString();
                    Bundle b;
                    // 0 means the caller passed a null Bundle. Any other value means the Bundle's
                    // contents follow.
                    if (0 != data.readInt()) {
                        b = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        b = null;
                    }
                    // Read after the Bundle, matching the write order in Proxy.onSuccess.
                    String s = data.readString();
                    this.onSuccess(subscriptionRequest, b, s);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // The failure layout matches success up to the Bundle, then ends with an int
                    // code instead of a string.
                    String subscriptionRequest1 = data.readString();
                    Bundle bundle1;
                    if (0 != data.readInt()) {
                        bundle1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle1 = null;
                    }
                    // data.readInt() is evaluated as the last argument, after the Bundle has been
                    // consumed, so it reads the code.
                    this.onFailure(subscriptionRequest1, bundle1, data.readInt());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Codes other than 1, 2 and INTERFACE_TRANSACTION fall back to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements SubscriptionRequestCallbacks {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSuccess(String subscriptionRequest, Bundle bundle, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(subscriptionRequest);
                    // Writes a 1 flag before the Bundle, or a lone 0 for null, so the Stub knows
                    // whether to read one.
                    if (null != bundle) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(message);
                    // Synchronous transaction: flags 0 makes the call wait until the remote side
                    // has run onSuccess.
                    mRemote.transact(TRANSACTION_onSuccess, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels are recycled in finally so the pooled objects are returned even if
                    // the transaction fails.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(String subscriptionRequest, Bundle bundle, int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(subscriptionRequest);
                    if (null != bundle) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else _data.writeInt(0);

                    // The code goes after the Bundle block, where the Stub expects it.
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
