/*
 * Stand-in for the device's Android keystore (the platform's "AndroidKeyStore" security provider, which
 * Robolectric, the host here, lacks). The host installs it with install(): a KeyStore that holds keys by alias in
 * this process, an AES KeyGenerator and an RSA KeyPairGenerator that take a KeyGenParameterSpec and store what they
 * generate under the spec's alias, as the device does (a key pair with a self-signed certificate); the keys never
 * leave the process.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keys live in two static maps for the life of the process and are ordinary software keys whose
 * material can be read, whereas the device's keystore keeps its keys across restarts and does not
 * hand out their material.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the device's Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Key key = KEYS.get(alias);
            if (key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias));
            }
            return key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) key);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = CERTIFICATES.get(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) { return CERTIFICATES.get(alias); }
        /**
         * Gives null for every alias, unlike the device's keystore, which reports when each entry
         * was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The chain passed in is ignored, so a private key set this way has no certificate chain
         * here, whereas the device's keystore stores the chain with the key.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Trusted-certificate entries are refused here, while the device's keystore accepts them.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CERTIFICATES.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is needed"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is needed"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec.getKeySize());
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is needed"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
                CERTIFICATES.put(spec.getKeystoreAlias(), selfSigned(pair, spec));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static Certificate selfSigned(KeyPair pair, KeyGenParameterSpec spec) throws Exception {
            X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
            certificate.setSerialNumber(spec.getCertificateSerialNumber());
            certificate.setIssuerDN(spec.getCertificateSubject());
            certificate.setSubjectDN(spec.getCertificateSubject());
            certificate.setNotBefore(spec.getCertificateNotBefore());
            certificate.setNotAfter(spec.getCertificateNotAfter());
            certificate.setPublicKey(pair.getPublic());
            certificate.setSignatureAlgorithm("SHA256WithRSA");
            return certificate.generate(pair.getPrivate());
        }
    }
}
