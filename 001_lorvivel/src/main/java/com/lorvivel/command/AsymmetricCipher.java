/*
 * Contract for encrypting and decrypting strings with one half of an asymmetric key pair, as
 * StringCipher calls it.
 */
package com.lorvivel.command;

import android.support.annotation.RequiresApi;

import java.security.Key;

@RequiresApi(18)
public abstract class AsymmetricCipher {

    public abstract String encrypt(String stringToEncyrpt, Key publicKey);

    public abstract String decrypt(String stringToDecrypt, Key privateKey);
}
