/*
 * Binder interface for a remote service with four calls: run a subscription request, list
 * subscriptions, list permissions, and check whether an app UID is authorized. The Stub runs on
 * the service side and the Proxy on the client side. The Proxy writes the interface token and
 * arguments into a Parcel, sends them with a transaction code and reads the reply. The Stub's
 * onTransact checks the token, reads the arguments in the same order, calls the abstract
 * implementation and writes the reply. Transaction codes and argument order form the shared
 * contract, so a change on one side must be mirrored on the other. Callbacks travel as strong
 * binders so the service can call back into the client.
 */
package com.lorvivel.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;

public interface ILorvivelServiceBinder extends IInterface {
	
	public abstract static class Stub extends Binder implements ILorvivelServiceBinder {
		
		/**
		 * Written as the interface token in every Proxy call and checked by enforceInterface in
		 * onTransact. It is also the key for the in-process interface lookup and the answer to
		 * INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.lorvivel.sdk.service.ILorvivelServiceBinder";

		/**
		 * The codes start at 1, which equals IBinder.FIRST_CALL_TRANSACTION. They must be unique
		 * and identical on the Proxy and Stub sides.
		 */
		static final int TRANSACTION_executeSubscriptionRequest   = 1;
		
		static final int TRANSACTION_getSubscriptions = 2;

		static final int TRANSACTION_isApplicationAuthorizedInLorvivel = 3;
		
		static final int TRANSACTION_getPermissions = 4;


		public Stub() {
			// Registers this object under the descriptor, so queryLocalInterface in the same
			// process returns it directly.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ILorvivelServiceBinder asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the local Stub is returned and no parceling happens. Otherwise
			// the remote binder is wrapped in a Proxy that marshals every call.
			IInterface iin = obj.queryLocalInterface(Stub.DESCRIPTOR);
			if (((iin != null) && (iin instanceof ILorvivelServiceBinder))) {
				return (ILorvivelServiceBinder) iin;
			}
			return new ILorvivelServiceBinder.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Framework query for the interface name, answered with the descriptor.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			
			case TRANSACTION_getSubscriptions: {
				// enforceInterface throws SecurityException when the caller's token differs from
				// the descriptor. No arguments are read in that case.
				data.enforceInterface(DESCRIPTOR);
				String packageName = data.readString();
				GetSubscriptionsRequestCallbacks getSubscriptionsRequestCallbackBinder = GetSubscriptionsRequestCallbacks.Stub.asInterface(data.readStrongBinder());
				getSubscriptions(packageName, getSubscriptionsRequestCallbackBinder);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_executeSubscriptionRequest: {
				data.enforceInterface(DESCRIPTOR);
				
				SubscriptionRequest subscriptionRequest;
				// The Proxy writes 1 before a parceled request and 0 for a null request, so a null
				// request reaches the implementation unchanged.
				if (0!=data.readInt()) {
					subscriptionRequest = SubscriptionRequest.CREATOR.createFromParcel(data);
				}else{
					subscriptionRequest = null;
				}
				
				SubscriptionRequestCallbacks subscriptionRequestCallbackBinder = 
						SubscriptionRequestCallbacks.Stub.asInterface(data.readStrongBinder());
				executeSubscriptionRequest(
						subscriptionRequest,
						subscriptionRequestCallbackBinder
						);
				reply.writeNoException();
				return true;
			}
			
		    case TRANSACTION_isApplicationAuthorizedInLorvivel:
		    	data.enforceInterface(DESCRIPTOR);
		      boolean result = isApplicationAuthorizedInLorvivel(data.readString());
		      reply.writeNoException();
		      // The boolean is sent as an int after the no-exception header. The Proxy reads the
		      // header with readException before reading this value.
		      reply.writeInt(result ? 1 : 0);
		      return true;
		    
		    case TRANSACTION_getPermissions: {
				data.enforceInterface(DESCRIPTOR);
				String packageName = data.readString();
				GetPermissionsRequestCallbacks getPermissionsRequestCallbackBinder = GetPermissionsRequestCallbacks.Stub.asInterface(data.readStrongBinder());
				getPermissions(packageName, getPermissionsRequestCallbackBinder);
				reply.writeNoException();
				return true;
			}
			
		    default: {
		    	// Unknown codes fall through to the Binder base class, which handles the
		    	// framework's own transactions.
		    	return super.onTransact(code, data, reply, flags);
		    }
			}
		}

		static class Proxy implements ILorvivelServiceBinder {
			
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			public void getSubscriptions(String packageName, GetSubscriptionsRequestCallbacks callbackBinder)  throws RemoteException
			{
				// Both parcels are pooled objects and are recycled in finally, even when transact
				// throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					data.writeStrongBinder((callbackBinder != null ? callbackBinder.asBinder()
					: null));
					// Flags 0 makes this a blocking call that waits for the remote onTransact to
					// finish. readException then rethrows any exception the service wrote into the
					// reply.
					mRemote.transact(TRANSACTION_getSubscriptions, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			

			
			public void executeSubscriptionRequest(SubscriptionRequest request, SubscriptionRequestCallbacks callbackBinder) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					// Mirrors the int flag the Stub reads before creating the request from the
					// parcel.
					if ( request != null ){
						data.writeInt(1);
						request.writeToParcel(data, 0);
					}else{
						data.writeInt(0);
					}

					data.writeStrongBinder((callbackBinder != null ? callbackBinder.asBinder()
					: null));
					mRemote.transact(TRANSACTION_executeSubscriptionRequest, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isApplicationAuthorizedInLorvivel(String appUid) throws RemoteException {
			      Parcel data = Parcel.obtain();
			      Parcel reply = Parcel.obtain();
			      boolean result;
			      try {
			        data.writeInterfaceToken(DESCRIPTOR);
			        data.writeString(appUid);
			        mRemote.transact(TRANSACTION_isApplicationAuthorizedInLorvivel, data, reply, 0);
			        reply.readException();
			        // Any nonzero value means true, matching the 1/0 the Stub writes.
			        result = reply.readInt() != 0;
			      } finally {
			        reply.recycle();
			        data.recycle();
			      }
			      return result;
			}
			
			public void getPermissions(String appPackageName, GetPermissionsRequestCallbacks callbackBinder) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(appPackageName);
					data.writeStrongBinder((callbackBinder != null ? callbackBinder.asBinder() : null));
					mRemote.transact(TRANSACTION_getPermissions, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
	
	public abstract void getSubscriptions(String packageName, GetSubscriptionsRequestCallbacks callbackBinder) throws RemoteException;
	
	public abstract void executeSubscriptionRequest(SubscriptionRequest request, SubscriptionRequestCallbacks callbackBinder) throws RemoteException;
	
	public abstract boolean isApplicationAuthorizedInLorvivel(String appUid) throws RemoteException;
	
	public abstract void getPermissions(String packageName, GetPermissionsRequestCallbacks callbackBinder) throws RemoteException;


}
