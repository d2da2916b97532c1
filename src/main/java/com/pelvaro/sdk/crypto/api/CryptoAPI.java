/*
 * Gives the SDK AES and password-based encryption, hashing, random bytes and a localhost TLS
 * identity, with one instance for each CryptoType kept in a static map. obtainAESKey keeps each
 * named key Base64-encoded in a private SharedPreferences file and makes the key on first use.
 * encryptAES pairs a fresh random IV with the ciphertext in a CryptoData, and decryptAES needs
 * that IV back with the same key. Password encryption derives both the key and the IV from the
 * password, so decrypting needs the same password, salt and iteration count. Every cipher runs
 * through one AES-CBC helper that turns provider failures into CryptoException.
 */
package com.pelvaro.sdk.crypto.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelvaro.sdk.crypto.exception.CryptoException;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * The SDK's cryptography: AES keys kept under a name, AES-CBC encryption of blobs (secure storage), password
 * based encryption, random bytes and hashes. Both crypto types run on the platform's providers.
 */
public class CryptoAPI {

    /** The implementation asked for; both are served by the platform's JCA providers here. */
    public enum CryptoType {
        CITRIX_CRYPTO, JAVA_CRYPTO
    }

    /** performHash's algorithms. */
    public static final int HASH_SHA1 = 0;
    public static final int HASH_SHA256 = 1;
    public static final int HASH_SHA512 = 2;

    /**
     * All instances and crypto types share this one preferences file, so a key name gives the same
     * key whichever instance asks for it.
     */
    private static final String KEY_STORE = "sdk_crypto_keys";
    private static final String AES_CBC = "AES/CBC/PKCS5Padding";
    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static final Map<CryptoType, CryptoAPI> instances = new EnumMap<>(CryptoType.class);

    private final Context context;
    private final SecureRandom random = new SecureRandom();
    /**
     * Built lazily under the instance lock by generateTunnelKeyManager and reused after that.
     */
    private KeyManager[] tunnelKeyManagers;

    private CryptoAPI(Context context) {
        this.context = context;
    }

    public static synchronized CryptoAPI getInstance(Context context, CryptoType cryptoType) {
        CryptoAPI api = instances.get(cryptoType);
        if (api == null) {
            // The application context is kept when there is one, so the first caller's Activity is
            // not held for the life of the process; later calls ignore the context they pass.
            api = new CryptoAPI(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            instances.put(cryptoType, api);
        }
        return api;
    }

    /** The AES key kept under this name, made (with the given size in bits) the first time it is asked for. */
    public synchronized SecretKey obtainAESKey(String name, int bits) throws CryptoException {
        SharedPreferences keys = context.getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE);
        String stored = keys.getString(name, null);
        // Once a key is stored, bits is ignored: a later call with another size gets the existing
        // key.
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // bits must be a size the AES provider accepts, such as 128 or 256; any other size
            // throws and comes back as CryptoException.
            generator.init(bits, random);
            SecretKey key = generator.generateKey();
            // commit writes synchronously, before the new key is returned to the caller.
            keys.edit().putString(name, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Cannot make the AES key " + name, e);
        }
    }

    public CryptoData encryptAES(SecretKey key, byte[] data) throws CryptoException {
        // A new 16-byte IV, the AES block size, is drawn on each call, so encrypting the same data
        // twice gives different bytes.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        CryptoData result = new CryptoData();
        result.setIv(iv);
        result.setBytes(aes(Cipher.ENCRYPT_MODE, key, iv, data));
        return result;
    }

    public byte[] decryptAES(SecretKey key, CryptoData data) throws CryptoException {
        // The IV must be the one encryptAES stored; a wrong key or damaged data fails in doFinal,
        // typically as a padding error, and comes back as CryptoException.
        return aes(Cipher.DECRYPT_MODE, key, data.getIv(), data.getBytes());
    }

    /** Encrypts with a key and IV derived from the password (PBKDF2, HMAC-SHA1) and the salt. */
    public byte[] PBEncrypt(byte[] rawData, byte[] salt, int iterCount, char[] password) throws CryptoException {
        return passwordCipher(Cipher.ENCRYPT_MODE, rawData, salt, iterCount, password);
    }

    public byte[] PBDecrypt(byte[] encryptedData, byte[] salt, int iterCount, char[] password) throws CryptoException {
        return passwordCipher(Cipher.DECRYPT_MODE, encryptedData, salt, iterCount, password);
    }

    public boolean fillWithRandom(byte[] bytes) throws CryptoException {
        // SecureRandom reports no failure here, so the result is always true.
        random.nextBytes(bytes);
        return true;
    }

    public byte[] performHash(int algorithm, byte[] data) throws CryptoException {
        // Any other code, such as 3, is refused with a CryptoException that has a null cause.
        String name = algorithm == HASH_SHA1 ? "SHA-1" : algorithm == HASH_SHA256 ? "SHA-256"
                : algorithm == HASH_SHA512 ? "SHA-512" : null;
        if (name == null) {
            throw new CryptoException("Unknown hash algorithm " + algorithm, null);
        }
        try {
            return MessageDigest.getInstance(name).digest(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Cannot hash with " + name, e);
        }
    }

    /** The SHA-256 hash of the text, in lower-case hex. */
    public String getHashValue(String value) throws CryptoException {
        StringBuilder sb = new StringBuilder();
        for (byte b : performHash(HASH_SHA256, value.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
            // exactly two hex digits and the result is 64 characters long.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Key managers for the tunnel's local TLS server: a self-signed RSA certificate for localhost, made once. */
    public synchronized KeyManager[] generateTunnelKeyManager() throws CryptoException {
        // The check runs under the instance lock, so concurrent callers get the same key managers
        // and the RSA key is made only once per instance.
        if (tunnelKeyManagers == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, random);
                KeyPair pair = generator.generateKeyPair();
                X500Principal name = new X500Principal("CN=localhost");
                long now = System.currentTimeMillis();
                X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
                // The serial number is the current time in milliseconds.
                certificate.setSerialNumber(BigInteger.valueOf(now));
                certificate.setIssuerDN(name);
                certificate.setSubjectDN(name);
                // The certificate is valid from one day ago for one year, so a device clock up to
                // a day behind still sees it as valid.
                certificate.setNotBefore(new Date(now - 86400000L));
                certificate.setNotAfter(new Date(now + 365L * 86400000L));
                certificate.setPublicKey(pair.getPublic());
                certificate.setSignatureAlgorithm("SHA256WithRSA");
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                // The key entry and the key manager factory both use an empty password; the two
                // must match, or init cannot recover the key.
                store.setKeyEntry("tunnel", pair.getPrivate(), new char[0],
                        new Certificate[]{certificate.generate(pair.getPrivate(), random)});
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(store, new char[0]);
                tunnelKeyManagers = factory.getKeyManagers();
            } catch (GeneralSecurityException | IOException e) {
                throw new CryptoException("Cannot make the tunnel key", e);
            }
        }
        return tunnelKeyManagers;
    }

    private byte[] passwordCipher(int mode, byte[] data, byte[] salt, int iterCount, char[] password)
            throws CryptoException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 384 bits gives 48 bytes: bytes 0 to 31 become an AES-256 key and bytes 32 to 47 the
            // 16-byte IV.
            byte[] material = factory.generateSecret(new PBEKeySpec(password, salt, iterCount, 384)).getEncoded();
            SecretKey key = new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES");
            return aes(mode, key, Arrays.copyOfRange(material, 32, 48), data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Cannot derive the password key", e);
        }
    }

    /**
     * PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes, so 20 bytes of data
     * become 32, and 16 bytes also become 32.
     */
    private static byte[] aes(int mode, SecretKey key, byte[] iv, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC);
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
        }
    }
}
