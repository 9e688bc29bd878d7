/*
 * Gets a push registration id, either from GCM registration with a sender id or from a supplied
 * Firebase token. It stores the id in "GCM_PREFS" tagged with the app's versionCode and announces
 * a new or changed id with a broadcast limited to this package. A stored id stops counting as soon
 * as the versionCode changes, which forces a fresh registration. A second key holds the id last
 * marked as synced with the server, and registerIfNeeded compares against it to decide whether to
 * store and broadcast again. Nothing happens unless Google Play services checks out as available.
 */
package com.lorvivel.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegistrar {

    private GoogleCloudMessaging gcm;

    public static final String PROPERTY_REG_ID              = "PROPERTY_REG_ID";
    public static final String PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER = "PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER";
    private static final String PROPERTY_APP_VERSION        = "PROPERTY_APP_VERSION";

    public static final String PROPERTY_GCM_PREFS           = "GCM_PREFS";

    public static final String ACTION_GCM_REGISTRATION_ID_UPDATED = "com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED";
    public static final String GCM_REGISTRATION_ID_UPDATED_AUTHORIZATION = "com.lorvivel.android.AUTHORIZED_APP";
    public static final String GCM_REGISTRATION_ID_UPDATED_REGISTRAION_ID_KEY = "com.lorvivel.android.EXTRA_REGISTRATION_ID";

    /**
     * Shared by both register paths and the background task; broadcastRegistrationId sends
     * whatever value this field holds when it is called.
     */
    private String registrationId;

    public GcmRegistrar() {
    }

    public void register(Activity act, String senderId) {
        // gcm must be set before registerIfNeeded, because the background task skips registering
        // when gcm is null.
        gcm = GoogleCloudMessaging.getInstance(act);
        registerIfNeeded(act,senderId);
    }

    public void registerWithFirebaseToken(Activity act, String firebaseToken){
        registrationId = firebaseToken;
        if(TextUtils.isEmpty(registrationId)){
            Log.e(getClass().getSimpleName(),"Error : you firebase token is empty, can't register receiving events from fcm");
            return;
        }
        // The token is already in registrationId, so registerIfNeeded keeps it and goes straight
        // to the synced-id comparison; the empty sender id and the missing gcm instance are not
        // used on this path.
        registerIfNeeded(act,"");
    }

    /**
     * In order: Play services missing means log and stop; otherwise use the in-memory id, then the
     * stored id, and with neither, register in the background. If there is an id, it is stored and
     * broadcast only when no synced id exists or the two differ ignoring case; "abc" against "ABC"
     * counts as unchanged.
     */
    private void registerIfNeeded(Activity act, String senderId) {
        if (checkPlayServices(act)) {
            registrationId = !TextUtils.isEmpty(registrationId) ? registrationId : getStoredRegistrationId(act);
            if (TextUtils.isEmpty(registrationId)) {
                registerInBackground(act.getApplicationContext(), senderId);
            } else {
                String lastRegistrationId = getSyncedRegistrationId(act);
                if (TextUtils.isEmpty(lastRegistrationId) || !registrationId.equalsIgnoreCase(lastRegistrationId)) {
                    // The id differs from the one last synced with the server
                    storeRegistrationId(act, registrationId);
                    broadcastRegistrationId(act);
                }
            }

        } else {
            Log.e(this.getClass().getSimpleName(), "No valid Google Play Services APK found.");
        }
    }

    /**
     * Sets the value registerIfNeeded compares against; while it equals the current id, no store
     * or broadcast happens.
     */
    public static void saveSyncedRegistrationId(Context context, String registrationId) {
        getPrefs(context).edit()
                .putString(PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER, registrationId)
                .commit();
    }

    private String getSyncedRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER, null);
    }

    /**
     * Returns "" when no id is stored or when the stored versionCode differs from the current one.
     * A missing version reads as Integer.MIN_VALUE, so an id saved without a version is treated as
     * stale.
     */
    private String getStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.e(getClass().getSimpleName(), "Registration not found.");
            return "";
        }

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.e(getClass().getSimpleName(), "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * On a user-recoverable error it shows the Play services dialog on the activity with request
     * code 52. Every non-success code returns false.
     */
    public static boolean checkPlayServices(Activity act) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, act, 52).show();
            } else {
                Log.w(GcmRegistrar.class.getSimpleName(), "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PROPERTY_GCM_PREFS, Context.MODE_PRIVATE);
    }

    private void registerInBackground(final Context context, final String senderId) {

        // register blocks, so it runs off the main thread. onPostExecute runs back on the main
        // thread. On IOException, registrationId is cleared and nothing is broadcast or stored.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (gcm != null) {
                    try {
                        registrationId = gcm.register(new String[]{senderId});
                    } catch (IOException e) {
                        registrationId = null;
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (TextUtils.isEmpty(registrationId)) {
                    return;
                }
                // The broadcast reads the registrationId field, which already holds the new id
                // here.
                broadcastRegistrationId(context);
                storeRegistrationId(context, registrationId);
            }
        }.execute(null, null, null);
    }

    /**
     * The id and the current versionCode are committed together, so getStoredRegistrationId
     * accepts them until the app version changes.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, getAppVersion(context));
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail; if it does, the checked
            // exception is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    protected void broadcastRegistrationId(Context context){
        Intent intent = new Intent(ACTION_GCM_REGISTRATION_ID_UPDATED);
        intent.putExtra(GCM_REGISTRATION_ID_UPDATED_REGISTRAION_ID_KEY, registrationId);
        intent.putExtra(GCM_REGISTRATION_ID_UPDATED_AUTHORIZATION, context.getPackageName());
        // setPackage limits delivery to receivers in this app; the package name is also sent as an
        // extra.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Removes every key, the synced id included, so the next registerIfNeeded finds nothing stored
     * or synced.
     */
    public void clearPrefs(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
