package com.lorvivel.command;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;

import java.lang.ref.SoftReference;
import java.security.KeyPair;
import java.security.KeyStore;

/**
 * Secured local storage for keys.
 */
@RequiresApi(18)
public abstract class KeyStoreWrapper {
    /**
     * Null when loading failed; the methods that use it catch the resulting exceptions.
     */
    KeyStore keyStore;
    Logger logger;
    SoftReference<Context> contextRef;

    /**
     * @return asymmetric keys pair stored under the given alias
     */
    @Nullable
    public abstract KeyPair getKeyPair(@NonNull String alias);

    KeyStoreWrapper(final Context context) {
        logger = Logger.getInstance(context);
        keyStore = createKeyStore();
        // Held softly so this wrapper does not keep the Context alive; the reference may already
        // be cleared when it is read.
        contextRef = new SoftReference<Context>(context);
    }

    /**
     * Loads the Android key store.
     *
     * @return Android key store, or null if it could not be loaded
     */
    @RequiresApi(18)
    @Nullable
    private KeyStore createKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
            // password.
            keyStore.load(null);
        } catch (Exception e) {
            logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                    "KeyStoreWrapper", "createKeyStore()", e);
            return null;
        }
        return keyStore;
    }

    /**
     * If key pair already exist return "true", if not return "false".
     *
     * @param alias that exist in Android keyStore
     * @return true if private/public keys already exist
     */
    final boolean isAliasExist(String alias) {
        boolean aliasExist = false;
        try {
            // If loading failed, keyStore is null; the exception is caught and the alias is
            // treated as absent.
            aliasExist = this.keyStore.containsAlias(alias);
        } catch (Exception e) {
            this.logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                    "KeyStoreWrapper", "isAliasExist()", e);
        }
        return aliasExist;
    }
}
