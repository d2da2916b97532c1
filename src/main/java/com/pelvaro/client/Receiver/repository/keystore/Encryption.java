/*
 * Encrypts and decrypts byte arrays with AES, using two schemes picked by SDK level. On Android M
 * and above the AES key lives in the Android keystore and GCM is used. On older releases a
 * software AES key is wrapped with an RSA key pair from the Android keystore, stored Base64 in
 * shared preferences, and used with CBC. Both public methods first call generateKeys, which
 * creates missing keys and also loads mKeyStore, the keystore handle that the M path reads
 * afterwards. Each output is the IV followed by the ciphertext, and each decrypt path splits its
 * input at a fixed IV length.
 */
package com.pelvaro.client.Receiver.repository.keystore;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

@SuppressWarnings("UnusedDeclaration")
public class Encryption implements IEncryption {
    public static Encryption getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Built when the class loads, so the application instance must already supply a context by
     * then; getINSTANCE hands back this object, while the public constructor can still create
     * separate instances that share the same keystore alias and preferences.
     */
    private static Encryption INSTANCE = new Encryption(CitrixApplication.getInstance().getContext());

    private static final String TAG = "Encryption";

    /**
     * One alias serves both schemes: on M and above it names the AES secret key, and on older
     * releases it names the RSA key pair. Which kind exists under it depends on the SDK level the
     * keys were first made on.
     */
    private String KEY_ALIAS = "GenerateKey";
    private static final String RSA_CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private KeyStore mKeyStore = null;
    private static final int KEY_SIZE = 2048;

    private final Context mContext;
    /**
     * 50 × 365 = 18,250 days, about 1.58 × 10^12 ms, used as the validity span of the RSA
     * certificate; the value fits easily in a long.
     */
    private static final long KEY_DURATION_MS = TimeUnit.DAYS.toMillis(50*365);

    //AES
    private static final String AES_MODE = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_ECB + "/"
            + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final String SHARED_PREFERENCE_NAME = "PRE_ANDROID_M_KEY";
    private static final String ENCRYPTED_KEY = "PRE_ANDROID_M_ENCRYPTED_KEY";

    private static final String RSA_MODE = KeyProperties.KEY_ALGORITHM_RSA + "/"
            + KeyProperties.BLOCK_MODE_ECB + "/"
            + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;

    private static final String AndroidKeyStore = "AndroidKeyStore";
    /**
     * CBC transformation used only on the pre-M path with the unwrapped software key.
     */
    private static final String AES_CIPHER_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/"
            + "PKCS5Padding";
    /**
     * Must match the GCM block mode and no-padding setting given to the key in
     * generateKeysForAndroidMAndAbove, because a keystore key only works with the modes and
     * paddings it was created with.
     */
    private static final String AES_GCM_NOPADDING_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_GCM + "/"
            + KeyProperties.ENCRYPTION_PADDING_NONE;

    private static final int AES_KEY_SIZE = 256;
    /**
     * 256 / 16 = 16 bytes, which equals the AES block size and so is the IV length CBC requires.
     */
    private static final int IV_SIZE_PRE_ANDROIDM = AES_KEY_SIZE / 16;
    /**
     * GCM IV length that decryptForAndroidMAndAbove assumes; it splits its input at this offset,
     * so the IV chosen by the keystore on encrypt must be this long.
     */
    private static final int IV_SIZE_ANDROIDM = 12;
    /**
     * Tag length in bits; 128 bits add 16 bytes to every GCM ciphertext.
     */
    private static final int GCM_AUTH_TAG_LEN = 128;

    public Encryption(final Context context) {
        mContext = context;
    }

    /**
     * Creates keys if needed before every call, because the M path reads mKeyStore, which only key
     * generation sets. Example with 20 input bytes: M and above gives 12 IV + 20 data + 16 tag =
     * 48 bytes; pre-M gives 16 IV + 32 padded bytes = 48 bytes.
     */
    @Override
    public byte[] encrypt(final byte[] input) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, UnrecoverableEntryException, NoSuchPaddingException{
        Log.i(TAG, "encrypt function++");
        generateKeys();
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? encryptForAndroidMAndAbove(input):encryptForPreAndroidM(input);
    }

    /**
     * Also runs key generation first, so on a device without keys this creates fresh ones, and
     * those cannot recover data that was encrypted under earlier keys.
     */
    @Override
    public byte[] decrypt(final byte[] input) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, UnrecoverableEntryException, InvalidKeyException {
        Log.i(TAG, "decrypt function++");
        generateKeys();
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? decryptForAndroidMAndAbove(input):decryptForPreAndroidM(input);
    }

    private void generateKeys() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, UnrecoverableKeyException, BadPaddingException, NoSuchPaddingException, IllegalBlockSizeException, InvalidKeyException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generateKeysForAndroidMAndAbove();
        } else {
            generateKeysForPreAndroidM();
        }
    }

    /**
     * Idempotent: when the alias already exists the stored key is reused and the call costs only a
     * keystore load.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void generateKeysForAndroidMAndAbove() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
        mKeyStore = KeyStore.getInstance(AndroidKeyStore);
        mKeyStore.load(null);
        if(!mKeyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
            builder.setKeySize(AES_KEY_SIZE);
            // Randomized encryption forbids caller-supplied IVs on encrypt, so the keystore picks
            // the IV during init and encryptForAndroidMAndAbove reads it back with getIV.
            builder.setRandomizedEncryptionRequired(true);
            builder.setUserAuthenticationRequired(false);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        }
    }

    /**
     * Whether keys are made depends on the wrapped AES key in preferences, not on the RSA alias.
     * If preferences were cleared but the RSA pair remains, generateKeyPair19 keeps that pair and
     * a new AES key is wrapped with it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void generateKeysForPreAndroidM() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        mKeyStore = KeyStore.getInstance(AndroidKeyStore);
        mKeyStore.load(null);
        if (getEncryptedAESKeyFromSharedPreferences() == null) {
            generateKeyPair19(mContext);
            SecureRandom secureRandom = new SecureRandom();
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            // 256-bit key, 32 raw bytes, generated outside the keystore; only its RSA-wrapped form
            // is persisted.
            keyGenerator.init(AES_KEY_SIZE, secureRandom);
            SecretKey key = keyGenerator.generateKey();
            byte[] keyBytes = key.getEncoded();
            // With a 2048-bit RSA key the 32 key bytes become 256 encrypted bytes, which are then
            // stored Base64 encoded.
            byte[] encryptedKey = encryptAESKey(keyBytes);
            setEncryptedAESKeyToSharedPreferences(encryptedKey);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void generateKeyPair19(final Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, IOException, CertificateException {
        mKeyStore = KeyStore.getInstance(AndroidKeyStore);
        mKeyStore.load(null);
        if (!mKeyStore.containsAlias(KEY_ALIAS)) {
            // Starts 1 ms in the past so the certificate is already valid at the moment of first
            // use.
            Date start = new Date(System.currentTimeMillis() - 1);
            Date end = new Date(System.currentTimeMillis() + KEY_DURATION_MS);

            // Self-signed certificate for the new RSA pair with a fixed serial number;
            // getPublicKey later reads the public key back from this certificate.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal("CN=" + KEY_ALIAS + ",O=Citrix,C=US"))
                    .setKeySize(KEY_SIZE)
                    .setStartDate(start)
                    .setEndDate(end)
                    .setSerialNumber(BigInteger.TEN)
                    .build();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);
            keyPairGenerator.initialize(spec);
            keyPairGenerator.generateKeyPair();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private byte[] encryptForAndroidMAndAbove(final byte[] data) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {
        // Needs mKeyStore already loaded by generateKeys; this method does not load it itself.
        SecretKeyEntry entry = (SecretKeyEntry) mKeyStore.getEntry(KEY_ALIAS, null);
        SecretKey secretKey = entry.getSecretKey();
        Cipher cipher = Cipher.getInstance(AES_GCM_NOPADDING_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] iv = cipher.getIV();
        // doFinal's result already ends with the 16-byte tag, so only the IV has to be written in
        // front of it.
        byte[] encryptedData = cipher.doFinal(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Used only for logging; the length is not written into the output, so the reader has to
        // know the IV size in advance.
        byte ivLength = (byte) iv.length;
        outputStream.write(iv);
        outputStream.write(encryptedData);
        final byte[] joinedArray = outputStream.toByteArray();
        Log.i("encrypt", "ivLength::dataLength" + ivLength + "::" + encryptedData.length);
        return joinedArray;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private byte[] decryptForAndroidMAndAbove(final byte[] data) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        // Requires at least 13 bytes, the 12-byte IV plus one more, and rejects shorter input
        // before any key lookup. Altered or truncated ciphertext fails the tag check inside
        // doFinal.
        if (data.length < (IV_SIZE_ANDROIDM + 1)) {
            throw new InvalidAlgorithmParameterException();
        }
        byte[] iv = Arrays.copyOfRange(data, 0, IV_SIZE_ANDROIDM);
        byte[] encryptedData = Arrays.copyOfRange(data, IV_SIZE_ANDROIDM, data.length);

        SecretKeyEntry entry = (SecretKeyEntry) mKeyStore.getEntry(KEY_ALIAS, null);
        SecretKey secretKey = entry.getSecretKey();
        Cipher cipher = Cipher.getInstance(AES_GCM_NOPADDING_TRANSFORMATION);
        GCMParameterSpec params = new GCMParameterSpec(GCM_AUTH_TAG_LEN, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, params);

        return cipher.doFinal(encryptedData);
    }

    /**
     * Unwraps the AES key from preferences on every call and draws a fresh random 16-byte IV each
     * time.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private byte[] encryptForPreAndroidM(final byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException, InvalidAlgorithmParameterException, UnrecoverableKeyException, CertificateException, NoSuchProviderException, KeyStoreException {
        SecretKeySpec secretKeySpec = getAESKeyForPreAndroidM();
        Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);
        SecureRandom secureRandom = new SecureRandom();
        byte[] iv = new byte[IV_SIZE_PRE_ANDROIDM];
        secureRandom.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        // Returns the IV that was just supplied, the same 16 bytes.
        final byte[] ivBytes = cipher.getIV();
        // PKCS5 padding rounds up to the next 16-byte block: 20 bytes become 32, 16 become 32, and
        // 0 become 16.
        final byte[] encodedBytes = cipher.doFinal(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final byte ivLength = (byte) ivBytes.length;
        outputStream.write(ivBytes);
        outputStream.write(encodedBytes);
        final byte[] joinedArray = outputStream.toByteArray();
        Log.i(TAG, "IV Len=" + ivLength + "::dataLen=" + encodedBytes.length);
        return joinedArray;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private byte[] decryptForPreAndroidM(final byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, UnrecoverableKeyException, CertificateException, NoSuchProviderException, KeyStoreException, IOException {
        // Requires at least 17 bytes, the 16-byte IV plus one more; valid CBC output is at least
        // 32 bytes, so short input that gets past this check still fails in doFinal.
        if (data.length < (IV_SIZE_PRE_ANDROIDM + 1)) {
            throw new InvalidAlgorithmParameterException();
        }

        byte[] ivBytes = Arrays.copyOfRange(data, 0, IV_SIZE_PRE_ANDROIDM);
        // Used only in the log line below.
        int encodedBytesLen = data.length - IV_SIZE_PRE_ANDROIDM;
        byte[] encodedBytes = Arrays.copyOfRange(data, IV_SIZE_PRE_ANDROIDM, data.length);
        Log.i(TAG, "IV Len=" + IV_SIZE_PRE_ANDROIDM + "::dataLen=" + encodedBytesLen);

        SecretKeySpec secretKeySpec = getAESKeyForPreAndroidM();
        Cipher cipher = Cipher.getInstance(AES_CIPHER_TRANSFORMATION);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
        final byte[] ret = cipher.doFinal(encodedBytes);
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private SecretKey getAESKeyForAndroidMAndAbove() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        SecretKeyEntry entry = (SecretKeyEntry) mKeyStore.getEntry(KEY_ALIAS, null);
        SecretKey secretKey = entry.getSecretKey();
        return secretKey;
    }

    /**
     * Reads the Base64 wrapped key from preferences and RSA-decrypts it with the keystore private
     * key, giving the 32-byte raw AES key.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private SecretKeySpec getAESKeyForPreAndroidM() throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchProviderException, KeyStoreException {
        final byte[] encyptedKeyBytes = getEncryptedAESKeyFromSharedPreferences();
        final byte[] aesKeyBytes = decryptAESKey(encyptedKeyBytes);
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKeyBytes, KeyProperties.KEY_ALGORITHM_AES);
        return secretKeySpec;
    }

    /**
     * Returns null when no certificate is found under the alias.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private byte[] encryptAESKey(final byte[] keyBytes) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        PublicKey publicKey = getPublicKey();
        if (publicKey == null) {
            return null;
        }
        // PKCS#1 v1.5 padding with a 2048-bit key accepts up to 256 − 11 = 245 bytes, so the
        // 32-byte AES key fits in a single block.
        Cipher cipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedKeyBytes = cipher.doFinal(keyBytes);
        return encryptedKeyBytes;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private byte[] decryptAESKey(final byte[] keyBytes) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, NoSuchPaddingException, InvalidKeyException {
        PrivateKey privateKey = getPrivateKey();
        Cipher cipher = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // Reads the RSA plaintext one byte at a time through the stream, collecting the bytes into
        // a list and then copying them into an array of the same size.
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(keyBytes), cipher);
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }

    /**
     * Reopens the keystore on each call and takes the public key from the certificate stored under
     * the alias; returns null after logging an error if the alias or the certificate is missing.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private PublicKey getPublicKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        mKeyStore = KeyStore.getInstance(AndroidKeyStore);
        mKeyStore.load(null);
        PublicKey publicKey = null;

        if (mKeyStore != null && mKeyStore.containsAlias(KEY_ALIAS)) {
            Certificate certificate = mKeyStore.getCertificate(KEY_ALIAS);
            if (certificate != null) {
                publicKey = certificate.getPublicKey();
            }
        }

        if (publicKey != null) {
            Log.i(TAG, "PublicKey algorithm=" + publicKey.getAlgorithm());
        } else {
            Log.e(TAG, "Failed to obtain RSA PublicKey");
        }
        return publicKey;
    }

    /**
     * Reopens the keystore and returns the private key for the alias, or null after logging an
     * error if the alias is absent.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private PrivateKey getPrivateKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        mKeyStore = KeyStore.getInstance(AndroidKeyStore);
        mKeyStore.load(null);
        PrivateKey privateKey = null;

        if (mKeyStore != null && mKeyStore.containsAlias(KEY_ALIAS)) {
            privateKey = (PrivateKey) mKeyStore.getKey(KEY_ALIAS, null);
        }

        if (privateKey != null) {
            Log.i(TAG, "PrivateKey algorithm=" + privateKey.getAlgorithm());
        } else {
            Log.e(TAG, "Failed to obtain RSA PrivateKey");
        }
        return privateKey;
    }

    private SecretKey getAESKey() throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, CertificateException, InvalidAlgorithmParameterException, IOException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException {
        SecretKey aesKey;
        Log.i(TAG, "getAESKey function++");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            aesKey = getAESKeyForAndroidMAndAbove();
        } else {
            aesKey = getAESKeyForPreAndroidM();
        }
        return aesKey;
    }

    /**
     * Returns null when nothing is stored, which generateKeysForPreAndroidM treats as "no keys
     * yet"; decoding uses Base64.DEFAULT, the same flag used when the value is stored.
     */
    private byte[] getEncryptedAESKeyFromSharedPreferences() {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String encodedEncryptedKey = preferences.getString(ENCRYPTED_KEY, null);
        byte[] encryptedKeyBytes = (encodedEncryptedKey != null) ? Base64.decode(encodedEncryptedKey, Base64.DEFAULT) : null;
        return encryptedKeyBytes;
    }

    /**
     * commit writes synchronously; its boolean result is not checked.
     */
    private void setEncryptedAESKeyToSharedPreferences(byte[] encryptedKey) {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String encodedKey = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ENCRYPTED_KEY, encodedKey);
        editor.commit();
    }

    private void deleteEncryptedAESKeyFromSharedPreferences() {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(ENCRYPTED_KEY).commit();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void deleteKeystoreEntry() throws Exception {
        mKeyStore = KeyStore.getInstance(AndroidKeyStore);
        mKeyStore.load(null);
        if (mKeyStore.containsAlias(KEY_ALIAS)) {
            mKeyStore.deleteEntry(KEY_ALIAS);
        }
    }

}
