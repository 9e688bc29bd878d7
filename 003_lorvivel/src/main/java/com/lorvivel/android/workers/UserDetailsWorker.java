/*
 * WorkManager worker that fetches the current user's details, encrypts their JSON text with the
 * store's encoder and saves the result in the store's preferences under KEY_USER_DETAILS.
 */
package com.lorvivel.android.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.command.UserSession;
import com.lorvivel.wtf.BluetoothDeviceStore;
import com.lorvivel.wtf.UserDetailsFetcher;
import com.lorvivel.wtf.UserDetailsRequest;

import org.json.JSONObject;

public class UserDetailsWorker extends Worker {
    public UserDetailsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The request is built from the session's id, with the remaining two arguments passed as 0
        // and null.
        UserDetailsRequest userDetailsRequest = new UserDetailsRequest(getApplicationContext(), UserSession.getInstance(getApplicationContext()).getLorvivelId(),0,null);
        UserDetailsFetcher userDetailsFetcher = new UserDetailsFetcher(userDetailsRequest);

        // The fetch runs synchronously on the worker thread; a null result throws at toString
        // below and fails the work before anything is saved.
        JSONObject userDetails = userDetailsFetcher.fetch();

        BluetoothDeviceStore store = BluetoothDeviceStore.getInstance(getApplicationContext());
        String encodedDetails = store.encoder.encrypt(userDetails.toString());
        // apply writes the preference asynchronously, so success can be returned before the value
        // reaches disk.
        store.preferences.edit().putString("KEY_USER_DETAILS", encodedDetails).apply();
        return Result.success();
    }
}
