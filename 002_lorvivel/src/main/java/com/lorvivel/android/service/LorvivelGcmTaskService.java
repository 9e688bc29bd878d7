package com.lorvivel.android.service;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lorvivel.core.ServiceScheduler;

public class LorvivelGcmTaskService extends GcmTaskService{

    public LorvivelGcmTaskService(){
        super();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        // The task tag selects which scan service to start. Unknown tags start nothing but still
        // return success, so they are not retried.
        if ("wifi_devices_scan".equals(taskParams.getTag())) {
            startService(ServiceScheduler.getInstance().getWifiScanIntent(this));
        } else if ("visible_routers_scan".equals(taskParams.getTag())) {
            startService(ServiceScheduler.getInstance().getVisibleRoutersIntent(this));
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }

}
