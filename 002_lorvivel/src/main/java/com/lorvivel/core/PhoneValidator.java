/*
 * Checks only that a phone number is present, and shows a resource error message on the wrapping
 * TextInputLayout when it is not.
 */
package com.lorvivel.core;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.R;

/**
 * Phone number validation.
 */
public class PhoneValidator {

    public static boolean validatePhoneNumber(Context context, TextInputLayout phoneNumberWrapper, String phoneNumber) {
        // Null and "" fail. Any other text passes, even spaces alone, and the wrapper is not
        // touched in that case.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumberWrapper.setError(context.getResources().getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
            return false;
        }

        return true;
    }

}
