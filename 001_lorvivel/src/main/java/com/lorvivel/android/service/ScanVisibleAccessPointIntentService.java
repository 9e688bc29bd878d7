package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.TimestampPrefs;

public class ScanVisibleAccessPointIntentService
		extends IntentService {

	public ScanVisibleAccessPointIntentService() {
		super(ScanVisibleAccessPointIntentService.class.getSimpleName());
	}

	@Override protected void onHandleIntent(final Intent intent) {
		// Shares KEY_LAST_WIFI_SCAN, which VisibleAccessPointsService writes, with
		// ScanVisibleAccessPointJobService; the window is 900000 ms.
		boolean shouldScan = TimestampPrefs.isStale(this, "KEY_LAST_WIFI_SCAN", 900000L);

		Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, getClass().getSimpleName(), "onHandleIntent()", "should scan: " + shouldScan);

		if (shouldScan) {
			LorvivelController.getInstance();

			Intent visibleAccessPoints = new Intent(this, VisibleAccessPointsService.class);
			this.startService(visibleAccessPoints);
		}
	}
}
