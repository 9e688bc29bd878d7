/*
 * Keeps the SDK's saved settings in one SharedPreferences file behind a lazily created singleton.
 * Plain flags, timestamps and strings pass straight through typed getters and setters, and most
 * writes use commit(), so the value is on disk when the call returns. The protected values are
 * written encrypted by their setters. Their getters first call migrateOldValue to move a plaintext
 * copy out of its old key, then read through getDecryptedValue. resetPreferences wipes the file
 * but carries three permission and alert flags across the wipe.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.standalonesdk.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide wrapper around the "lorvivel_preferences" file. The lorvivel id and the two access tokens
 * are stored encrypted through secureStore, and older plaintext copies are migrated when read.
 * Each encrypted value has its own lock, shared by its getter and setter, so a write cannot land
 * between a migration and its read.
 */
public final class UserSession {
    /**
     * Guards only the first construction in getInstance.
     */
    private static Object instanceLock = new Object();
    /**
     * volatile, so a thread that sees a non-null instance also sees its fully built fields; the
     * double-checked locking in getInstance depends on this.
     */
    private static volatile UserSession instance = null;
    /**
     * Holds the application context, so keeping it in the singleton does not keep an Activity
     * alive.
     */
    protected Context context = null;
    protected SharedPreferences preferences = null;
    /**
     * Encrypts and decrypts the three protected values. It is made by CipherFactory under the name
     * "p_values".
     */
    private StringCipher secureStore;
    private Object accessTokenLock = new Object();
    private Object lorvivelIdLock = new Object();
    private Object userAccessTokenLock = new Object();

    private final String userNameKey = "prefs_my_user_name";
    private final String userEmailKey = "prefs_my_user_email";
    private final String userCreatedKey = "key_date_user_created";

    private final String lastWokeUpRecordedKey = "KEY_LAST_TIME_WOKE_UP_RECORDED";

    /**
     * preferences come from the caller's context in private mode 0, while the kept context is the
     * application context. ApiConfig.load runs once, when the singleton is first built.
     */
    private UserSession(Context context) {
        preferences = context.getSharedPreferences("lorvivel_preferences", 0);
        this.context = context.getApplicationContext();
        secureStore = CipherFactory.create(this.context, "p_values");
        ApiConfig.load(this.context);
    }

    /**
     * The first caller's context builds the instance, and contexts passed later are ignored. The
     * second null check inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static UserSession getInstance(Context context) {
        if (null == instance) {
            synchronized (instanceLock) {
                if (null == instance) {
                    instance = new UserSession(context);
                }
            }
        }
        return instance;
    }

    /**
     * clear() removes every key, including the encrypted values and the environment, so the three
     * flags are read before the wipe and written back after it. Example: if permission_handled was
     * false, it is false again after the reset, not its default of true.
     */
    public final void resetPreferences() {
        boolean shouldDisplayDialog = getShouldDisplayPermissionLocationDialog();
        boolean wasHandled = isPermissionHandled();
        boolean wasAlerted = isSensorStateAlert();
        preferences.edit().clear().commit();
        setPermissionHandled(wasHandled);
        setSensorStateAlert(wasAlerted);
        setShouldDisplayPermissionLocationDialog(shouldDisplayDialog);
    }

    public final String getLorvivelId() {
        synchronized (lorvivelIdLock) {
            // migrateOldValue returns true when there is no old plaintext key or when it moved
            // one, so the encrypted KNID is read. The "" default comes back unchanged when nothing
            // is stored.
            if (migrateOldValue("KEY_LORVIVEL_ID", "KNID")) {
                return getDecryptedValue("KNID", "");
            } else {
                /* we can safely return the value because this will be stored
                 * in the shared preferences only in case the secure (new)
				 * calculation threw an exception */
                return preferences.getString("KEY_LORVIVEL_ID", "");
            }
        }
    }

    public final void setUserName(String userName) {
        // This class has no getter for the name or the email; the values are reachable only
        // through getSharedPreferences with the same keys.
        preferences.edit().putString(userNameKey, userName).commit();
    }

    public final void setUserEmail(String userEmail) {
        preferences.edit().putString(userEmailKey, userEmail).commit();
    }

    public final void setUserCreatedAt(long date) {
        // Values of 0 or less are ignored and leave any earlier date in place.
        if (date > 0) {
            preferences.edit().putLong(userCreatedKey, date).commit();
        }
    }

    public final void setAccessToken(String token) {
        synchronized (accessTokenLock) {
            String encrypted = secureStore.encrypt(token);
            preferences.edit().putString("KSAT", encrypted).commit();
        }
    }

    /**
     * Same migration rule as getLorvivelId, but the default is null instead of "".
     */
    public final String getAccessToken() {
        synchronized (accessTokenLock) {
            if (migrateOldValue("KEY_ACCESS_TOKEN", "KSAT")) {
                return getDecryptedValue("KSAT", null);
            } else {
                /* we can safely return the value because this will be stored
                 * in the shared preferences only in case the secure (new)
				 * calculation threw an exception */
                return preferences.getString("KEY_ACCESS_TOKEN", null);
            }
        }
    }

    public final void setLorvivelId(String lorvivelId) {
        synchronized (lorvivelIdLock) {
            String encrypted = secureStore.encrypt(lorvivelId);
            preferences.edit().putString("KNID", encrypted).commit();
        }
    }

    /**
     * Returns a fresh editor. Its changes are saved only when the caller calls commit() or apply()
     * on it.
     */
    public final SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public final SharedPreferences getSharedPreferences() {
        return preferences;
    }

    public final Context getContext() {

        return context;
    }

    public final void setMinimumVersionNumber(int minimumVersionNumber) {
        preferences.edit().putInt("key_minimum_version_number", minimumVersionNumber).commit();
    }

    public final void setShouldSendBackgroundLog(boolean shouldSendLog) {
        preferences.edit().putBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG", shouldSendLog).commit();

    }

    public final boolean getShouldSendBackgroundLog() {
        return preferences.getBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG", false);
    }

    public final void setShouldSendBackgroundLogForce(boolean shouldSendLog) {
        preferences.edit().putBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG_FORCE", shouldSendLog).commit();
    }

    public final boolean getShouldSendBackgroundLogForce() {
        return preferences.getBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG_FORCE", false);
    }

    public final void setLastTimeWokeUpRecorded(long timestamp) {
        preferences.edit().putLong(lastWokeUpRecordedKey, timestamp).commit();
    }

    public final long getLastTimeWokeUpRecorded() {
        // -1 means no wake-up time has been recorded, which keeps it apart from any real
        // timestamp.
        return preferences.getLong(lastWokeUpRecordedKey, -1);
    }

    public final void setLoginTime(long loginTime) {
        preferences.edit().putLong("KEY_SET_LOGIN_TIME", loginTime).commit();
    }

    public final long getLoginTime() {
        // -1 means no login time has been stored yet.
        return preferences.getLong("KEY_SET_LOGIN_TIME", -1);
    }

    public final boolean isRunner() {
        // The key name comes from a string resource, so the stored key depends on the app's
        // resources.
        return preferences.getBoolean(context.getString(R.string.lorvivel_sdk_key_im_a_runner), false);
    }

    public final void setLorvivelHandlesStateAlert(boolean shouldAlert) {
        preferences.edit().putBoolean("LORVIVEL_HANDLES_STATE_ALERT", shouldAlert).commit();
    }

    public final boolean getLorvivelHandlesStateAlert() {
        return preferences.getBoolean("LORVIVEL_HANDLES_STATE_ALERT", false);
    }

    public final void setShouldDisplayPermissionLocationDialog(boolean shouldDisplay) {
        preferences.edit().putBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", shouldDisplay).commit();
    }

    public final boolean getShouldDisplayPermissionLocationDialog() {
        // Defaults to true, so the dialog counts as due until something stores false.
        return preferences.getBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", true);
    }

    public final void setShouldUseCustomPedometer(boolean shouldUseCustomPedometer) {
        preferences.edit().putBoolean("SHOULD_USE_CUSTOM_PEDOMETER", shouldUseCustomPedometer).commit();
    }

    public final boolean getShouldUseCustomPedometer() {
        return preferences.getBoolean("SHOULD_USE_CUSTOM_PEDOMETER", false);
    }

    public final boolean isWeaveLoggedIn() {
        // This class has no setter for this key, so it reads false until something writes it
        // through getEditor.
        return preferences.getBoolean("KEY_IS_WEAVE_LOGGED_IN", false);
    }

    /**
     * -----------------------------| Pioneer |--------------------------------------
     **/
    public final void setUserAccessToken(String accessToken) {
        synchronized (userAccessTokenLock) {
            String encrypted = secureStore.encrypt(accessToken);
            preferences.edit().putString("KUAT", encrypted).commit();
        }
    }

    /**
     * The given key names the old plaintext entry that migrateOldValue moves into KUAT. A null or
     * empty key becomes "DEFAULT_EMPTY_KEY" first. Example: getStoredValue("token") with a
     * plaintext "token" entry encrypts it into KUAT, removes "token" and returns the decrypted
     * KUAT value.
     */
    public final String getStoredValue(String key) {
        if (TextUtils.isEmpty(key)) {
            key = "DEFAULT_EMPTY_KEY";
        }
        synchronized (userAccessTokenLock) {
            if (migrateOldValue(key, "KUAT")) {
                return getDecryptedValue("KUAT", null);
            } else {
                /* we can safely return the value because this will be stored
                 * in the shared preferences only in case the secure (new)
				 * calculation threw an exception */
                return preferences.getString(key, null);
            }
        }
    }

    public final boolean isPioneer() {
        return preferences.getBoolean(context.getString(R.string.lorvivel_sdk_key_im_a_pioneer), false);
    }

    /**
     * Sync Bluetooth GATT time stamp.
     **/
    public final long getSyncBluetoothGatt() {
        // 0 means no sync time has been stored.
        return preferences.getLong("KEY_SYNC_BLUETOOTH_GATT", 0);
    }

    public final void setSyncBluetoothGatt(long timestamp) {
        preferences.edit().putLong("KEY_SYNC_BLUETOOTH_GATT", timestamp).commit();
    }

    public final boolean isEventTableInitialized() {
        return preferences.getBoolean("KEY_EVENT_TABLE_INITIALIZED", false);
    }

    public final void setEventTableInitialized(boolean isInitialized) {
        preferences.edit().putBoolean("KEY_EVENT_TABLE_INITIALIZED", isInitialized).commit();
    }

    public final long getLastExactLocationRequestTimestamp() {
        return preferences.getLong("KEY_LAST_GET_EXACT_LOCATION_REQUEST_TIMESTAMP", 0L);
    }

    public final void setLastExactLocationRequestTimestamp(long timestamp) {
        preferences.edit().putLong("KEY_LAST_GET_EXACT_LOCATION_REQUEST_TIMESTAMP", timestamp).commit();
    }

    public final void setLongValue(String key, long longValue) {
        // Any key may be used. getLongValue returns 0 when the key is absent, the same as for a
        // stored 0.
        preferences.edit().putLong(key, longValue).commit();
    }

    public final long getLongValue(String key) {
        return preferences.getLong(key, 0);
    }

    public final void setForceLongValue(String key, long longValue) {
        // Force values live under a "force_" prefix, so setForceLongValue("sync", 5) writes
        // "force_sync" and leaves the plain "sync" value alone.
        String forceKey = "force_" + key;
        preferences.edit().putLong(forceKey, longValue).commit();
    }

    public final long getForceLongValue(String key) {
        String forceKey = "force_" + key;
        return preferences.getLong(forceKey, 0);
    }

    public final void setLogLevel(Logger.Level level) {
        preferences.edit().putString("log_level", level.name()).commit();
    }

    public final Logger.Level getLogLevel() {
        String levelName = preferences.getString("log_level", null);
        // A missing or empty name gives WARNING. A stored name that matches no Logger.Level
        // constant is logged as an error and also gives WARNING.
        if (TextUtils.isEmpty(levelName)) {
            return Logger.Level.WARNING;
        }
        try {
            return Logger.Level.valueOf(levelName);
        } catch (IllegalArgumentException e) {
            Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "Preferences", "getLogLevel()", e);
            return Logger.Level.WARNING;
        }
    }

    public final void setAsForeground(boolean isForeground) {
        preferences.edit().putBoolean("lorvivel_as_foreground", isForeground).commit();
    }

    public final boolean isAsForeground() {
        return preferences.getBoolean("lorvivel_as_foreground", false);
    }

    public final boolean isPermissionHandled() {
        // Defaults to true when never set, and resetPreferences keeps its value across a wipe.
        return preferences.getBoolean("permission_handled", true);
    }

    public final void setPermissionHandled(boolean handled) {
        preferences.edit().putBoolean("permission_handled", handled).commit();
    }

    public final void setSensorStateAlert(boolean isAlerted) {
        preferences.edit().putBoolean("sensor_state_alert", isAlerted).commit();
    }

    public final boolean isSensorStateAlert() {
        return preferences.getBoolean("sensor_state_alert", false);
    }

    public final void setLocationPermissionDefined(boolean defined) {
        preferences.edit().putBoolean("location_permission_defined", defined).commit();
    }

    public final boolean isLocationPermissionDefined() {
        return preferences.getBoolean("location_permission_defined", false);
    }

    public final void setIndexedFlag(int number, boolean value) {
        // The key is the decimal text of number, so 7 becomes "7". setIndexedFlag(802160643,
        // value) writes the very flag that isLegacyFlagSet reads.
        preferences.edit().putBoolean(String.valueOf(number), value).commit();
    }

    public final boolean isLegacyFlagSet() {
        return preferences.getBoolean("802160643", false);
    }

    // ---------------------------------------------------------------|| ENVIRONMENT ||------------------------------------------------------------------------
    public final void setEnvironment(EnvironmentRoute environmentRoute) {
        // The environment is stored by ordinal, so reordering LorvivelEnvironmentType changes what is
        // read back. ENV_IS_DEFAULT false marks an explicit choice. apply() writes asynchronously,
        // unlike the commit() used elsewhere.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ENV_API_URL", environmentRoute.apiUrl);
        editor.putString("ENV_INPUT_API_URL", environmentRoute.inputUrl);
        editor.putInt("ENV_ENVIRONMENT", environmentRoute.environmentType.ordinal());
        editor.putBoolean("ENV_IS_DEFAULT", false);
        editor.apply();
    }

    public final EnvironmentRoute getEnvironment() {
        String apiUrl = preferences.getString("ENV_API_URL",
                "https://wapi.vendor.example/");
        String inputUrl = preferences.getString("ENV_INPUT_API_URL",
                "https://inputapi.vendor.example/");
        // With nothing stored, ENV_IS_DEFAULT reads true and the ordinal is PRODUCTION's. Once
        // setEnvironment has run, it reads false.
        boolean defaultValue = preferences.getBoolean("ENV_IS_DEFAULT", true);
        int enumOrdinal = preferences.getInt("ENV_ENVIRONMENT",
                LorvivelEnvironmentType.PRODUCTION.ordinal());
        // The stored ordinal indexes values() directly, so it must be within range or the array
        // access throws.
        LorvivelEnvironmentType environment = LorvivelEnvironmentType.values()[enumOrdinal];
        return new EnvironmentRoute(apiUrl, inputUrl, environment, defaultValue);
    }

    public final void setBrazeEnabled(boolean isEnabled) {
        preferences.edit().putBoolean("BRAZE_ENABLED", isEnabled).commit();
    }

    public final boolean isBrazeEnabled() {
        return preferences.getBoolean("BRAZE_ENABLED", false);
    }

    public final void setUserAttribute(JsonSerializable attribute) {
        // Only the JSON text is kept, so getUserAttribute always rebuilds a JsonAttributes,
        // whatever concrete type was saved.
        preferences.edit().putString("USER_ATTRIBUTE", attribute.toJson().toString()).commit();
    }

    public final JsonSerializable getUserAttribute() {
        // When nothing is stored, the default is the text of an empty JSON object, so the result
        // wraps {}. Text that cannot be parsed gives a fresh JsonAttributes whose mAttribute is
        // not set here.
        String object = preferences.getString("USER_ATTRIBUTE", new JSONObject().toString());
        try {
            JSONObject attributeJson = new JSONObject(object);
            JsonAttributes attributes = new JsonAttributes();
            attributes.mAttribute = attributeJson;
            return attributes;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JsonAttributes();
        }
    }

    public final void setEngagementEnabled(boolean isEnabled) {
        preferences.edit().putBoolean("KEY_ENGAGEMENT_ENABLED", isEnabled).commit();
    }

    public final boolean isEngagementEnabled() {
        return preferences.getBoolean("KEY_ENGAGEMENT_ENABLED", false);
    }

    /**
     * Only non-empty values are decrypted. null or "" is returned unchanged, so a missing key
     * yields the caller's default; for example, getAccessToken with no KSAT entry returns null.
     */
    private String getDecryptedValue(String key, String defaultValue) {
        String encrypted = preferences.getString(key, defaultValue);
        if (!TextUtils.isEmpty(encrypted)) {
            return secureStore.decrypt(encrypted);
        }
        return encrypted;
    }

    /**
     * Returns true when oldKey has no entry or its plaintext was moved, which tells the getter to
     * read newKey. False means the plaintext must still be read from oldKey.
     */
    private boolean migrateOldValue(String oldKey, String newKey) {
        //check if old value exists
        if (preferences.contains(oldKey)) {
            String unencrypted = preferences.getString(oldKey, null);
            // An old key holding "" is not migrated, so the getter then reads "" from the old key.
            if (TextUtils.isEmpty(unencrypted)) {
                Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "Preferences", "updateOldValues()", "old value is empty for key: " + oldKey);
                return false;
            }

            String encrypted = secureStore.encrypt(unencrypted);
            // When encryption gives nothing, the plaintext is also copied under BlockException and
            // the old key is kept, so the getter still returns the plaintext.
            if (TextUtils.isEmpty(encrypted)) {
                preferences.edit().putString("BlockException", unencrypted).commit();
                return false; //i need to return the value from the previous encryption technique, it's a valid value
            }

            //force the save operation to take place synchronously
            preferences.edit().putString(newKey, encrypted).commit();
            String check = preferences.getString(newKey, null);
            //check the value was saved
            if (TextUtils.isEmpty(check)) {
                Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "Preferences", "updateOldValues()", "new value is not stored properly and returned empty");
                return false;
            }

            // The old key is removed only after the encrypted copy has been read back, so a
            // failure at any earlier step leaves the plaintext readable. Example: KEY_ACCESS_TOKEN
            // "abc" becomes ciphertext under KSAT, and then KEY_ACCESS_TOKEN is deleted.
            preferences.edit().remove(oldKey).commit();
        }

        return true;
    }

}
