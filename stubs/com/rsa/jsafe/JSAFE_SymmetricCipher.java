// Stand-in for the JSAFE toolkit's JSAFE_SymmetricCipher (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// the "RC5-0x10-32-<rounds>/CBC/NoPad" cipher that SecureICA's RC5 asks for, handing on to Bouncy Castle's
// RC5 (32-bit words) in CBC mode. A copy made with clone() starts again from the IV at each init.
package com.rsa.jsafe;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC5Parameters;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSAFE_SymmetricCipher implements Cloneable {
    private static final Pattern RC5_CBC = Pattern.compile("RC5-0x10-32-(\\d+)/CBC/NoPad");

    private final int rounds;
    private byte[] iv;
    private BlockCipher cipher;

    private JSAFE_SymmetricCipher(int rounds) {
        this.rounds = rounds;
    }

    public static JSAFE_SymmetricCipher getInstance(String transformation, String device) throws JSAFE_Exception {
        Matcher m = RC5_CBC.matcher(transformation);
        if (!m.matches()) {
            throw new JSAFE_UnimplementedException(transformation + " is not supported");
        }
        return new JSAFE_SymmetricCipher(Integer.parseInt(m.group(1)));
    }

    public JSAFE_SecretKey getBlankKey() {
        return new JSAFE_SecretKey();
    }

    public void setIV(byte[] data, int offset, int length) {
        iv = new byte[length];
        System.arraycopy(data, offset, iv, 0, length);
    }

    public void encryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_Exception {
        init(true, key);
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random) throws JSAFE_Exception {
        init(false, key);
    }

    private void init(boolean encrypt, JSAFE_SecretKey key) throws JSAFE_Exception {
        if (iv == null) {
            throw new JSAFE_InvalidUseException("no IV set");
        }
        cipher = CBCBlockCipher.newInstance(new RC532Engine());
        cipher.init(encrypt, new ParametersWithIV(new RC5Parameters(key.getSecretKeyData(), rounds), iv));
    }

    /** NoPad: the output is as long as the input. */
    public int getOutputBufferSize(int inputLength) {
        return inputLength;
    }

    public int encryptUpdate(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception {
        return process(in, inOffset, length, out, outOffset);
    }

    public int decryptUpdate(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception {
        return process(in, inOffset, length, out, outOffset);
    }

    public int encryptFinal(byte[] out, int outOffset) {
        return 0;
    }

    public int decryptFinal(byte[] out, int outOffset) {
        return 0;
    }

    private int process(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception {
        if (cipher == null) {
            throw new JSAFE_InvalidUseException("cipher not initialised");
        }
        int blockSize = cipher.getBlockSize();
        if (length % blockSize != 0) {
            throw new JSAFE_InvalidUseException("NoPad input must be whole blocks");
        }
        for (int done = 0; done < length; done += blockSize) {
            cipher.processBlock(in, inOffset + done, out, outOffset + done);
        }
        return length;
    }

    public void clearSensitiveData() {
        cipher = null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        JSAFE_SymmetricCipher copy = (JSAFE_SymmetricCipher) super.clone();
        copy.iv = iv == null ? null : iv.clone();
        copy.cipher = null;
        return copy;
    }
}
