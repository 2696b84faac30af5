/*
 * Stand-in for the phone's hardware-backed key store, which Robolectric does not provide: a JCA
 * provider named AndroidKeyStore with a KeyStore over one store shared by all its instances and
 * an "EC" KeyPairGenerator that takes a KeyGenParameterSpec. Like the device, it invalidates the
 * keys made with setInvalidatedByBiometricEnrollment(true) once a new fingerprint is enrolled.
 * Installed by Phone, never by the app.
 */
package com.dalvetra.app.standin;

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
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyStoreStandIn extends Provider {
    static final String NAME = "AndroidKeyStore";

    private static final class Entry {
        final KeyPair pair;
        final boolean invalidatedByEnrollment;
        boolean invalidated;

        Entry(KeyPair pair, boolean invalidatedByEnrollment) {
            this.pair = pair;
            this.invalidatedByEnrollment = invalidatedByEnrollment;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    KeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the hardware-backed Android key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /** A new fingerprint was enrolled: keys bound to the current set can no longer be used. */
    void fingerprintEnrolled() {
        for (Entry entry : entries.values()) {
            if (entry.invalidatedByEnrollment) entry.invalidated = true;
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            Entry entry = entries.get(alias);
            if (entry == null) return null;
            if (entry.invalidated) throw new UnrecoverableKeyException("Key permanently invalidated: " + alias);
            return entry.pair.getPrivate();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // Always null here; the device's store returns a self-signed certificate holding the
            // public key for each generated pair.
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here, unlike the device's store, which records a creation date for each
            // key.
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Refused here, whereas the device's store can import keys through setEntry with
            // KeyProtection.
            throw new UnsupportedOperationException("Keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("No certificate entries");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The store cannot be exported");
        }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                // Only the alias and the invalidation flag of the spec are kept; the device also
                // enforces the spec's purposes, digests and user-authentication rules when the key
                // is used.
                entries.put(spec.getKeystoreAlias(), new Entry(pair, spec.isInvalidatedByBiometricEnrollment()));
                return pair;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
