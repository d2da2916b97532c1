/*
 * Static cryptographic helpers for a P-384 ECDH handshake: key pair generation, rebuilding a peer
 * key from raw X and Y bytes, the shared secret, AES-GCM with 16-byte tags, SHA-256, HMAC-SHA384,
 * RSA signature checks, certificate key extraction and IV creation. The class initializer installs
 * the bundled BouncyCastle provider at priority 1 before any method runs, so "BC" lookups and
 * unqualified getInstance calls try it first. encrypt returns the tag separately in an
 * EncryptDataUnit, and decrypt takes it separately and rejoins it.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA20;

import com.pelvaro.util.LogFacade;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KvlrCrypto {
    private static final String TAG = "KvlrCryptoSecureIca20";
    /**
     * 16 bytes matches the 128-bit tag length given to GCMParameterSpec and AEADParameters.
     */
    private static final int GCM_TAG_LENGTH = 16;

    static {
        // Runs once at class load; a failure surfaces as ExceptionInInitializerError on first use
        // and leaves the class unusable.
        try {
            Provider provider = Security.getProvider("BC");
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            LogFacade.logVerbose(TAG, "BouncyCastle provider replaced: " + provider.getVersion() + " -> " + Security.getProvider("BC").getVersion());
        } catch (Exception ex) {
            LogFacade.logError(TAG, "Error loading BouncyCastle provider:" + ex);
            throw new RuntimeException(ex);
        }
    }

    private KvlrCrypto() {
    }

    /**
     * A mismatched key, nonce, associated data or tag makes doFinal throw AEADBadTagException
     * instead of returning plaintext; null associatedData means none is authenticated.
     */
    public static byte[] decrypt(byte[] sessionKey, byte[] nonce, byte[] associatedData, byte[] encryptedData, byte[] authTag) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        AlgorithmParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
        // Mode 2 is Cipher.DECRYPT_MODE; a 16, 24 or 32-byte key selects AES-128, -192 or -256.
        cipher.init(2, new SecretKeySpec(sessionKey, "AES"), gcmSpec);
        if (associatedData != null) {
            cipher.updateAAD(associatedData);
        }
        // GCM expects the authentication tag appended to the ciphertext
        byte[] dataWithAuthTag = new byte[encryptedData.length + authTag.length];
        System.arraycopy(encryptedData, 0, dataWithAuthTag, 0, encryptedData.length);
        System.arraycopy(authTag, 0, dataWithAuthTag, encryptedData.length, authTag.length);
        // Example: 100 ciphertext bytes plus the 16-byte tag form a 116-byte input that yields 100
        // plaintext bytes.
        return cipher.doFinal(dataWithAuthTag);
    }

    /**
     * Returns the raw, unhashed ECDH secret; with two P-384 keys it is 48 bytes.
     */
    public static byte[] deriveKeyFromECDHE(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "BC");
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(publicKey, true);
        return keyAgreement.generateSecret();
    }

    /**
     * Any failure, such as a key of invalid length, is logged and rethrown unchecked; the returned
     * unit holds the caller's nonce array itself.
     */
    public static ProtocolStructures.EncryptDataUnit encrypt(byte[] sessionKey, byte[] nonce, byte[] associatedData, byte[] plainData) {
        try {
            GCMBlockCipher gcm = new GCMBlockCipher(new AESEngine());
            KeyParameter key = new KeyParameter(sessionKey);
            AEADParameters parameters = new AEADParameters(key, 128, nonce, associatedData);
            gcm.init(true, parameters);
            int capacity = gcm.getOutputSize(plainData.length);
            byte[] encryptedData = new byte[capacity];
            // processBytes returns how many bytes it wrote, and doFinal appends the rest plus the
            // tag from there. Example: 100 plaintext bytes give a 116-byte buffer, ciphertext at
            // 0–99 and tag at 100–115.
            gcm.doFinal(encryptedData, gcm.processBytes(plainData, 0, plainData.length, encryptedData, 0));
            // The last 16 bytes of the output are the GCM tag
            byte[] tag = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);
            byte[] dataAesEncrypt = Arrays.copyOfRange(encryptedData, 0, encryptedData.length - 16);
            ProtocolStructures.EncryptDataUnit encUnit = new ProtocolStructures.EncryptDataUnit();
            encUnit.cipherText = dataAesEncrypt;
            encUnit.authTag = tag;
            encUnit.nonce = nonce;
            return encUnit;
        } catch (Exception ex) {
            LogFacade.logError(TAG, "Error encrypting data:" + ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the whole P-384 pair, private key included; algorithm or curve errors are logged and
     * give null, which callers must check.
     */
    public static KeyPair generateEcdhPublicKeys() throws NoSuchProviderException {
        try {
            KeyPairGenerator ecdhKeyGen = KeyPairGenerator.getInstance("ECDH", "BC");
            AlgorithmParameterSpec ecSpec = new ECGenParameterSpec("P-384");
            ecdhKeyGen.initialize(ecSpec);
            KeyPair keys = ecdhKeyGen.generateKeyPair();
            return keys;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            LogFacade.logError(TAG, "Error generating ECDH public keys:" + ex);
            return null;
        }
    }

    /**
     * data must hold at least length bytes; a zero or negative length changes nothing.
     * nextInt(256) gives 0–255 and the cast wraps, e.g. 200 becomes -56.
     */
    public static void generateRandomData(byte[] data, int length) {
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            data[i] = (byte) random.nextInt(256);
        }
    }

    /**
     * Signum 1 reads the coordinates as unsigned big-endian, so a leading byte of 0x80 or more
     * stays positive; the unqualified KeyFactory resolves to BC as first provider.
     */
    public static ECPublicKey getECPublicKeyFromXY(byte[] x, byte[] y) throws Exception {
        BigInteger xBigInteger = new BigInteger(1, x);
        BigInteger yBigInteger = new BigInteger(1, y);
        ECPoint point = new ECPoint(xBigInteger, yBigInteger);
        AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC", "BC");
        algorithmParameters.init(new ECGenParameterSpec("P-384"));
        ECParameterSpec ecParameterSpec = algorithmParameters.getParameterSpec(ECParameterSpec.class);
        ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(point, ecParameterSpec);
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(ecPublicKeySpec);
    }

    public static PublicKey getPublicKeyFromVdaCert(String vdaCert) throws Exception {
        // Base64.getDecoder is the basic decoder and throws IllegalArgumentException on line
        // breaks or URL-safe characters.
        byte[] cert = Base64.getDecoder().decode(vdaCert);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert));
        return x509Cert.getPublicKey();
    }

    /**
     * Returns the 32-byte SHA-256 digest of the whole array.
     */
    public static byte[] hash256(byte[] clientHelloWithNonce) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(clientHelloWithNonce);
    }

    // 12-byte IV whose first 4 bytes are a random counter with the top nibble cleared
    public static byte[] initializeIV() {
        byte[] iv = new byte[12];
        byte[] ctr = new byte[4];
        Arrays.fill(ctr, (byte) 0);
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(ctr);
        // Example: a random first byte 0xA7 becomes 0x07; IV bytes 4–11 stay zero.
        ctr[0] = (byte) (ctr[0] & 15);
        Arrays.fill(iv, (byte) 0);
        System.arraycopy(ctr, 0, iv, 0, ctr.length);
        return iv;
    }

    /**
     * encoded is used as the HMAC key as given; the result is 48 bytes.
     */
    public static byte[] sha384HmacHash(byte[] encoded, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA384");
        mac.init(new SecretKeySpec(encoded, "HmacSHA384"));
        return mac.doFinal(data);
    }

    /**
     * RSA PKCS#1 v1.5 with SHA-256: a wrong signature returns false, while a non-RSA key throws
     * InvalidKeyException.
     */
    public static boolean validateSignature(PublicKey publicKey, byte[] dataToSign, byte[] signature) throws Exception {
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initVerify(publicKey);
        sign.update(dataToSign);
        return sign.verify(signature);
    }
}
