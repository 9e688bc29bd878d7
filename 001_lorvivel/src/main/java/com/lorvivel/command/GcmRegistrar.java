package com.lorvivel.command;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorvivel.android.receiver.LorvivelReceiver;

import java.io.IOException;

/**
 * Keeps the GCM registration id in the "GCM_PREFS" preferences, tagged with the app version code,
 * and sends each new id to LorvivelReceiver by broadcast.
 */
public class GcmRegistrar {
    public GoogleCloudMessaging gcm;
    public String registrationId;

    @Deprecated
    public final void registerWithSender(Activity activity, final String senderId) {
        boolean available = true;
        int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Zero means Play services is usable. Any other code stops registration, and a dialog
        // (request code 52) is shown only for user-recoverable errors.
        if (isGooglePlayServicesAvailable != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(isGooglePlayServicesAvailable)) {
                GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, activity, 52).show();
            } else {
                GcmRegistrar.class.getSimpleName();
            }
            available = false;
        }
        if (!available) {
            getClass().getSimpleName();
            return;
        }
        // The stored id is used only when none is held in memory, and it reads as empty after an
        // app version change.
        registrationId = !TextUtils.isEmpty(registrationId) ? registrationId : getStoredRegistrationId(activity);
        // With no id, registration runs off the main thread, and onPostExecute then broadcasts and
        // stores the new id. If gcm is null or register throws, the id is still empty and nothing is
        // broadcast or stored.
        if (TextUtils.isEmpty(registrationId)) {
            final Context applicationContext = activity.getApplicationContext();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void... voids) {
                    return requestRegistrationId();
                }

                @Override
                protected final void onPostExecute(Void result) {
                    if (TextUtils.isEmpty(registrationId)) {
                        return;
                    }
                    broadcastRegistrationId(applicationContext);
                    storeRegistrationId(applicationContext, registrationId);
                }

                private Void requestRegistrationId() {
                    if (gcm != null) {
                        try {
                            registrationId = gcm.register(new String[]{senderId});
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }.execute(new Void[]{null, null, null});
            return;
        }
        // Store and broadcast only when the id differs, ignoring case, from the last id synced
        // with the server. A missing synced id counts as different.
        String lastSynced = getLastSyncedRegistrationId(activity);
        if (TextUtils.isEmpty(lastSynced) || !registrationId.equalsIgnoreCase(lastSynced)) {
            storeRegistrationId(activity, registrationId);
            broadcastRegistrationId(activity);
        }
    }

    public final void register(Context context, String registrationId) {
        this.registrationId = registrationId;
        // An empty id is dropped, and nothing is stored or broadcast.
        if (TextUtils.isEmpty(this.registrationId)) {
            getClass().getSimpleName();
            return;
        }
        this.registrationId = (!TextUtils.isEmpty(this.registrationId)) ? this.registrationId : getStoredRegistrationId(context);
        String lastSynced = getLastSyncedRegistrationId(context);
        if (TextUtils.isEmpty(lastSynced) || !this.registrationId.equalsIgnoreCase(lastSynced)) {
            storeRegistrationId(context, this.registrationId);
            broadcastRegistrationId(context);
        }
    }

    /**
     * register compares against this value to skip repeat broadcasts of the same id.
     */
    public static void setLastSyncedRegistrationId(Context context, String lastSyncedId) {
        context.getSharedPreferences("GCM_PREFS", 0).edit().putString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", lastSyncedId).commit();
    }

    private static String getLastSyncedRegistrationId(Context context) {
        return context.getSharedPreferences("GCM_PREFS", 0).getString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", null);
    }

    // A stored id is only valid for the app version it was stored with.
    private String getStoredRegistrationId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("GCM_PREFS", 0);
        String stringPref = sharedPreferences.getString("PROPERTY_REG_ID", "");
        if (stringPref.isEmpty()) {
            getClass().getSimpleName();
            return "";
        }
        // Integer.MIN_VALUE as the default makes an id stored without a version read as stale.
        if (sharedPreferences.getInt("PROPERTY_APP_VERSION", Integer.MIN_VALUE) != getAppVersion(context)) {
            getClass().getSimpleName();
            return "";
        }
        return stringPref;
    }

    /**
     * Id and version code are written together, so an app update invalidates the stored id.
     */
    static void storeRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor edit = context.getSharedPreferences("GCM_PREFS", 0).edit();
        edit.putString("PROPERTY_REG_ID", registrationId);
        edit.putInt("PROPERTY_APP_VERSION", getAppVersion(context));
        edit.commit();
    }

    /**
     * Failing to find this app's own package is treated as fatal.
     */
    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(new StringBuilder().append("Could not get package name: ").append(e).toString());
        }
    }

    protected final void broadcastRegistrationId(Context context) {
        Intent intent = new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED");
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", registrationId);
        // The explicit component limits delivery to LorvivelReceiver, and this app's package name
        // travels as AUTHORIZED_APP.
        intent.setComponent(new ComponentName(context, LorvivelReceiver.class));
        intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Removes the id, its version and the last synced id together.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("GCM_PREFS", 0).edit();
        edit.clear();
        edit.commit();
    }
}
