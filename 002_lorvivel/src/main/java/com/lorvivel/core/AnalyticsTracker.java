/*
 * Wraps one Google Analytics tracker behind a lazily created singleton. initialize picks a tracker
 * by ApiConfig.debugMode and, in release mode only, installs an exception reporter as the
 * process-wide default uncaught exception handler. Every send method opens with the same guard and
 * returns without sending while the tracker is unset or debug mode is on, so nothing is sent
 * before initialize or in debug builds. Each hit carries custom dimension 1 set to the app name
 * from ServiceScheduler.getAppName, and sendEventWithDimension can also set dimension 2.
 */
package com.lorvivel.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class AnalyticsTracker {

    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static AnalyticsTracker instance;
    /**
     * Stays null until initialize runs, and the send methods test it before every hit.
     */
    private Tracker tracker;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        if(instance == null) {
            instance = new AnalyticsTracker();
        }

        return instance;
    }

    /**
     * Must run before any send method has an effect. Calling it again replaces the tracker and, in
     * release mode, installs another reporter on top of the current default handler.
     */
    public void initialize(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        if (ApiConfig.debugMode) {
            tracker = analytics.newTracker("YOUR_DEBUG_TRACKING_ID");
        } else {
            tracker = analytics.newTracker("YOUR_RELEASE_TRACKING_ID");
            setupExceptionReporter(context);
        }
    }


    /**
     * Release-only setup. The package names are handed to StackExceptionParser, and the new
     * ExceptionReporter receives the previous default handler, so it has to be created before the
     * replacement is installed.
     */
    private void setupExceptionReporter(Context context) {
        ArrayList<String> predefinedPackages = new ArrayList<>();
        predefinedPackages.add("com.lorvivel.networkproxy.volley");
        predefinedPackages.add("com.lorvivel.networkproxy.volley.toolbox");
        predefinedPackages.add("com.lorvivel.android.adapter");
        predefinedPackages.add("com.lorvivel.android.alljoyn");
        predefinedPackages.add("com.lorvivel.android.ble");
        predefinedPackages.add("com.lorvivel.android.callbacks");
        predefinedPackages.add("com.lorvivel.android.callbackstabs");
        predefinedPackages.add("com.lorvivel.android.config");
        predefinedPackages.add("com.lorvivel.android.consts");
        predefinedPackages.add("com.lorvivel.android.database");
        predefinedPackages.add("com.lorvivel.android.loader");
        predefinedPackages.add("com.lorvivel.android.model.rest");
        predefinedPackages.add("com.lorvivel.android.model.rest.result");
        predefinedPackages.add("com.lorvivel.android.object");
        predefinedPackages.add("com.lorvivel.android.receiver");
        predefinedPackages.add("com.lorvivel.android.recognition");
        predefinedPackages.add("com.lorvivel.android.service");
        predefinedPackages.add("com.lorvivel.android.service.commands");
        predefinedPackages.add("com.lorvivel.android.timeline");
        predefinedPackages.add("com.lorvivel.android.ui.fragment");
        predefinedPackages.add("com.lorvivel.android.ui.multislidingpanel");
        predefinedPackages.add("com.lorvivel.android.utils");
        predefinedPackages.add("com.lorvivel.android.view");
        predefinedPackages.add("com.lorvivel.android.view.widget");
        predefinedPackages.add("com.lorvivel.android.wifi");
        predefinedPackages.add("com.lorvivel.dashboard.activity");
        predefinedPackages.add("it.sephiroth.android.library.util");
        predefinedPackages.add("it.sephiroth.android.library.util.v11");
        predefinedPackages.add("it.sephiroth.android.library.util.v14");
        predefinedPackages.add("it.sephiroth.android.library.util.v16");
        predefinedPackages.add("it.sephiroth.android.library.widget");


        predefinedPackages.add("com.lorvivel.android.database");
        predefinedPackages.add("com.lorvivel.weave");
        predefinedPackages.add("com.lorvivel.weave.callbackstabs");
        predefinedPackages.add("com.lorvivel.weave.object");
        predefinedPackages.add("com.lorvivel.weave.receiver");
        predefinedPackages.add("com.lorvivel.weave.service");
        predefinedPackages.add("com.lorvivel.weave.service.command");
        predefinedPackages.add("com.lorvivel.weave.timeline.interfaces");
        predefinedPackages.add("com.lorvivel.weave.timeline.ui.view");
        predefinedPackages.add("com.lorvivel.weave.ui.activity");
        predefinedPackages.add("com.lorvivel.weave.ui.activity.handler");
        predefinedPackages.add("com.lorvivel.weave.ui.fragment");
        predefinedPackages.add("com.lorvivel.weave.ui.fragment.helper");
        predefinedPackages.add("com.lorvivel.weave.ui.widget");
        predefinedPackages.add("com.lorvivel.weave.utils");

        // Exception parser built from the context and the listed package names.
        ExceptionReporter handler = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), context);
        handler.setExceptionParser(new StackExceptionParser(context, predefinedPackages));

        // Make the reporter the new default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Name the current thread after this class.
        Thread.currentThread().setName(this.getClass().getSimpleName());
    }


    public void sendScreenView(Context context, String screnName) {
        // Returns early when initialize has not run or debug mode is on; sendEventWithDimension
        // and sendAbTestEvent open with the same guard.
        if ( !(tracker != null && !ApiConfig.debugMode) ) {
            return;
        }

        String customDimension = buildCustomDimension(context);
        // The screen name and dimension 1 are set on the tracker itself, so they also apply to
        // hits sent after this one until they are changed.
        tracker.setScreenName(screnName);
        tracker.set("&cd1", customDimension);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendEvent(Context context, String category, String action, String label) {
        // Passes a null dimension, so only dimension 1 is set.
        sendEventWithDimension(context, category, action, label, null);
    }

    public void sendEventWithDimension(Context context, String category, String action, String label ,String dimension) {
        if ( !(tracker != null && !ApiConfig.debugMode) ) {
            return;
        }

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        // A null or empty label leaves the event without a label.
        if(label != null && label.isEmpty() == false) {
            evt.setLabel(label);
        }
        String customDimension = buildCustomDimension(context);
        tracker.set("&cd1", customDimension);
        // Dimension 2 is set only for a non-empty value; both null and "" skip it.
        if(TextUtils.isEmpty(dimension) == false) {
            tracker.set("&cd2", dimension);
        }
        tracker.send(evt.build());
    }

    /**
     * Dimension 1 always holds the app name as ServiceScheduler reports it for this context.
     */
    private String buildCustomDimension(Context context) {
        return ServiceScheduler.getAppName(context);
    }

    /**
     * The event category is fixed. The category argument becomes the event action and the action
     * argument becomes the label, so ("login", "variantB") sends action login with label variantB.
     */
    public void sendAbTestEvent(Context context, String category, String action) {
        if ( !(tracker != null && !ApiConfig.debugMode) ) {
            return;
        }

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder()
                .setCategory("Ab testings authentication")
                .setAction(category);
        String customDimension = buildCustomDimension(context);
        evt.setLabel(action);
        tracker.set("&cd1", customDimension);
        tracker.send(evt.build());
    }

}
