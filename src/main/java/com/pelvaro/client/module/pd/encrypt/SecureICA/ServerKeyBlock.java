package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.hdx.client.util.LittleEndianUtils;

/**
 * Keeps the auth block and the prime block of a server key block.
 */
class ServerKeyBlock {
    private byte[] f_AuthBlock = null;
    private byte[] f_PrimeBlock = null;

    /** Constructs the ServerKeyBlock based on the array starting at the given offset. */
    ServerKeyBlock(byte[] p_Buf, int p_Offset, int p_Length) {
        // The four header fields are little-endian 16-bit values at bytes 22 to 28, relative to
        // the start of the block and not the buffer. A value above 0x7FFF becomes negative and is
        // rejected below.
        short primeOffset = (short)LittleEndianUtils.readInt16At(p_Buf, p_Offset + 22);
        short primeLength = (short)LittleEndianUtils.readInt16At(p_Buf, p_Offset + 24);
        short authBlockOffset = (short)LittleEndianUtils.readInt16At(p_Buf, p_Offset + 26);
        short authBlockLength = (short)LittleEndianUtils.readInt16At(p_Buf, p_Offset + 28);

        // Both blocks are checked before either copy, so a bad header throws before any array is
        // allocated.
        checkRange(p_Buf, p_Offset, authBlockOffset, authBlockLength, "auth block");
        checkRange(p_Buf, p_Offset, primeOffset, primeLength, "prime block");

        f_AuthBlock = new byte[authBlockLength];
        System.arraycopy(p_Buf, p_Offset + authBlockOffset, f_AuthBlock, 0, authBlockLength);

        f_PrimeBlock = new byte[primeLength];
        System.arraycopy(p_Buf, p_Offset + primeOffset, f_PrimeBlock, 0, primeLength);

    }

    /** Ensures that the given part lies within the buffer after the base offset. */
    private static void checkRange(byte[] p_Buf, int p_Base, int p_Offset, int p_Count, String p_What) {
        int available = p_Buf.length - p_Base;
        // Comparing against available - p_Count avoids the int overflow that p_Offset + p_Count
        // could cause. For example, with 100 bytes available, offset 90 and length 20 fail because
        // 90 > 80.
        if (p_Base < 0 || p_Offset < 0 || p_Count < 0 || available < 0
                || p_Offset > available - p_Count) {
            throw new IllegalArgumentException(
                "Bad " + p_What + " in server key block: offset " + p_Offset + ", length " + p_Count);
        }
    }

    /** Returns the raw auth block as byte array. */
    byte[] getAuthBlock() {
        return f_AuthBlock;
    }

    /** Returns the raw prime block as byte array. */
    byte[] getPrimeBlock() {
        return f_PrimeBlock;
    }

}
