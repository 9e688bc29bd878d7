/*
 * Encrypts a string with an RSA public key loaded from a DER (X.509) asset and returns the
 * ciphertext as Base64 text via Base64Encoder. One lazily created instance is shared through
 * getInstance.
 */
package com.lorvivel.core;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
	private static RsaEncryptor instance;

	public static RsaEncryptor getInstance() {
		if (instance == null) {
			instance = new RsaEncryptor();
		}
		return instance;
	}

	public String encrypt(Context context, String data) {
		try {
			InputStream is = context.getAssets().open(
					"public_key_rsa_encryption.der");
			// The buffer is sized by available(), and its bytes are parsed as an X.509
			// SubjectPublicKeyInfo to build the key.
			byte[] derEncodedPublicKey = new byte[is.available()];
			is.read(derEncodedPublicKey);
			is.close();
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
					derEncodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// Input longer than 255 characters is cut to its first 255 before encryption; exactly
			// 255 passes unchanged.
			if (data.length() >= 255) {
				data = data.substring(0, 255);
			}
			byte[] cipherData = cipher.doFinal(data.getBytes());
			return new String(Base64Encoder.encode(cipherData));
		} catch (Exception e) {
			Log.e("Lorvivel", "enc error", e);
			return ("*~*~*~*~*\tENC_ERROR: [" + e.getClass().getName() + ": "
					+ e.getMessage() + "]\n" + data).replaceAll("\n",
					"\n*~*~*~*~*\t");
		}
	}
}
