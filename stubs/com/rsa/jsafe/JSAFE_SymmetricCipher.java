// Stand-in for the JSAFE toolkit's JSAFE_SymmetricCipher (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// the "RC5-<version>-<word size>-<rounds>/CBC/NoPad" cipher that SecureICA's RC5 asks for (version 0x10, 32-bit
// words). The name is read by the first commit's JA_ParseList, the blocks are the first commit's
// JA_RC5Operations32 (or JA_RC5Operations64 for 64-bit words); the chaining is done here.
// A copy made with clone() starts again from the IV at each init.
package com.rsa.jsafe;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSAFE_SymmetricCipher implements Cloneable {
    private static final Pattern RC5_CBC = Pattern.compile("(RC5-[^/]+)/CBC/NoPad");

    private final int wordSize;
    private final int rounds;
    private byte[] iv;
    private byte[] chain;
    private JA_RCOperations operations;

    private JSAFE_SymmetricCipher(int wordSize, int rounds) {
        this.wordSize = wordSize;
        this.rounds = rounds;
    }

    /**
     * Only RC5 in CBC mode with NoPad and 32- or 64-bit words is built in this stub, so any other
     * transformation throws JSAFE_UnimplementedException, unlike the toolkit, which also offers
     * other ciphers, modes and paddings.
     */
    public static JSAFE_SymmetricCipher getInstance(String transformation, String device) throws JSAFE_Exception {
        Matcher m = RC5_CBC.matcher(transformation);
        int[] params = null;
        try {
            params = m.matches() ? JA_ParseList.getParameterList(m.group(1)) : null;
        } catch (RuntimeException e) {
        }
        if (params == null || params.length != 3 || (params[1] != 32 && params[1] != 64)) {
            throw new JSAFE_UnimplementedException(transformation + " is not supported");
        }
        return new JSAFE_SymmetricCipher(params[1], params[2]);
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
        if (iv == null || iv.length != getBlockSize()) {
            throw new JSAFE_InvalidUseException("no IV of one block set");
        }
        byte[] keyData = key.getSecretKeyData();
        clearSensitiveData();
        operations = wordSize == 64 ? new JA_RC5Operations64(rounds) : new JA_RC5Operations32(rounds);
        operations.RCInit(keyData, 0, keyData.length);
        chain = iv.clone();
    }

    private int getBlockSize() {
        return wordSize / 4;
    }

    /** NoPad: the output is as long as the input. */
    public int getOutputBufferSize(int inputLength) {
        return inputLength;
    }

    public int encryptUpdate(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception {
        return process(true, in, inOffset, length, out, outOffset);
    }

    public int decryptUpdate(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws JSAFE_Exception {
        return process(false, in, inOffset, length, out, outOffset);
    }

    public int encryptFinal(byte[] out, int outOffset) {
        return 0;
    }

    public int decryptFinal(byte[] out, int outOffset) {
        return 0;
    }

    private int process(boolean encrypt, byte[] in, int inOffset, int length, byte[] out, int outOffset)
            throws JSAFE_Exception {
        if (operations == null) {
            throw new JSAFE_InvalidUseException("cipher not initialised");
        }
        int blockSize = getBlockSize();
        if (length % blockSize != 0) {
            throw new JSAFE_InvalidUseException("NoPad input must be whole blocks");
        }
        byte[] block = new byte[blockSize];
        operations.deobfuscate();
        try {
            for (int done = 0; done < length; done += blockSize) {
                if (encrypt) {
                    for (int i = 0; i < blockSize; i++) {
                        block[i] = (byte) (in[inOffset + done + i] ^ chain[i]);
                    }
                    operations.RCEncrypt(block, 0, out, outOffset + done);
                    System.arraycopy(out, outOffset + done, chain, 0, blockSize);
                } else {
                    System.arraycopy(in, inOffset + done, block, 0, blockSize);
                    operations.RCDecrypt(block, 0, out, outOffset + done);
                    for (int i = 0; i < blockSize; i++) {
                        out[outOffset + done + i] ^= chain[i];
                    }
                    System.arraycopy(block, 0, chain, 0, blockSize);
                }
            }
        } finally {
            operations.obfuscate();
        }
        return length;
    }

    public void clearSensitiveData() {
        if (operations != null) {
            operations.clearSensitiveData();
        }
        operations = null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        JSAFE_SymmetricCipher copy = (JSAFE_SymmetricCipher) super.clone();
        copy.iv = iv == null ? null : iv.clone();
        copy.chain = null;
        copy.operations = null;
        return copy;
    }
}
