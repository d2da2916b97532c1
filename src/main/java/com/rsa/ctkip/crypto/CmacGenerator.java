/*
 * Computes a CMAC (OMAC) over data fed in pieces through a BlockCipher with 8- or 16-byte blocks.
 * Calls must come in this order: generateSubkeys, any number of update calls, then doFinal or
 * getMac. status is -1 before generateSubkeys, 0 while data is accepted and 1 once the tag is
 * ready. The subkey array is changed in place by doFinal, so each new message needs
 * generateSubkeys again.
 */
package com.rsa.ctkip.crypto;

public final class CmacGenerator {
    private BlockCipher cipher;
    private int blockSize;
    private int remaining;
    private int rbConstant;
    private byte[] subkey;
    private byte[] accumulator;
    private int status;

    /**
     * Encrypting the zero block gives L, and one left shift with the conditional constant turns it
     * into the first subkey. accumulator, remaining and status are then reset so a new message can
     * start.
     */
    public void generateSubkeys() {
        fillBytes(subkey, (byte)0);
        cipher.encrypt(subkey, subkey);
        // Shift left by one bit and reduce with the block size's constant
        boolean bit = (subkey[0] & 0x80) != 0;
        int i;
        for(i = 0; i < blockSize - 1; i++) {
            subkey[i] = (byte)((subkey[i] << 1) | ((subkey[i+1] & 0xff) >>> 7));
        }
        subkey[blockSize - 1] = (byte)((subkey[i] << 1) ^ (bit ? rbConstant : 0));
        fillBytes(accumulator, (byte)0);
        remaining = blockSize;
        status = 0;
    }

    private void fillBytes(byte[] bytes, byte b) {
        int n = bytes.length;
        for(int i = 0; i < n; i++) {
            bytes[i] = b;
        }
    }

    /**
     * Input is XORed into the accumulator, and a block is encrypted only when more input follows
     * it, so a final full block stays unencrypted for doFinal. With 16-byte blocks, a 16-byte
     * update leaves remaining at 0, and a further 1-byte update first encrypts that block and
     * leaves remaining at 15. Only the first length bytes of data are read.
     */
    public void update(byte[] data, int length) {
        if(status != 0) {
            throw new RuntimeException("OMAC computation not initialized");
        }
        int acc = blockSize - remaining;
        int from = 0;
        while(length > remaining) {
            for(int i = 0; i < remaining; i++) {
                accumulator[acc + i] ^= data[from + i];
            }
            cipher.encrypt(accumulator, accumulator);
            length -= remaining;
            from += remaining;
            remaining = blockSize;
            acc = 0;
        }
        for(int i = 0; i < length; i++) {
            accumulator[acc + i] ^= data[from + i];
        }
        remaining -= length;
    }

    public CmacGenerator(BlockCipher cipher) {
        this.cipher = cipher;
        blockSize = cipher.getBlockSize();
        remaining = blockSize;
        if(blockSize != 16 && blockSize != 8) {
            throw new RuntimeException("Block size not supported");
        } 
        // 0x87 and 0x1b are the CMAC reduction constants for 128-bit and 64-bit blocks.
        rbConstant = blockSize == 16 ? 0x87 : 0x1b;
        subkey = new byte[blockSize];
        fillBytes(subkey, (byte)0);
        accumulator = new byte[blockSize];
        fillBytes(accumulator, (byte)0);
        status = -1;
    }

    public void doFinal() {
        if(status != 0) {
            throw new RuntimeException("OMAC computation not initialized");
        }
        // A partial or empty last block needs the second subkey, made by shifting the first once
        // more, plus 0x80 padding at the first unused byte. An empty message pads at index 0.
        if(remaining > 0) {
            boolean bit = (subkey[0] & 0x80) != 0;
            for(int i = 0; i < blockSize - 1; i++) {
                subkey[i] = (byte)((subkey[i] << 1) | ((subkey[i+1] & 0xff) >>> 7));
            }
            subkey[blockSize - 1] = (byte)((subkey[blockSize - 1] << 1) ^ (bit ? rbConstant : 0));
            accumulator[blockSize - remaining] = (byte)(accumulator[blockSize - remaining] ^ 0x80);
            remaining = 0;
        }
        for(int i = 0; i < blockSize; i++) {
            accumulator[i] = (byte)(accumulator[i] ^ subkey[i]);
        }
        cipher.encrypt(accumulator, accumulator);
        status = 1;
    }

    /**
     * Returns the internal accumulator array rather than a copy, finishing the computation first
     * if needed. It throws before generateSubkeys has run.
     */
    public byte[] getMac() {
        byte[] result;
        switch(status) {
            case 1: {
                result = accumulator;
                break;
            }
            case 0: {
                doFinal();
                result = accumulator;
                break;
            }
            default: {
                throw new RuntimeException("OMAC computation not initialized");
            }
        }
        return result;
    }
}
