package com.lorvivel.android.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lorvivel.android.database.DatabaseWriter;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.SatelliteStatsStore;
import com.lorvivel.android.utils.TimeUtils;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.LocationCallback;
import com.lorvivel.gms.LocationRequestManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregates satellite counts per wall-clock minute into min, max, average and sample count. It
 * also takes passive location updates and logs them as coming from other apps.
 */
public class GPSListenerService extends BaseService implements LocationCallback {

    public class GpsListenerBinder extends Binder {

        /**
         * Installs a listener with no behaviour, which onUnbind later removes. onBind creates the
         * binder only once.
         */
        private GpsListenerBinder() {
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
        }
    }

    private int minSatellites = 0;
    private int maxSatellites = 0;
    private int sampleCount = 0;
    private double avgSatellites = 0;
    /**
     * Minutes since the epoch for the open window. 0 means no window is open.
     */
    private long windowMinute = 0;

    private static long lastFixTime = 0;
    /**
     * Only the pre-N status listener assigns this. It is static, so it outlives a single service
     * instance.
     */
    private static GpsStatus lastGpsStatus = null;

    @Override
    public boolean onUnbind(Intent intent) {

        if (!StateAlertManager.getInstance().handleLocationRequest(getApplicationContext())) {
            logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LOCATION, "GPSListenerService", "onUnbind()", "Can't requestGpsState, location permission is not granted by the user");

        } else {


            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
        }
        // Returning false means onRebind is not called for later clients.
        return false;
    }

    private LocationManager locationManager;

    private GpsStatus.Listener gpsStatusListener;
    private GnssStatus.Callback gnssCallback;
    private HandlerThread handlerThread;
    private Looper looper;
    private Handler handler;



    private LocationRequestManager locationRequester;
    public interface GpsStatusUpdateListener {
        void onGpsStatusUpdate(GpsStatus status);
    }

    private GpsStatusUpdateListener satelliteListener = null;


    /**
     * The no-argument Handler uses the looper of the thread that creates the service. Message 1
     * flushes the open window.
     */
    private Handler flushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                flushSatelliteStats();
            }
        }
    };

    private Thread flushThread = null;

    @Override
    public IBinder onBind(Intent intent) {

        if (binder == null)
            binder = new GpsListenerBinder();

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Returning here leaves locationManager null, so release() skips unregistering.
        if (!StateAlertManager.getInstance().handleLocationRequest(getApplicationContext())) {
            Log.w(getClass().getSimpleName(), "Location permission is not granted by the user");
            return;
        }

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Fine location is required. Without it, no status listener or location requester is
        // created.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            // API 24 and above use GnssStatus callbacks on a background HandlerThread. Older
            // releases use the GpsStatus listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                handlerThread = new HandlerThread("GPSListenerService", Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                looper = handlerThread.getLooper();
                handler = new Handler(looper);
                gnssCallback = createGnssCallback();
                locationManager.registerGnssStatusCallback(gnssCallback, handler);
            } else {
                gpsStatusListener = createGpsStatusListener();
                locationManager.addGpsStatusListener(gpsStatusListener);
            }

            locationRequester = new LocationRequestManager(getApplicationContext(), this, getClass().getSimpleName());
            locationRequester.init();
            locationRequester.connect();


        } catch (SecurityException e) {
            Logger.getInstance(this)
                    .logException(Logger.Level.ERROR, Logger.Category.SERVICE, "GPSListenerService",
                            "onCreate()", e);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private GnssStatus.Callback createGnssCallback() {
        return
                new GnssStatus.Callback() {

                    @Override
                    public void onStarted() {
                        super.onStarted();

                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();

                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        super.onFirstFix(ttffMillis);

                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        super.onSatelliteStatusChanged(status);
                        // Updated on every status change, even when no satellites are visible.
                        lastFixTime = System.currentTimeMillis();
                        if (status != null) {
                            // Counts every satellite in the report, not only those used in a fix.
                            int count = status.getSatelliteCount();
                            recordSatelliteCount(count);
                        }

                    }
                };
    }

    private GpsStatus.Listener createGpsStatusListener() {
        return new GpsStatus.Listener() {
            public void onGpsStatusChanged(int event) {
                if (locationManager == null) {
                    return;
                }

                switch (event) {
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        lastFixTime = System.currentTimeMillis();
                        // getGpsStatus needs fine location, so permission is checked again on each
                        // event.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        // Passing null makes the call allocate a new GpsStatus.
                        lastGpsStatus = locationManager.getGpsStatus(null);
                        if (lastGpsStatus != null) {
                            int count = 0;
                            Iterable<GpsSatellite> s = lastGpsStatus.getSatellites();
                            if (s != null) {
                                // The Iterable has no size method, so the satellites are counted
                                // by walking them.
                                Iterator<GpsSatellite> it = s.iterator();
                                while (it.hasNext()) {
                                    count++;
                                    it.next();
                                }
                            }
                            recordSatelliteCount(count);

                        }
                        break;
                }
            }
        };
    }

    /**
     * Windows are keyed by minute since the epoch. For example, 1,700,000,000,000 ms becomes
     * 28,333,333. Samples of 8 then 10 in one minute give avg (8*1+10)/2 = 9, min 8, max 10.
     */
    private synchronized void recordSatelliteCount(int count) {
        if (count > 0) {
            // Satellites are visible: notify the satellite listener
            if (satelliteListener != null) {
                satelliteListener.onGpsStatusUpdate(lastGpsStatus);
            }
            if (flushThread != null) {
                flushThread.interrupt();
            }
        }
        long currentMinute = System.currentTimeMillis() / 1000 / 60;
        // After this block windowMinute equals currentMinute. The same-window branch then adds the
        // first sample, giving min=max=avg=count and samples=1.
        if (windowMinute == 0) {
            // Starting fresh.
            minSatellites = count;
            maxSatellites = 0;
            avgSatellites = 0;
            sampleCount = 0;
            windowMinute = currentMinute;
            scheduleFlush();
        }
        if (windowMinute == currentMinute) {
            // Still running in the same window.
            minSatellites = Math.min(minSatellites, count);
            maxSatellites = Math.max(maxSatellites, count);
            avgSatellites =
                    (avgSatellites * sampleCount + count) / (sampleCount + 1);
            sampleCount++;
        } else {
            // The old window is written before its fields are overwritten. Flushing resets
            // windowMinute and cancels the old timer.
            flushSatelliteStats();
            // Starting fresh.
            minSatellites = count;
            maxSatellites = count;
            avgSatellites = count;
            sampleCount = 1;
            windowMinute = currentMinute;
            scheduleFlush();
        }
    }

    private synchronized void flushSatelliteStats() {
        // Start of the window in milliseconds. For example, minute 28,333,333 gives
        // 1,699,999,980,000.
        long period = windowMinute * 60 * 1000;
        SatelliteStatsStore.getInstance(getApplicationContext())
                .saveSatellites(period, (int)avgSatellites);
        // After release(), a flush only updates SatelliteStatsStore. No row is written and the
        // window stays open.
        if (flushHandler == null) {
            return;
        }
        // Cancels the pending timer so a window already flushed on a minute change is not flushed
        // again.
        flushHandler.removeMessages(1);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("timestamp", period);
            jsonObj.put("min_satellites", minSatellites);
            jsonObj.put("max_satellites", maxSatellites);
            jsonObj.put("avg_satellites", avgSatellites);
            jsonObj.put("samples", sampleCount);
            DatabaseWriter.getInstance().write("gps_satellites", jsonObj, getApplicationContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The next sample opens a fresh window.
        windowMinute = 0;
    }

    private void scheduleFlush() {
        if (flushHandler == null) {
            return;
        }
        // Message with 70s delay.
        flushHandler.sendEmptyMessageDelayed(1, 70 * 1000);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();

    }



    private LocationListener locationListener = null;

    private GpsListenerBinder binder = null;

    private void release() {

        if (locationManager != null) {

            // Unregisters with the same API-level split that was used to register.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }

        }
        if (locationRequester != null) {
            locationRequester.disconnect();
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }

        // After this, scheduleFlush() does nothing and flushes skip the database write.
        flushHandler = null;
    }


    @Override
    public void onConnected(Bundle p_connectionHint) {
        // Passive updates, no faster than every 300,000 ms (5 minutes), and only after moving at
        // least 50 m.
        locationRequester.setPriority(BasePriority.PriorityLevel.PRIORITY_NO_POWER);
        locationRequester.setInterval(300000L);
        locationRequester.setFastestInterval(300000L);
        locationRequester.setSmallestDisplacement(50.0F);
        locationRequester.requestLocationUpdates();

    }

    @Override
    public void onLocationReceived(Location p_location) {
        long locationTime = p_location.getTime();
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE,
                Logger.Type.LOCATION, "GPSListenerService", "onLocationChanged()", null);

        // getElapsedRealtimeNanos needs API 17. When the fix time fails isTimeValid, it is rebuilt
        // from elapsed realtime.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !TimeUtils.isTimeValid(locationTime)) {
            p_location.setTime(TimeUtils.toWallClockTime(p_location.getElapsedRealtimeNanos()));
        }

        LocationsLoggingTableHandler.getInstance().addLocation(getApplicationContext(), p_location, LocationsLoggingTableHandler.LocationSource.otherApps);
    }


}
