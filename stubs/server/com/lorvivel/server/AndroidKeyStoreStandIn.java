package com.lorvivel.server;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which the platform supplies on a
 * device and the JVM under Robolectric lacks. It holds RSA key pairs in memory by alias and serves
 * only the calls the SDK's KeyStoreWrapper / AndroidKeyStoreWrapper make:
 * KeyStore.getInstance("AndroidKeyStore"), load(null), containsAlias, getKey(alias, null),
 * getCertificate(alias).getPublicKey(); KeyPairGenerator.getInstance("RSA", "AndroidKeyStore"),
 * initialize(KeyGenParameterSpec), generateKeyPair(). The keys are real JDK RSA keys, so the SDK's
 * RSA/ECB/PKCS1Padding cipher runs on the JDK's own provider. Tests call install() first.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    static final String NAME = "AndroidKeyStore";

    /** The pairs, by alias; like the device's store, they outlive each KeyStore instance. */
    static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<String, KeyPair>();

    private AndroidKeyStoreStandIn() {
        super(NAME, 1.0, "In-memory stand-in for the device's AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Adds the provider once (again if one from another Robolectric class loader is there). */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreStandIn) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** The in-memory key store. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // nothing to read: the pairs are held in memory
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(PAIRS.keySet());
        }

        @Override
        public int engineSize() {
            return PAIRS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("not used by the SDK");
        }
    }

    /** Generates an RSA pair with the JDK's generator and stores it under the spec's alias. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            keySize = spec.getKeySize();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("the SDK initialises with a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                // the JDK's own RSA generator (SunRsaSign), not this provider
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize > 0 ? keySize : 2048);
                KeyPair pair = rsa.generateKeyPair();
                PAIRS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The certificate the store hands out for an alias: it only carries the public key. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("not used by the SDK");
        }

        @Override
        public String toString() {
            return "stand-in certificate for " + publicKey.getAlgorithm() + " public key";
        }
    }
}
