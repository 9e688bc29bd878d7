/*
 * Checks on an IntentService worker thread whether the app's data collection services still run
 * during an active session. If they are judged dead, it starts coordination through
 * LorvivelCoordinator. If some own-package services run, the tracked ones that are missing are
 * restarted directly instead. Job parameters carried in the intent are finished through the
 * controller's jobHelper after the check or on destroy.
 */
package com.lorvivel.android.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.coordinate.CoordinatorService;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.LorvivelController;

import java.util.ArrayList;
import java.util.List;

public class KeepAliveSyncIntentService extends IntentService {

    public KeepAliveSyncIntentService() {
        super(KeepAliveSyncIntentService.class.getSimpleName());
    }

    /**
     * Job parameters are only read on API 21 and above.
     */
    private boolean useJobScheduler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private JobParameters jobParameters;

    /**
     * Tracks one expected service: its simple class name for matching, whether a running match was
     * found, and the intent that restarts it.
     */
    final class ServiceInfo {
        String serviceName;
        boolean isActive = false;
        Intent intent;

        public ServiceInfo(String name, Intent intent) {
            serviceName = name;
            this.intent = intent;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        if (useJobScheduler) {
            // Kept in a field so onDestroy can still finish the job if handling never reaches
            // releaseJob.
            this.jobParameters = intent.getParcelableExtra("job_parameters");
        }
        // Coordination starts only when the check returns false, which means an active session
        // with no counted service running, or a failed lookup.
        if (!areDataCollectionServicesAlive()) {
            LorvivelController.getInstance();
            LorvivelCoordinator.startCoordination(getApplicationContext());
        }
        releaseJob();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SYNC, "KeepAliveSyncIntentService", "onDestroy()", null);
        releaseJob();
    }

    private void releaseJob() {
        // jobParameters is cleared after finishing, so the onDestroy call does nothing after a
        // normal run.
        if (useJobScheduler && jobParameters != null) {
            LorvivelController.getInstance().jobHelper.finishJob(this.jobParameters);
            this.jobParameters = null;
        }
    }

    /**
     * Returns true with no session, or when at least one counted own-package service runs, after
     * restarting the tracked services not seen; otherwise returns false, including when the lookup
     * throws.
     */
    private boolean areDataCollectionServicesAlive() {
        // Without an active session there is no collection to keep alive.
        boolean hasActiveSession = EventBroadcasts.hasActiveSession(this);
        if (!hasActiveSession) {
            return true;
        }
        boolean alive = false;
        StringBuilder activeServicesList = new StringBuilder();
        activeServicesList.append("Active Services:\n");
        StringBuilder registeredServicesList = new StringBuilder();
        registeredServicesList.append("Restarted Services:\n");

        ArrayList<ServiceInfo> services = new ArrayList<>();
        // CommandService is always tracked; the other three are tracked only when
        // isOreoAndSdkTarget26 is false.
        services.add(new ServiceInfo(CommandService.class.getSimpleName(), new Intent(this, CommandService.class)));

        if (!NetworkUtils.isOreoAndSdkTarget26(this)) {
            services.add(new ServiceInfo(InternetConnectivityService.class.getSimpleName(), LorvivelController.getInstance().getConnectivityIntent(this)));

            services.add(new ServiceInfo(ForegroundService.class.getSimpleName(), LorvivelController.getInstance().getForegroundServiceIntent(this)));

            services.add(new ServiceInfo(DeviceIdleService.class.getSimpleName(), LorvivelController.getInstance().getDeviceIdleIntent(this)));
        }
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

            int activeServicesCount = 0;

            if (runningServices != null && runningServices.size() > 0) {
                for (ActivityManager.RunningServiceInfo runningService : runningServices) {
                    // Only services of our own package are counted
                    if (runningService.service.getPackageName().equals(this.getPackageName())) {
                        String fullServiceName = runningService.service.getShortClassName();
                        activeServicesList.append(fullServiceName.replace("com.lorvivel.android.service", "")).append("\n");
                        // This service and CoordinatorService are listed but not counted, so they
                        // alone cannot make collection look alive.
                        if (fullServiceName.endsWith("KeepAliveSyncIntentService") || fullServiceName.endsWith("CoordinatorService")) {
                            continue;
                        }
                        activeServicesCount++;

                        for (ServiceInfo serviceName : services) {
                            // Matching is a case-insensitive substring test, so a running
                            // ".service.CommandService" marks the CommandService entry active.
                            if (!serviceName.isActive && fullServiceName.toLowerCase().contains(serviceName.serviceName.toLowerCase())) {
                                serviceName.isActive = true;
                            }
                        }
                    }
                }
                // With zero counted services nothing is restarted and false is returned, so
                // recovery falls to full coordination.
                if (activeServicesCount > 0) { // Some services are running, restart the ones that are not
                    for (ServiceInfo service : services) {
                        if (!service.isActive) {
                            registeredServicesList.append(service.serviceName).append("\n");
                            // If a start throws, the catch below logs it and alive stays false.
                            startService(service.intent);
                        }
                    }
                    alive = true;
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE,
                    KeepAliveSyncIntentService.class.getSimpleName(), "areDataCollectionServicesAlive()", e);
        }
        // The log lists every own-package running service, including the two skipped ones,
        // followed by the tracked services that were restarted.
        String servicesListStr = activeServicesList.toString() + registeredServicesList.toString();
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SYNC, "KeepAliveSyncIntentService", "areDataCollectionServicesAlive()", servicesListStr);
        return alive;
    }

}
