/*
 * Assembles a StringCipher from an Android key store wrapper and an RSA cipher; the key pair under
 * the alias is created lazily on the first encrypt or decrypt, not here.
 */
package com.lorvivel.command;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;

@RequiresApi(18)
public final class CipherFactory {
    /**
     * Creates a string cipher backed by the Android key store under the given alias.
     */
    public static StringCipher create(@NonNull final Context context, @NonNull final String alias) {

        KeyStoreWrapper keyStoreWrapper;
        keyStoreWrapper = new AndroidKeyStoreWrapper(context);

        AsymmetricCipher asymmetricCipher = new RsaCipher(Logger.getInstance(context));

        StringCipher stringCipher;
        // Each call builds new objects, and the StringCipher looks the key pair up again on every
        // operation.
        stringCipher = new StringCipher(keyStoreWrapper, asymmetricCipher, alias);

        return stringCipher;
    }
}
