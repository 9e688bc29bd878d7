// Stand-in for the unserved Google Play services GCM library: base class of the services that run
// scheduled tasks. GcmJobDispatcher creates the subclass and calls onRunTask on a worker thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public GcmTaskService() {
        super();
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gives an instance created by GcmJobDispatcher a context, so startService etc. work.
     */
    void attach(Context base) {
        attachBaseContext(base);
    }
}
