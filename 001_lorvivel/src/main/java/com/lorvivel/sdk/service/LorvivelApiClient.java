/*
 * Binds to a service in another installed package and exposes its ILorvivelServiceBinder once
 * connected. connect starts the binding through an explicit component and posts a timeout on a
 * main-thread Handler. The ServiceConnection callbacks store or clear the binder, cancel the
 * timeout and notify ConnectionCallbacks. The flags mConnecting and mAborted carry state between
 * these paths. The timeout and disconnect both set mAborted, which stops a late onServiceConnected
 * from reporting onConnected. The app UID and secret are only stored for callers to read back.
 */
package com.lorvivel.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.lorvivel.sdk.util.Builder;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.LorvivelController;

public class LorvivelApiClient {
	
	@Deprecated
	public static interface ConnectionCallbacks{
		
		public void onConnected();
		public void onFailedToConnect(int errorCode);
	}

	public Context mContext;
	
	/**
	 * Both constructors set it to 60,000 ms, which is how long connect waits before reporting
	 * failure.
	 */
	private final long mTimeout;
	private Handler mHandler;

	protected ConnectionCallbacks mConnectionCallbacks;
	
	protected boolean mConnecting;
	protected boolean mAborted;

	protected ILorvivelServiceBinder mLorvivelServiceBinder = null;

	private boolean mBound = false;

	@Deprecated
	public LorvivelApiClient(Builder builder) {
		this.mContext = builder.getContext();
		this.mConnectionCallbacks = builder.mConnectionCallbacks;
		this.mTimeout = 60*1000;
		this.mConnecting = false;
		this.mAborted = false;
	}

	@Deprecated
	protected ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			serviceDisconnected();
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceConnected(service);
		}
	};
	
	@Deprecated
	private void serviceDisconnected() {
		this.mLorvivelServiceBinder = null;
		this.mConnecting = false;
		removeAllDelayedRunnables();
	}

	@Deprecated
	protected void serviceConnected(IBinder service) {
		// Returns the local Stub when the service is in the same process, or a Proxy otherwise.
		this.mLorvivelServiceBinder = ILorvivelServiceBinder.Stub.asInterface(service);
		this.mConnecting = false;
		removeAllDelayedRunnables();
		
		// After a timeout or disconnect, the binder is still stored but the caller is not told it
		// is connected.
		if (!mAborted){
			if(this.mConnectionCallbacks != null){
				this.mConnectionCallbacks.onConnected();
			}
		}
	}
	
	@Deprecated
	public void connect(){
		connect("com.lorvivel.weave");
	}
	
	@Deprecated
	public void connect(String targetPackageName) {
		// Clears any earlier abort so this attempt can report onConnected.
		this.mAborted = false;
		
		if (mServiceConnection == null){
			 throw new IllegalStateException("you are not allowed to call connect() without specifying connection callbacks!");
		}
		
		// Created once, on the main looper, so the timeout runs on the main thread. mContext must
		// be non-null here; the no-argument constructor leaves it null.
		if (mHandler==null){
			this.mHandler = new Handler(mContext.getMainLooper());
		}
		
		if (this.mContext != null && EventBroadcasts.hasActiveSession(this.mContext)){
			LorvivelController.getInstance();
			mContext.getApplicationContext();
		}

		this.mConnecting = true;
		// Cancels any timeout left from an earlier connect, so only one is pending.
		removeAllDelayedRunnables();
		this.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//After time out, if a decision was not taken (callback responded, or exception was thrown) 
				//we stop the procedure.
				if(!isConnected() && mConnecting){
					if(mConnectionCallbacks != null){
						mConnectionCallbacks.onFailedToConnect(4);
					}
					mAborted = true;
					mConnecting = false;
				}
			}
		}, mTimeout);


		Intent intent = new Intent();
		intent.setComponent(new ComponentName(targetPackageName,  "com.lorvivel.android.service.LorvivelService"));
		
		// The component is addressed explicitly by package and class name. If the package is
		// absent, failure is reported at once and no bind is attempted.
		if (!Utils.isPackageInstalled(targetPackageName,mContext)){
			if(this.mConnectionCallbacks != null){
				this.mConnectionCallbacks.onFailedToConnect(4);
			}
			mConnecting = false;
			return;
		}
		
		try {
			// BIND_AUTO_CREATE starts the service if it is not running. An exception from the bind
			// is reported as failure code 4.
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			mBound = true;
		} catch (Exception e) {
			e.printStackTrace();
			if(this.mConnectionCallbacks != null){
				this.mConnectionCallbacks.onFailedToConnect(4);
			}
			mConnecting = false;
		}
	}


	@Deprecated
	protected void removeAllDelayedRunnables() {
		if (this.mHandler!=null){
			// A null token removes every pending callback and message on this handler, including
			// the connect timeout.
			this.mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@Deprecated
	public void disconnect() {
		try {
			// mBound is cleared before unbinding, so a throwing unbind is not attempted again on
			// the next disconnect.
			if (mBound) {
				mBound = false;
				mContext.unbindService(mServiceConnection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		removeAllDelayedRunnables();
		
		this.mLorvivelServiceBinder = null;
		this.mConnecting = false;
		// Marks the client aborted so a connection callback still in flight does not call
		// onConnected.
		this.mAborted = true;
	}

	@Deprecated
	public ILorvivelServiceBinder getLorvivelServiceBinder() {
		return mLorvivelServiceBinder;
	}
	
	@Deprecated
	public boolean isConnected()
	{
		// If the binder and the service object are not null, then we are connected
		return mServiceConnection != null
		&& mLorvivelServiceBinder != null;
	}
	
	@Deprecated
	public boolean isConnecting(){
		return this.mConnecting;
	}
	
	
	public Context getContext() {
		return mContext;
	}

	
	
	
	


	
	/**
	 * Stored only for callers to read back; the connection logic in this class never reads either
	 * field.
	 */
	private String mAppUid = null;
	private String mAppSecret = null;
	
	/**
	 * @param appUid Set your application UID.
	 */
	public void setAppUid(String appUid) {
		this.mAppUid = appUid;
	}
	
	@Deprecated
	public String getAppUid() {
		return this.mAppUid;
	}

	/**
	 * @param appSecret Set your application secret.
	 */
	public void setAppSecret(String appSecret) {
		this.mAppSecret = appSecret;
	}
	
	public String getAppSecret() {
		return this.mAppSecret;
	}

	public LorvivelApiClient() {
		this.mTimeout = 60*1000;
	}
}
