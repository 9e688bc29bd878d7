package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvivel.core.LorvivelServiceHandler;
import com.lorvivel.core.LorvivelServiceStub;

/**
 * Thin shell that forwards lifecycle calls to a handler and exposes a binder stub. Both are
 * created in onCreate.
 */
public class LorvivelService extends Service {
    protected LorvivelServiceHandler serviceHandler;
    protected LorvivelServiceStub binder;

    public LorvivelService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null checks skip forwarding when the handler has not been built.
        if (serviceHandler != null) serviceHandler.onStartCommand(intent, flags, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LorvivelServiceStub(this);
        serviceHandler = new LorvivelServiceHandler(this);
    }

    /**
     * Every bind gets the same stub instance.
     */
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (serviceHandler != null) serviceHandler.shutdown();
        super.onDestroy();
    }
}
