package com.lorvivel.android.object;

/**
 * What a login answer asks for next: nothing (Normal, logged in), the phone number
 * (IdentifyPhone) or the SMS code (PhoneConfirmation). NotDefined until an answer is parsed.
 */
public enum LoginState {
    NotDefined, Normal, IdentifyPhone, PhoneConfirmation
}
