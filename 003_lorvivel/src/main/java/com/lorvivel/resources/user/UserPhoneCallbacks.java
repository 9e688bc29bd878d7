package com.lorvivel.resources.user;

import android.os.Bundle;

/**
 * Use this callback in order to fetch a user phone. Implement this class only if you want to handle
 * the user phone asynchronously.
 */


public interface UserPhoneCallbacks {

    /**
     * User phone was successfully retrieved.
     *
     * @param userPhone user phone
     */
    void onSuccess(UserPhone userPhone);

    /**
     * User phone request was unsuccessful.
     *
     * @param bundle bundle
     * @param errorType the error that has occurred
     */
    void onFailure(Bundle bundle, int errorType);

}
