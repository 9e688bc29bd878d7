/*
 * Stores user and device settings in one private SharedPreferences file through a lazily created
 * singleton. Some getters, such as getUserId, getAccessToken and the background log flag, read
 * through UserSession rather than this file. Other values are read back from the file with fixed
 * fallbacks. clearPreferences wipes the file but keeps the location dialog flag.
 */
package com.lorvivel.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivel.standalonesdk.R;

/**
 * Singleton over the private "lorvivel_preferences" file. Every setter uses commit(), which writes
 * synchronously on the caller's thread.
 */
public class PreferencesManager {
	protected SharedPreferences prefs = null;
    private static PreferencesManager instance = null;
    protected Context context;
    
    private final String userNameKey = "prefs_my_user_name";
    private final String userEmailKey = "prefs_my_user_email";
    private final String userCreatedKey = "key_date_user_created";
    private final String accessTokenKey = "KEY_ACCESS_TOKEN";
    private final String userIdKey = "KEY_LORVIVEL_ID";

    private static final String KEY_LAST_TIME_WOKE_UP_RECORDED = "KEY_LAST_TIME_WOKE_UP_RECORDED";    
    
	
	/**
	 * Keeps the application context rather than the caller's, and loads ApiConfig once when the
	 * singleton is first built.
	 */
	protected PreferencesManager(Context context) {
		prefs = context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE);
		this.context = context.getApplicationContext();
		ApiConfig.load(this.context);
	}
	
	
    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
        	instance = new PreferencesManager(context);
        }

        return instance;
    }
    
    public void clearPreferences() {
        // The flag is read before the clear and written back after it. Without this, a stored
        // false would be lost and read back as the default true.
        boolean shouldDisplayLocationDialog = shouldDisplayLocationDialog();
    	prefs.edit().clear().commit();
        setShouldDisplayLocationDialog(shouldDisplayLocationDialog);
    }
    
    /**
     * Reads from UserSession, not from the userIdKey entry written by setUserId.
     */
    public String getUserId() {
    	return com.lorvivel.command.UserSession.getInstance(context).getLorvivelId();
    }
    
    public void setUserName(String userName) {
    	prefs.edit().putString(userNameKey, userName).commit();
    }
    
    public void setUserEmail(String email) {
    	prefs.edit().putString(userEmailKey, email).commit();
    }
    
    public void setUserCreatedDate(long date) {
    	// Zero or negative dates are ignored and the previous value is kept.
    	if(date > 0) {
    		prefs.edit().putLong(userCreatedKey, date).commit();
    	}
    }
    
    public void setAccessToken(String accessToken) {
    	prefs.edit().putString(accessTokenKey, accessToken).commit();
    }
    
    /**
     * Reads from UserSession, not from the accessTokenKey entry written by setAccessToken.
     */
    public String getAccessToken() {
        return com.lorvivel.command.UserSession.getInstance(context).getAccessToken();
    }
    
    public void setUserId(String userId) {
    	prefs.edit().putString(userIdKey, userId).commit();
    }
    
    /**
     * Returns a fresh editor on each call, and its changes take effect only once the caller
     * commits or applies it.
     */
    public SharedPreferences.Editor edit() {
    	return prefs.edit();
    }
    
    public SharedPreferences getPreferences() {
    	return prefs;
    }
    
    public Context getContext() {
    	return context;
    }
    
    public void setMinimumVersionNumber(int min) {
    	prefs.edit().putInt("key_minimum_version_number", min).commit();
    }
    
    public void setShouldSendBackgroundLog(boolean shouldSend) {
    	com.lorvivel.command.UserSession.getInstance(context).setShouldSendBackgroundLog(shouldSend);
    }
    
    public boolean shouldSendBackgroundLog() {
    	return com.lorvivel.command.UserSession.getInstance(context).getShouldSendBackgroundLog();
    }
    
    public long getLastSentLogTime() {
    	// Returns 0 when no log send has been recorded.
    	return prefs.getLong("key_last_sent_log", 0);
    }
    
    public void updateLastSentLogTime() {
    	prefs.edit().putLong("key_last_sent_log", System.currentTimeMillis()).commit();
    }
    
    public long getLastWifiScanTime() {
    	return prefs.getLong("key_last_start_wifi_scan", 0);
    }
    
    public void setLastWifiScanTime(long time) {
    	prefs.edit().putLong("key_last_start_wifi_scan", time).commit();
    }
    
    public void setLastWokeUpRecorded(long time) {
    	prefs.edit().putLong(KEY_LAST_TIME_WOKE_UP_RECORDED, time).commit();
    }
    
    public long getLastWokeUpRecorded() {
    	// Unlike the other timestamps here, the fallback is -1 when nothing has been recorded.
    	return prefs.getLong(KEY_LAST_TIME_WOKE_UP_RECORDED, -1);
    }
    
    public boolean isRunner() {
    	// The key name comes from a string resource, so it must match the key used wherever this
    	// flag is written.
    	String key = context.getString(R.string.lorvivel_sdk_key_im_a_runner);
    	return prefs.getBoolean(key, false);
    }

    private static final String KEY_SDK_HANDLES_STATE_ALERT = "LORVIVEL_HANDLES_STATE_ALERT";
    public void setSdkHandlesStateAlert(boolean handlesStateAlert) {
    	prefs.edit().putBoolean(KEY_SDK_HANDLES_STATE_ALERT, handlesStateAlert).commit();
    }
    
    public boolean isSdkHandlesStateAlert() {
    	// default to enabled
    	return prefs.getBoolean(KEY_SDK_HANDLES_STATE_ALERT, true);
    }

    private static final String SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG = "SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG";
    public void setShouldDisplayLocationDialog(boolean shouldDisplayLocationDialog) {
    	prefs.edit().putBoolean(SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG, shouldDisplayLocationDialog).commit();
    }
    
    public boolean shouldDisplayLocationDialog() {
    	// Defaults to true, which is also the value clearPreferences writes back when the flag was
    	// never set.
    	return prefs.getBoolean(SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG, true);
    }
    
    private static final String KEY_IS_WEAVE_LOGGED_IN = "KEY_IS_WEAVE_LOGGED_IN";
    public boolean isWeaveLoggedIn() {
    	return prefs.getBoolean(KEY_IS_WEAVE_LOGGED_IN, false);
    }
    
    /**
     * Writes any key the caller chooses; getString returns null for a key that was never written.
     */
    public void putString2(String key, String value) {
    	prefs.edit().putString(key, value).commit();
    }
    
    public String getString(String key) {
    	return prefs.getString(key, null);
    }
    
    public boolean isPioneer() {
    	// Read the same way as isRunner, from a key named by a string resource, and defaults to
    	// false.
    	String key = context.getString(R.string.lorvivel_sdk_key_im_a_pioneer);
    	return prefs.getBoolean(key, false);
    }
}
