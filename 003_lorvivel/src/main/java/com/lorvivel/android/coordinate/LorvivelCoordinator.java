/*
 * Each app's coordinator answers requests through its Messenger, and it asks other apps by binding
 * to their coordinator and waiting for the reply. fetchCoordinationInfo binds and then blocks on
 * lock for up to 5 s. The Handler reply path stores the result in the static coordinationInfo and
 * wakes the waiter. The reply and connection callbacks run on the thread that ran onCreate, so a
 * fetch must run on another thread, as the Thread and AsyncTask in onStartCommand do. onCreate
 * must run first, because it builds the messenger and the serviceConnection.
 */
package com.lorvivel.android.coordinate;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.LorvivelEndpoints;
import com.lorvivel.command.LorvivelManager;
import com.lorvivel.command.SettingsStore;

/**
 * Exchanges coordination info (logged-in state, version, staging) with the same service in other
 * apps through Messengers. Message what 1 is a request and 2 is a reply. A COORDINATION_ACTION
 * start starts this app's services only where it should collect (shouldCollect) and stops them
 * otherwise; a stop stops them.
 */
public class LorvivelCoordinator extends Service {

    private Messenger messenger; // Local messenger to handle incoming coordination info requests (from other apps)
    private ServiceConnection serviceConnection; // Used to get coordination info from a remote entity (other app)
    /**
     * Guards coordinationInfo and is the monitor that a fetch waits on and a reply notifies.
     */
    private static final Object lock = new Object();
    /**
     * Static and shared across requests; it holds the last reply received and is reset to null
     * before each bind.
     */
    private static CoordinationInfo coordinationInfo;

    private class CoordinationInfo {

        private boolean loggedIn;
        private String version;
        private boolean staging;

        /**
         * Describes this app as it is now: signed in when an access token is stored, with its
         * version and staging flag.
         */
        CoordinationInfo(Context context) {
            loggedIn = queryLoggedIn(context);
            version = DeviceUtils.getVersion();
            staging = LorvivelEndpoints.isStaging;
        }

        /**
         * Missing keys read as not logged in, a null version, and not staging.
         */
        public CoordinationInfo(android.os.Bundle bundle){
            loggedIn = bundle.getBoolean("com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN");
            version = bundle.getString("com.lorvivel.KEY_COORDINATION_INFO_VERSION");
            staging = bundle.getBoolean("com.lorvivel.KEY_COORDINATION_INFO_IS_STAGING", false);
        }

        private boolean queryLoggedIn(Context context) {

            SettingsStore tokenManager = SettingsStore.getInstance(context);
            return !(tokenManager.getAccessToken() == null);
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        public String getVersion() {
            return version;
        }

        public android.os.Bundle toBundle(){
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putBoolean("com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN", isLoggedIn());
            bundle.putString("com.lorvivel.KEY_COORDINATION_INFO_VERSION", getVersion());
            // The staging value is taken from LorvivelEndpoints.isStaging, not from this object's field.
            bundle.putBoolean("com.lorvivel.KEY_COORDINATION_INFO_IS_STAGING", LorvivelEndpoints.isStaging);
            return bundle;
        }

        @Override
        public String toString() {
            return "isLoggedIn: " + loggedIn + ", version: " + version + ", isStaging: " + staging;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Remote apps bind here and send what 1 requests to the handler set up in onCreate.
        return messenger.getBinder();
    }

    public static void startCoordination(Context context) {
        Intent startCoordinationIntent = new Intent(context, LorvivelCoordinator.class);
        // Passes true, which onStartCommand treats as a request to start collecting when
        // shouldCollect agrees.
        startCoordinationIntent.putExtra(COORDINATION_ACTION , true);
        context.startService(startCoordinationIntent);
    }

    public static void stopCoordination(Context context) {
        // Passes false, which makes the background task return false, so the services and data
        // collection are stopped.
        Intent startCoordinationIntent = new Intent(context, LorvivelCoordinator.class);
        startCoordinationIntent.putExtra(COORDINATION_ACTION , false);
        context.startService(startCoordinationIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        messenger = new Messenger(new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1){
                    // Another app asks for this app's coordination info
                    Message reply = Message.obtain();
                    reply.what = 2;
                    // Builds a fresh CoordinationInfo for each request, so the reply reflects the
                    // token state at that moment.
                    reply.setData(new CoordinationInfo(getApplicationContext()).toBundle());

                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, getClass().getSimpleName(), "handleMessage()", e);
                        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "handleMessage()", "Failed replying with logged in status [" + getPackageName() + ", " + reply + "]");
                    }
                }
                else if (msg.what == 2){
                    // Reply from another app; wake the waiting request
                    synchronized (lock) {
                        android.os.Bundle bundle = msg.getData();
                        // Stored under the lock before notifyAll, so the waiting fetch sees the
                        // new value as soon as it resumes.
                        coordinationInfo = new CoordinationInfo(bundle);
                        lock.notifyAll();
                    }
                }
            }
        });
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {

                Messenger serviceMessenger = new Messenger(service);

                Message msg = Message.obtain();
                msg.what = 1;
                // The reply is addressed to this coordinator's own messenger, so it arrives as a
                // what 2 message in the handler above.
                msg.replyTo = messenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, getClass().getSimpleName(), "onServiceConnected()", e);
                    Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onServiceConnected()", "Failed requesting logged in status [" + getPackageName() + "]");
                }
                // Unbinds right after sending, because the answer comes back through the messenger
                // and does not need the connection.
                unbindService(this);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    static private final String COORDINATION_ACTION = "com.lorvivel.COORDINATION_ACTION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        final Context appContext = getApplicationContext();
        // Runs a single fetch for the named package on a new thread, because the fetch can block
        // for up to 5 s; the result is only stored in coordinationInfo.
        if (intent != null && "com.lorvivel.ACTION_GET_APP_COORDINATION_INFO".equals(intent.getAction()) && intent.hasExtra("com.lorvivel.EXTRA_PACKAGE_NAME")){
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String packageName = intent.getStringExtra("com.lorvivel.EXTRA_PACKAGE_NAME");
                    fetchCoordinationInfo(appContext, packageName);
                }
            }).start();
        }
        else if (intent != null && intent.hasExtra(COORDINATION_ACTION)) {
            new AsyncTask<Intent, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Intent... intents) {
                    // When the extra is present but not a boolean, true is assumed and the request
                    // is treated as a start.
                    boolean state = intent.getBooleanExtra(COORDINATION_ACTION ,true);
                    Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStartCommand()", "Coordinator start [" + state + "]");
                    // Runs off the main thread because shouldCollect fetches from each app in
                    // turn, and each fetch can wait up to 5 s.
                    return state && shouldCollect(appContext);
                }

                @Override
                protected void onPostExecute(Boolean start) {
                    try {
                        super.onPostExecute(start);
                        if (start == null)
                            return;
                        // The 001 collection (its providers and jobs) starts and stops with the services.
                        if (start) {
                            LorvivelManager.getInstance().startServices(appContext);
                            LorvivelController.startDataCollection(appContext);
                        } else {
                            LorvivelManager.getInstance().stopServices(appContext);
                            LorvivelController.stopDataCollection(appContext);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }.execute(intent);
        }
        // START_STICKY lets the system restart the service with a null intent, which both branches
        // above ignore.
        return START_STICKY;
    }

    /** The apps whose coordinator answers ACTION_GET_APP_COORDINATION_INFO, this one included. */
    public static java.util.List<ResolveInfo> coordinators(Context context) {
        return context.getPackageManager().queryIntentServices(new Intent("com.lorvivel.ACTION_GET_APP_COORDINATION_INFO"), 0);
    }

    /**
     * This app collects when it is, among the signed-in apps on its environment (staging or not),
     * the one with the newest SDK version, the first package name at equal versions. An app that
     * does not answer is left out.
     */
    private boolean shouldCollect(Context context) {
        // Stays null when no app qualifies, so the final equals check returns false and this app
        // stops collecting.
        String collector = null;
        CoordinationInfo best = null;
        for (ResolveInfo coordinator : coordinators(context)) {
            String packageName = coordinator.serviceInfo.packageName;
            CoordinationInfo info = fetchCoordinationInfo(context, packageName);
            // Apps that do not answer, are signed out, or use the other environment are left out.
            // A remote reply that lacks the staging key counts as non-staging.
            if (info == null || !info.isLoggedIn() || info.staging != LorvivelEndpoints.isStaging) {
                continue;
            }
            // For example, with com.a at 5.3.1, com.b at 5.3.1 and com.c at 5.2 all qualifying,
            // com.a wins. com.b ties with com.a and loses on name, and com.c compares lower, so
            // the result does not depend on list order.
            int newer = best == null ? 1 : compareVersions(info.getVersion(), best.getVersion());
            if (newer > 0 || (newer == 0 && packageName.compareTo(collector) < 0)) {
                best = info;
                collector = packageName;
            }
        }
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "shouldCollect()", "Collecting app [" + collector + "]");
        return context.getPackageName().equals(collector);
    }

    /** Compares dotted versions number by number ("5.3.1.4(MDX)" is 5.3.1.4); a missing number is 0. */
    private static int compareVersions(String version, String other) {
        String[] a = version.replaceAll("[^0-9.]", "").split("\\."), b = other.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A shorter version pads with 0, so "5.3" and "5.3.0" compare equal.
            int compared = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private CoordinationInfo fetchCoordinationInfo(Context context , String remotePackageName){

        if (context == null)
            return null;

        // This app's own info is built locally with no binding, so shouldCollect always has an
        // answer for itself.
        if (context.getPackageName().equals(remotePackageName)) {
            return new CoordinationInfo(context);
        }
        else {
            Context remoteContext;
            try {
                // A package that is not installed gives null, and shouldCollect then skips that
                // app.
                remoteContext = context.createPackageContext(remotePackageName, 0);
            }catch (PackageManager.NameNotFoundException e){
                return null;
            }

            try {
                synchronized (lock) {
                    // Cleared before binding, so a timeout returns null and not a stale reply from
                    // an earlier app.
                    coordinationInfo = null;
                    // The intent targets LorvivelCoordinator inside the remote package, because the
                    // component takes its package from remoteContext.
                    context.bindService(new Intent(remoteContext, LorvivelCoordinator.class), serviceConnection, Context.BIND_AUTO_CREATE);
                    // wait releases the lock while blocked, which lets the handler enter its
                    // synchronized block and notify. After 5000 ms without a reply, the method
                    // continues with coordinationInfo still null.
                    lock.wait(5000);
                }
            } catch (InterruptedException e) {
                // Returns whatever info arrived before the interruption
            }

            return coordinationInfo;
        }
    }
}
