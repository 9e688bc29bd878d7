package com.lorvivel.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivel.android.utils.Logger;

/**
 * The 003 view of the SDK settings. It works on the same "lorvivel_preferences" file as UserSession,
 * and every value that UserSession already holds (tokens, login time, wake-up time, log switches,
 * running mode, last sync times) is read and written through UserSession, so both parts see one value.
 */
public class SettingsStore {

    private static SettingsStore instance;

    private final UserSession session;

    private SettingsStore(Context context) {
        session = UserSession.getInstance(context.getApplicationContext());
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    public static SettingsStore get(Context context) {
        return getInstance(context);
    }

    public SharedPreferences getPreferences() {
        return session.getSharedPreferences();
    }

    public SharedPreferences.Editor getEditor() {
        return session.getEditor();
    }

    public void putLong(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    public Context getContext() {
        return session.getContext();
    }

    /**
     * Clears every setting, keeping the values UserSession re-writes on reset.
     */
    public void clear() {
        session.resetPreferences();
    }

    // The SDK token is the Bearer token sent with requests (UserSession "KSAT").
    public void setSdkToken(String sdkToken) {
        session.setAccessToken(sdkToken);
    }

    public String getAccessToken() {
        return session.getAccessToken();
    }

    public String getCredentials() {
        return session.getAccessToken();
    }

    public String getToken() {
        return session.getAccessToken();
    }

    // The token of the authorized app (UserSession "KUAT", read back with getStoredValue(appId)).
    public void setAccessToken(String appId, String accessToken) {
        session.setUserAccessToken(accessToken);
    }

    public boolean isServiceEnabled() {
        return session.getAccessToken() != null;
    }

    public void setAuthTimestamp(long timestamp) {
        session.setLoginTime(timestamp);
    }

    public long getLoginTime() {
        return session.getLoginTime();
    }

    public long getLastWakeupTime() {
        return session.getLastTimeWokeUpRecorded();
    }

    public void setLastWakeupTime(long timestamp) {
        session.setLastTimeWokeUpRecorded(timestamp);
    }

    public void setSendLogs(boolean sendLogs) {
        session.setShouldSendBackgroundLog(sendLogs);
    }

    public void setLogLevel(Logger.Level level) {
        session.setLogLevel(level);
    }

    public boolean isRunningModeEnabled() {
        return session.isRunner();
    }

    // Definitions are dirty until the event tables are filled again.
    public void setDefinitionsDirty(boolean dirty) {
        session.setEventTableInitialized(!dirty);
    }

    // Last sync times share the per-sync-type keys of UserSession.setLongValue.
    public long getLastLogsSyncTime() {
        return session.getLongValue("DEBUG_LOGS");
    }

    public void setLastLogsSyncTime(long timestamp) {
        session.setLongValue("DEBUG_LOGS", timestamp);
    }

    public long getLastRatatouilleSyncTime() {
        return session.getLongValue("RAT_LOGS");
    }

    public void setLastRatatouilleSyncTime(long timestamp) {
        session.setLongValue("RAT_LOGS", timestamp);
    }

    public long getLastSensorsSyncTime() {
        return session.getLongValue("SENSORS");
    }

    public void setLastSensorsSyncTime(long timestamp) {
        session.setLongValue("SENSORS", timestamp);
    }

    public long getLastGattSyncTime() {
        return session.getSyncBluetoothGatt();
    }

    public void setLastGattSyncTime(long timestamp) {
        session.setSyncBluetoothGatt(timestamp);
    }

    public long getLastLocationRegistrationTime() {
        return getPreferences().getLong("KEY_LAST_LOCATION_REGISTRATION_TIME", 0L);
    }

    public void setLastLocationRegistrationTime(long timestamp) {
        putLong("KEY_LAST_LOCATION_REGISTRATION_TIME", timestamp);
    }

    public void setLastActivityTime(long timestamp) {
        putLong("KEY_LAST_ACTIVITY_TIME", timestamp);
    }

    public boolean isRatatouilleSyncDisabled() {
        return getPreferences().getBoolean("KEY_RATATOUILLE_SYNC_IN_PROGRESS", false);
    }

    public void setRatatouilleSyncInProgress(boolean inProgress) {
        getEditor().putBoolean("KEY_RATATOUILLE_SYNC_IN_PROGRESS", inProgress).commit();
    }

    public boolean isSendingLogsOngoingProcess() {
        return getPreferences().getBoolean("KEY_SENDING_LOGS_ONGOING", false);
    }

    public void setSendingLogsOngoingProcess(boolean ongoing) {
        getEditor().putBoolean("KEY_SENDING_LOGS_ONGOING", ongoing).commit();
    }

    // The refresh token that gets the next access token (core.credential executors, wtf.TokenStore).
    public void setRefreshToken(String refreshToken) {
        getEditor().putString("REFRESH_TOKEN", refreshToken).commit();
    }

    public String getRefreshToken() {
        return getPreferences().getString("REFRESH_TOKEN", null);
    }
}
