package com.lorvivel.command;

import android.support.annotation.RequiresApi;
import android.util.Base64;

import com.lorvivel.android.utils.Logger;

import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * RSA with ECB and PKCS#1 padding, the settings the key store keys are generated for. Cipher text
 * is passed around as Base64; a failure is logged and gives null.
 */
@RequiresApi(18)
public final class RsaCipher extends AsymmetricCipher {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final Logger logger;

    public RsaCipher(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String encrypt(String stringToEncrypt, Key publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(stringToEncrypt.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION, "RsaCipher", "encrypt()", e);
            return null;
        }
    }

    @Override
    public String decrypt(String stringToDecrypt, Key privateKey) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decrypted = cipher.doFinal(Base64.decode(stringToDecrypt, Base64.NO_WRAP));
            return new String(decrypted, Charset.forName("UTF-8"));
        } catch (Exception e) {
            logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION, "RsaCipher", "decrypt()", e);
            return null;
        }
    }
}
