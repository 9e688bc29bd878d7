package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.core.ServiceScheduler;
import com.lorvivel.core.WifiScanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 18: a one-shot Wi-Fi scan. WifiScanner stores the visible access points of the results
 * in VisibleAccessPointsTable. Local only, so it runs at once and has nothing to persist.
 */
public class WifiScanCommand extends Command {

    public WifiScanCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public WifiScanCommand(Service service, JSONObject json) {
        super(service, json);
    }

    @Override
    public void execute2() {
        settings.setLastWifiScanTime(System.currentTimeMillis());
        WifiScanner.getInstance(service).startScan(null);
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isQueueable() {
        return true;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
    }

    /**
     * Starts LorvivelService with the intent of the scheduled Wi-Fi scan (command 18).
     */
    public static void start(Context context) {
        context.startService(ServiceScheduler.getInstance().getWifiScanIntent(context));
    }
}
