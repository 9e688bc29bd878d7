package com.lorvivel.android.service;

import static com.lorvivel.testing.SignedInApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;

import com.lorvivel.android.service.jobservices.StartNightSyncJobService;
import com.lorvivel.command.StepsLoggingTable;
import com.lorvivel.command.UserSession;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.data.collectors.receivers.ScreenBroadcastReceiver;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.testing.SignedInTest;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The raw-data job, the hourly grouped job, the secondary job, the night window and the log files. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends SignedInTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private <T extends JobService> T run(Class<T> job, int jobId) throws Exception {
        T service = Robolectric.buildService(job).create().get();
        service.onStartJob(SignedInApp.jobParameters(jobId, new PersistableBundle()));
        return service;
    }

    private JobInfo pending(int jobId) {
        return ((JobScheduler) app.getSystemService(JobScheduler.class)).getPendingJob(jobId);
    }

    @Test
    public void theRawDataJobForcesASyncOnceInItsQuarterHour() throws Exception {
        UserSession.getInstance(app).setLongValue(SyncType.CHANNELS.name(), System.currentTimeMillis());
        StepsLoggingTable.logSteps(app, System.currentTimeMillis(), 12, 0);
        run(DataSyncJobService.class, 45);
        assertTrue(idleUntil(() -> server.getUploads(user.userId, "channels/steps").length() == 1
                && SignedInApp.rows(app, "table_steps_logging", null, null) == 0));
        StepsLoggingTable.logSteps(app, System.currentTimeMillis(), 13, 0);
        run(DataSyncJobService.class, 45);
        idleUntil(() -> false);
        assertEquals(1, server.getUploads(user.userId, "channels/steps").length());
    }

    @Test
    public void theHourlyJobLogsDeviceStatesAndUploadsThemAsOneGroup() throws Exception {
        UserSession.getInstance(app).setShouldSendBackgroundLogForce(true);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimCarrierIdName("Carrier");
        SyncJobService job = run(SyncJobService.class, 802160645);
        assertTrue(idleUntil(() -> shadowOf(job).getIsJobFinished()));
        assertTrue(server.getUploads(user.userId, "device_states").length() > 0);
    }

    @Test
    public void theSecondaryJobUploadsTheSensorEvents() throws Exception {
        new ScreenBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        run(SyncSecondaryCollectionsJobService.class, 777);
        assertTrue(idleUntil(() -> server.getUploads(user.userId, "sensors/test_events").length() == 1));
    }

    @Test
    public void theNightWindowSchedulesItsJobWhichRequestsNightSyncs() throws Exception {
        run(StartNightSyncJobService.class, 280);
        assertEquals(NightSyncDataJobService.class.getName(), pending(281).getService().getClassName());
        assertTrue(pending(281).getIntervalMillis() >= 20 * 60 * 1000L && pending(280) != null);
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (23 - hour + 36) % 24 - 12)));
        StepsLoggingTable.logSteps(app, System.currentTimeMillis(), 5, 0);
        run(NightSyncDataJobService.class, 281);
        assertTrue(idleUntil(() -> server.getUploads(user.userId, "channels/steps").length() == 1));
        assertEquals("NightSyncJob", server.getUploads(user.userId, "channels/steps").getJSONObject(0).getString("syncSource"));
    }

    @Test
    public void outsideTheWindowTheNightJobCancelsItselfAlone() throws Exception {
        run(StartNightSyncJobService.class, 280);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(JobScheduler.class);
        int jobs = scheduler.getAllPendingJobs().size();
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (12 - hour + 36) % 24 - 12)));
        run(NightSyncDataJobService.class, 281);
        assertEquals(null, pending(281));
        assertEquals(jobs - 1, scheduler.getAllPendingJobs().size());
    }

    // The logging switch schedules job 999, which uploads the log files under the signed-in user.
    @Test
    public void theLoggingSwitchSchedulesTheLogFileJobWhichUploadsThemGzippedOnWifi() throws Exception {
        FileLogger.getInstance(app).logMessage("Info", "a line to upload");
        assertTrue(idleUntil(() -> FileLogger.getInstance(app).getActiveDir().listFiles().length > 0));
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ApiConfig.logHostUrl = server.getBaseUrl();
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        client.enableAutomaticallySyncLogs(true);
        assertEquals(SendLogJobService.class.getName(), pending(999).getService().getClassName());
        run(SendLogJobService.class, 999);
        Intent intent = shadowOf(app).getNextStartedService();
        while (!SendLogIntentService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(SendLogIntentService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(idleUntil(() -> server.getLogFiles(user.userId).toString().contains("a line to upload")));
        assertFalse(server.getLogFiles(user.userId).toString().contains("ENC_ERROR"));
        client.enableAutomaticallySyncLogs(false);
        assertEquals(null, pending(999));
    }
}
