/*
 * Binds to a LorvivelService component in a chosen package and hands out its binder once the
 * system delivers it. connect() posts a 60-second timeout on a Handler, checks that the package is
 * installed, then calls bindService. The ServiceConnection callbacks store or clear the binder,
 * clear the connecting flag and cancel the pending timeout. If the timeout fires first, mAborted
 * is set, so a late connection never calls onConnected. disconnect() unbinds and resets this
 * shared state.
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

/**
 * Binds to LorvivelService in a given package and reports the outcome through ConnectionCallbacks.
 */
public class LorvivelApiClient {

    protected final Context mContext;
    protected ILorvivelServiceBinder mLorvivelServiceBinder = null;
    protected ConnectionCallbacks mConnectionCallbacks;
    private final long mTimeout;
    protected boolean mConnecting;
    /**
     * Set only by the timeout runnable and reset at the start of each connect().
     */
    protected boolean mAborted;
    private Handler mHandler;
    /**
     * True once bindService has been called without throwing, so disconnect() unbinds only in that
     * case.
     */
    private boolean mBound = false;

    public LorvivelApiClient(Builder builder) {
        this.mContext = builder.getContext();
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mTimeout = 60 * 1000;
        mConnecting = false;
        mAborted = false;
    }

    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            LorvivelApiClient.this.serviceDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LorvivelApiClient.this.serviceConnected(service);
        }
    };

    /**
     * Clearing the binder makes isConnected() false, and any pending timeout is removed along with
     * it.
     */
    private void serviceDisconnected() {
        mLorvivelServiceBinder = null;
        mConnecting = false;
        removeAllDelayedRunnables();
    }

    /**
     * If the service arrives after the 60-second timeout has already reported failure, mAborted
     * suppresses onConnected, but the binder is still stored, so isConnected() returns true.
     */
    protected void serviceConnected(IBinder service) {
        mLorvivelServiceBinder = ILorvivelServiceBinder.Stub.asInterface(service);
        mConnecting = false;
        removeAllDelayedRunnables();
        if (!mAborted && mConnectionCallbacks != null) {
            mConnectionCallbacks.onConnected();
        }
    }

    public void connect() {
        connect("com.lorvivel.weave");
    }

    public void connect(String lorvivelPackage) {
        mAborted = false;
        if (mServiceConnection != null) {
            // The Handler is created on the first connect() and uses the calling thread's Looper,
            // so that thread must have one.
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mConnecting = true;
            // Drops the timeout from any earlier connect() so that it cannot fire during this
            // attempt.
            removeAllDelayedRunnables();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reports code 4 only when no binder has arrived and no callback or failure
                    // path has cleared mConnecting during the 60,000 ms.
                    if (!isConnected() && mConnecting) {
                        if (mConnectionCallbacks != null) {
                            mConnectionCallbacks.onFailedToConnect(4);
                        }
                        mAborted = true;
                        mConnecting = false;
                    }
                }
            }, mTimeout);
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(lorvivelPackage, "com.lorvivel.android.service.LorvivelService"));
            // Bind to the service. On connection mServiceConnection will be called and will set mLorvivelServiceBinder respectively.
            if (!Utils.isPackageInstalled(lorvivelPackage, mContext)){
                // The timeout stays queued here, but mConnecting becomes false, so its run() does
                // nothing.
                if (mConnectionCallbacks != null) {
                    mConnectionCallbacks.onFailedToConnect(4);
                }
                mConnecting = false;
                return;
            }
            // An exception from bindService is reported through the same failure callback with
            // code 4.
            try {
                mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                mBound = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (mConnectionCallbacks != null) {
                    mConnectionCallbacks.onFailedToConnect(4);
                }
                mConnecting = false;
            }
        } else {
            throw new IllegalStateException("you are not allowed to call connect() without specifying connection callbacks!");
        }
    }

    protected void removeAllDelayedRunnables() {
        if (mHandler != null) {
            // A null token removes every pending runnable and message on this Handler, which here
            // is only the timeout.
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * May be called even if connect() never bound; an exception from unbindService is printed and
     * ignored, and the state is reset either way.
     */
    public void disconnect() {
        try {
            if (mBound) {
                mContext.unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBound = false;
        removeAllDelayedRunnables();
        mLorvivelServiceBinder = null;
        mConnecting = false;
    }

    public ILorvivelServiceBinder getLorvivelServiceBinder() {
        return mLorvivelServiceBinder;
    }

    public interface ConnectionCallbacks {
        void onConnected();
        void onFailedToConnect(int errorCode);
    }

    public boolean isConnected() {
        return mServiceConnection != null && mLorvivelServiceBinder != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * Set only through the setters below and not read anywhere else in this class.
     */
    private String mAppUid = null;
    private String mAppSecret = null;

    public void setAppUid(String appUid) {
        mAppUid = appUid;
    }

    /**
     * gets this user app uid
     *
     * @return the current user app uid
     */
    public String getAppUid() {
        return mAppUid;
    }

    public void setAppSecret(String secret) {
        mAppSecret = secret;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

}
