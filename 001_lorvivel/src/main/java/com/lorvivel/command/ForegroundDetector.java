/*
 * Tracks whether the app has a resumed activity, using one shared instance registered for every
 * activity's lifecycle callbacks. A resume after a background period, with an active event
 * session, sends a report and starts a sync of channels, general commands and engagements, plus
 * data collection. A pause counts as going to the background only if no resume follows within 500
 * ms, which keeps moves between the app's own activities from toggling the state. That delayed
 * background check also sends a report.
 */
package com.lorvivel.command;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ForegroundDetector implements ActivityLifecycleCallbacks {
    /**
     * The single instance, created and registered on the first getInstance call.
     */
    private static ForegroundDetector instance;
    private boolean isForeground = false;
    private boolean isPaused = true;
    /**
     * Bound to the looper of the thread that builds the instance, so the first getInstance call
     * needs a thread with a Looper, and the delayed pause check runs on that thread.
     */
    private Handler handler = new Handler();
    private List<Object> listeners = new CopyOnWriteArrayList();
    private Runnable pauseRunnable;

    private ForegroundDetector() {
    }

    /**
     * On the first call this throws IllegalStateException if the application context is not an
     * Application, since the callbacks cannot be registered then; later calls return the instance
     * for any context.
     */
    public static synchronized ForegroundDetector getInstance(Context context) throws IllegalStateException {
        ForegroundDetector foregroundDetector;
        synchronized (ForegroundDetector.class) {
            if (instance == null) {
                context = context.getApplicationContext();
                if (context instanceof Application) {
                    Application application = (Application) context;
                    if (instance == null) {
                        instance = new ForegroundDetector();
                        application.registerActivityLifecycleCallbacks(instance);
                    }
                } else {
                    throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
                }
            }
            foregroundDetector = instance;
        }
        return foregroundDetector;
    }

    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public final void onActivityStarted(Activity activity) {
    }

    /**
     * Any pending background check is cancelled first, so a pause followed by a resume within 500
     * ms leaves isForeground true and sends nothing.
     */
    public final void onActivityResumed(Activity activity) {
        this.isPaused = false;
        boolean wasBackground = !this.isForeground;
        this.isForeground = true;
        if (this.pauseRunnable != null) {
            this.handler.removeCallbacks(this.pauseRunnable);
        }
        if (wasBackground) {
            Context context = activity.getApplicationContext();
            if (EventBroadcasts.hasActiveSession(context)) {
                ReportSender.sendReport(context, this.isForeground);
                SyncManager.getInstance().startSync(context, true, SyncSource.AppGoesToTheForeground, SyncType.CHANNELS, SyncType.GENERAL_COMMANDS, SyncType.ENGAGEMENTS);
                NetworkUtils.startDataCollectionWithSync(context, SyncSource.AppGoesToTheForeground);
            }
            this.listeners.iterator().hasNext();
        }
    }

    /**
     * Each pause replaces the pending check; the runnable switches to background only if the app
     * is still marked foreground and no resume has cleared isPaused in the meantime.
     */
    public final void onActivityPaused(final Activity activity) {
        this.isPaused = true;
        if (this.pauseRunnable != null) {
            this.handler.removeCallbacks(this.pauseRunnable);
        }
        this.handler.postDelayed(this.pauseRunnable = new Runnable() {
            @Override
            public final void run() {
                if (ForegroundDetector.this.isForeground && ForegroundDetector.this.isPaused) {
                    ForegroundDetector.this.isForeground = false;
                    Context context = activity.getApplicationContext();
                    ReportSender.sendReport(context, ForegroundDetector.this.isForeground);
                    ForegroundDetector.this.listeners.iterator().hasNext();
                }
            }
        }, 500);
    }

    public final void onActivityStopped(Activity activity) {
    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public final void onActivityDestroyed(Activity activity) {
    }
}
