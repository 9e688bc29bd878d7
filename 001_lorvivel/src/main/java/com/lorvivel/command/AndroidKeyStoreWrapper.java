/*
 * Supplies an RSA key pair kept in the Android key store under a caller-chosen alias, creating and
 * storing it on first request. getKeyPair checks the alias through the base class and builds a
 * generator spec suited to the platform level. It then generates the pair and reads the private
 * key and the certificate's public key back from the key store loaded by the base constructor.
 * Every failure is logged and ends in a null result, not an exception.
 */
package com.lorvivel.command;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.Logger;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

/**
 * Class to get details for keys stored in AndroidKeyStore.
 */
@TargetApi(18)
public final class AndroidKeyStoreWrapper extends KeyStoreWrapper {
    /**
     * The base constructor loads the key store and logger; the keyStore field stays null if
     * loading failed.
     */
    public AndroidKeyStoreWrapper(final Context context) {
        super(context);
    }

    /**
     * If private/public keys pair from AndroidKeyStore already exist,
     * then just return them. If not then it creates them first and
     * then returns the private/public keys pair.
     *
     * @param alias index of the keys pair being returned. Creates key pair
     *              if needed with "alias" passed at params.
     * @return keys pair for encryption/decryption if exists or was able to
     *         create. Else null if failed to create key pair from AndroidKeyStore.
     */
    @Nullable
    @Override
    public final KeyPair getKeyPair(@NonNull final String alias) {
        try {
            // Generation runs only when the alias is absent, so an existing pair is reused and
            // never regenerated; isAliasExist reports false on any key store error, which leads to
            // a generation attempt.
            if (!isAliasExist(alias)) {
                try {
                    KeyPairGenerator keyPairGenerator;
                    // The AndroidKeyStore provider stores the generated pair inside the key store
                    // itself, which is why the return value of generateKeyPair is not kept below.
                    keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    // API 23 and above use KeyGenParameterSpec; older levels fall back to the
                    // deprecated KeyPairGeneratorSpec, which needs a Context from the soft
                    // reference.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        try {
                            java.util.Calendar now = java.util.Calendar.getInstance();
                            java.util.Calendar end = java.util.Calendar.getInstance();
                            // Field 1 is Calendar.YEAR, so the certificate is valid from now until
                            // 20 years later.
                            end.add(1, 20);
                            final BigInteger serial = BigInteger.valueOf(1337);
                            @SuppressLint("InlinedApi")
                            KeyGenParameterSpec keyGenParameterSpec;
                            keyGenParameterSpec = (new KeyGenParameterSpec.Builder(alias,
                                    KeyProperties.PURPOSE_DECRYPT |
                                            KeyProperties.PURPOSE_ENCRYPT))
                                    .setCertificateSubject(new X500Principal("CN=" + alias))
                                    .setCertificateSerialNumber(serial)
                                    .setCertificateNotBefore(now.getTime())
                                    .setCertificateNotAfter(end.getTime())
                                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                    .setDigests(KeyProperties.DIGEST_SHA256)
                                    .setKeySize(2048)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                    .build();
                            // An initialization failure is only logged; generation is still
                            // attempted below with whatever state the generator has.
                            keyPairGenerator.initialize(keyGenParameterSpec);
                        } catch (Exception e) {
                            this.logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                                    "KeyStoreWrapper", "initGeneratorWithKeyGenParameterSpec()", e);
                        }
                    } else { // For API < 23
                        try {
                            java.util.Calendar now = java.util.Calendar.getInstance();
                            java.util.Calendar end = java.util.Calendar.getInstance();
                            end.add(1, 20);
                            final BigInteger serial = BigInteger.valueOf(1337);
                            @SuppressWarnings("deprecation")
                            KeyPairGeneratorSpec keySpec;
                            // contextRef is a SoftReference, so get() may return null if the
                            // Context has been reclaimed.
                            keySpec = new KeyPairGeneratorSpec.Builder(contextRef.get())
                                    .setAlias(alias)
                                    .setSubject(new X500Principal("CN=" + alias))
                                    .setSerialNumber(serial)
                                    .setKeySize(2048)
                                    .setStartDate(now.getTime())
                                    .setEndDate(end.getTime())
                                    .build();
                            keyPairGenerator.initialize(keySpec);
                        } catch (Exception e) {
                            this.logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                                    "KeyStoreWrapper", "initGeneratorWithKeyPairGeneratorSpec()", e);
                        }
                    }

                    // actual create keys
                    keyPairGenerator.generateKeyPair();
                } catch (Exception e) {
                    this.logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                            "KeyStoreWrapper", "createAndroidKeyStoreAsymmetricKey()", e);
                }
            }
            PrivateKey privateKey;
            // Both the reused and the just-generated case read the pair back here: the private key
            // by alias and the public key from the certificate under that alias.
            privateKey = (PrivateKey) keyStore.getKey(alias, null);                 // Just created keys must exist.
            // If no certificate exists under the alias, getCertificate returns null and this call
            // throws, which the outer catch turns into a null result.
            java.security.PublicKey publicKey = keyStore.getCertificate(alias).
                    getPublicKey();
            // Stays null unless both halves were found, so callers such as StringCipher must check
            // for null.
            KeyPair keyPair = null;
            // check if creation was fine but keys still empty
            if (privateKey != null && publicKey != null) {
                keyPair = new KeyPair(publicKey, privateKey);
            } else {
                this.logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                        Logger.Type.DEFAULT, "KeyStoreWrapper", "getAndroidKeyStoreAsymmetricKeyPair()",
                        publicKey == null ? "Public key is null" : "privateKey is null");
            }
            return keyPair;
        } catch (Exception e) {
            // Covers a null key store from a failed load, a missing certificate and any key store
            // read error.
            this.logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                    "KeyStoreWrapper", "getAndroidKeyStoreAsymmetricKeyPair()", e);
            return null;
        }
    }
}
