// Stand-in for the soft-token library's Android crypto delegate (com.rsa soft-token library, not on Maven Central; the
// first commit holds only the crypto.CryptoDelegate interface that CryptoManager hands on to): the device ids that
// DeviceIdStore2 wraps the store's key under (IMEI and Wi-Fi MAC from DeviceIdentifier), random bytes for new keys
// and wipes, and AES-GCM under a SHA-256 of the given key bytes for SecureBytes, the stored seeds and the store's key
// (a wrong key fails as DecryptFailException).
package com.rsa.securidlib.android.crypto;

import android.content.Context;

import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.crypto.CryptoDelegate;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidCryptoDelegate implements CryptoDelegate {
    private static final int NONCE_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private final DeviceIdentifier device;

    public AndroidCryptoDelegate(Context context) {
        device = new DeviceIdentifier(context);
    }

    @Override
    public Vector getDeviceIds() {
        Map<?, ?> ids = device.getProperties();
        Vector<byte[]> keys = new Vector<>();
        for (DeviceIdType type : new DeviceIdType[] {DeviceIdType.DEVID_IMEI, DeviceIdType.DEVID_MAC}) {
            Object id = ids.get(type.ordinal());
            keys.add(id == null || id.toString().isEmpty() ? null : id.toString().getBytes(StandardCharsets.UTF_8));
        }
        return keys;
    }

    @Override
    public void reset(byte[] seed) throws InvalidParameterException {
        if (seed == null) {
            throw new InvalidParameterException();
        }
        random.nextBytes(seed);
    }

    @Override
    public byte[] encrypt(byte[] plain, byte[] key) throws EncryptFailException, InvalidParameterException {
        if (plain == null || key == null) {
            throw new InvalidParameterException();
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            random.nextBytes(nonce);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain);
            byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        }
    }

    @Override
    public byte[] decrypt(byte[] sealed, byte[] key) throws DecryptFailException, InvalidParameterException {
        if (sealed == null || key == null) {
            throw new InvalidParameterException();
        }
        try {
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(sealed, NONCE_LENGTH))
                    .doFinal(sealed, NONCE_LENGTH, sealed.length - NONCE_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException();
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES"),
                new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
