package com.lorvivel.resources.user;

import android.os.Bundle;

/**
 * Use this callback in order to fetch user details. Implement this class only if you want to handle
 * the user details asynchronously.
 */


public interface UserDetailsCallbacks {

    /**
     * User details was successfully retrieved.
     *
     * @param userDetails a {@link com.lorvivel.resources.user.UserDetails} object holding
     *                    the users details.
     */
    void onSuccess(UserDetails userDetails);

    /**
     * User details request was unsuccessful.
     *
     * @param bundle bundle
     * @param errorType An integer that represents the failure type.
     */
    void onFailure(Bundle bundle, int errorType);

}
