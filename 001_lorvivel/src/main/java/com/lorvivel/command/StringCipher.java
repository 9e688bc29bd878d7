/*
 * Encrypts and decrypts strings with the key pair stored under one alias, fetching the pair from
 * the key store wrapper on every call and passing the matching half to the asymmetric cipher.
 */
package com.lorvivel.command;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.security.KeyPair;

@RequiresApi(18)
public final class StringCipher {

    @NonNull private String alias;
    @NonNull private KeyStoreWrapper keyStoreWrapper;
    @NonNull private AsymmetricCipher cipher;

    public StringCipher(
            @NonNull final KeyStoreWrapper keyStoreWrapper,
            @NonNull final AsymmetricCipher cipher,
            @NonNull final String alias) {
        this.alias = alias;
        this.keyStoreWrapper = keyStoreWrapper;
        this.cipher = cipher;
    }

    @Nullable
    public final String encrypt(String stringToEncrypt) {
        KeyPair keyPair;
        keyPair = keyStoreWrapper.getKeyPair(alias);
        // A null pair from the wrapper, which has already logged the cause, yields null instead of
        // ciphertext.
        if (keyPair != null) {
            return cipher.encrypt(stringToEncrypt, keyPair.getPublic());
        }
        return null;
    }

    @Nullable
    public final String decrypt(String stringToDecrypt) {
        KeyPair keyPair;
        keyPair = keyStoreWrapper.getKeyPair(alias);
        // Decryption uses the private half under the same alias, so text encrypted under another
        // alias will not decrypt.
        if (keyPair != null) {
            return cipher.decrypt(stringToDecrypt, keyPair.getPrivate());
        }
        return null;
    }

}
