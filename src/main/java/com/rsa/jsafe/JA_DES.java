package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

final class JA_DES extends JSAFE_Object implements JA_AlgaeBlockCipher,
        Cloneable, Serializable {

    private static final int DES_BLOCK_SIZE = 8;
    
    /**
     * Sixteen rows of 8 bytes, one row per round, read by cryptoBlock in order 0 to 15. Each byte
     * schedule writes is 0 to 63. It is non-transient, so it is written by default serialization.
     */
    private byte[] keyTable = new byte[128];
    private transient ObfuscatorItem tableOI;

    /**
     * First of eight 64-entry tables, each indexed by a 6-bit value in cryptoBlock. The eight
     * lookups of a round are ORed together and XORed into one half of the block.
     */
    private static final int[] sBox0 = {
        0x00808200, 0x00000000, 0x00008000, 0x00808202, 0x00808002, 0x00008202, 0x00000002, 0x00008000,
        0x00000200, 0x00808200, 0x00808202, 0x00000200, 0x00800202, 0x00808002, 0x00800000, 0x00000002,
        0x00000202, 0x00800200, 0x00800200, 0x00008200, 0x00008200, 0x00808000, 0x00808000, 0x00800202,
        0x00008002, 0x00800002, 0x00800002, 0x00008002, 0x00000000, 0x00000202, 0x00008202, 0x00800000,
        0x00008000, 0x00808202, 0x00000002, 0x00808000, 0x00808200, 0x00800000, 0x00800000, 0x00000200,
        0x00808002, 0x00008000, 0x00008200, 0x00800002, 0x00000200, 0x00000002, 0x00800202, 0x00008202,
        0x00808202, 0x00008002, 0x00808000, 0x00800202, 0x00800002, 0x00000202, 0x00008202, 0x00808200,
        0x00000202, 0x00800200, 0x00800200, 0x00000000, 0x00008002, 0x00008200, 0x00000000, 0x00808002
    };
    private static final int[] sBox1 = {
        0x40084010, 0x40004000, 0x00004000, 0x00084010, 0x00080000, 0x00000010, 0x40080010, 0x40004010,
        0x40000010, 0x40084010, 0x40084000, 0x40000000, 0x40004000, 0x00080000, 0x00000010, 0x40080010,
        0x00084000, 0x00080010, 0x40004010, 0x00000000, 0x40000000, 0x00004000, 0x00084010, 0x40080000,
        0x00080010, 0x40000010, 0x00000000, 0x00084000, 0x00004010, 0x40084000, 0x40080000, 0x00004010,
        0x00000000, 0x00084010, 0x40080010, 0x00080000, 0x40004010, 0x40080000, 0x40084000, 0x00004000,
        0x40080000, 0x40004000, 0x00000010, 0x40084010, 0x00084010, 0x00000010, 0x00004000, 0x40000000,
        0x00004010, 0x40084000, 0x00080000, 0x40000010, 0x00080010, 0x40004010, 0x40000010, 0x00080010,
        0x00084000, 0x00000000, 0x40004000, 0x00004010, 0x40000000, 0x40080010, 0x40084010, 0x00084000
    };
    private static final int[] sBox2 = {
        0x00000104, 0x04010100, 0x00000000, 0x04010004, 0x04000100, 0x00000000, 0x00010104, 0x04000100,
        0x00010004, 0x04000004, 0x04000004, 0x00010000, 0x04010104, 0x00010004, 0x04010000, 0x00000104,
        0x04000000, 0x00000004, 0x04010100, 0x00000100, 0x00010100, 0x04010000, 0x04010004, 0x00010104,
        0x04000104, 0x00010100, 0x00010000, 0x04000104, 0x00000004, 0x04010104, 0x00000100, 0x04000000,
        0x04010100, 0x04000000, 0x00010004, 0x00000104, 0x00010000, 0x04010100, 0x04000100, 0x00000000,
        0x00000100, 0x00010004, 0x04010104, 0x04000100, 0x04000004, 0x00000100, 0x00000000, 0x04010004,
        0x04000104, 0x00010000, 0x04000000, 0x04010104, 0x00000004, 0x00010104, 0x00010100, 0x04000004,
        0x04010000, 0x04000104, 0x00000104, 0x04010000, 0x00010104, 0x00000004, 0x04010004, 0x00010100
    };
    private static final int[] sBox3 = {
        0x80401000, 0x80001040, 0x80001040, 0x00000040, 0x00401040, 0x80400040, 0x80400000, 0x80001000,
        0x00000000, 0x00401000, 0x00401000, 0x80401040, 0x80000040, 0x00000000, 0x00400040, 0x80400000,
        0x80000000, 0x00001000, 0x00400000, 0x80401000, 0x00000040, 0x00400000, 0x80001000, 0x00001040,
        0x80400040, 0x80000000, 0x00001040, 0x00400040, 0x00001000, 0x00401040, 0x80401040, 0x80000040,
        0x00400040, 0x80400000, 0x00401000, 0x80401040, 0x80000040, 0x00000000, 0x00000000, 0x00401000,
        0x00001040, 0x00400040, 0x80400040, 0x80000000, 0x80401000, 0x80001040, 0x80001040, 0x00000040,
        0x80401040, 0x80000040, 0x80000000, 0x00001000, 0x80400000, 0x80001000, 0x00401040, 0x80400040,
        0x80001000, 0x00001040, 0x00400000, 0x80401000, 0x00000040, 0x00400000, 0x00001000, 0x00401040
    };
    private static final int[] sBox4 = {
        0x00000080, 0x01040080, 0x01040000, 0x21000080, 0x00040000, 0x00000080, 0x20000000, 0x01040000,
        0x20040080, 0x00040000, 0x01000080, 0x20040080, 0x21000080, 0x21040000, 0x00040080, 0x20000000,
        0x01000000, 0x20040000, 0x20040000, 0x00000000, 0x20000080, 0x21040080, 0x21040080, 0x01000080,
        0x21040000, 0x20000080, 0x00000000, 0x21000000, 0x01040080, 0x01000000, 0x21000000, 0x00040080,
        0x00040000, 0x21000080, 0x00000080, 0x01000000, 0x20000000, 0x01040000, 0x21000080, 0x20040080,
        0x01000080, 0x20000000, 0x21040000, 0x01040080, 0x20040080, 0x00000080, 0x01000000, 0x21040000,
        0x21040080, 0x00040080, 0x21000000, 0x21040080, 0x01040000, 0x00000000, 0x20040000, 0x21000000,
        0x00040080, 0x01000080, 0x20000080, 0x00040000, 0x00000000, 0x20040000, 0x01040080, 0x20000080
    };
    private static final int[] sBox5 = {
        0x10000008, 0x10200000, 0x00002000, 0x10202008, 0x10200000, 0x00000008, 0x10202008, 0x00200000,
        0x10002000, 0x00202008, 0x00200000, 0x10000008, 0x00200008, 0x10002000, 0x10000000, 0x00002008,
        0x00000000, 0x00200008, 0x10002008, 0x00002000, 0x00202000, 0x10002008, 0x00000008, 0x10200008,
        0x10200008, 0x00000000, 0x00202008, 0x10202000, 0x00002008, 0x00202000, 0x10202000, 0x10000000,
        0x10002000, 0x00000008, 0x10200008, 0x00202000, 0x10202008, 0x00200000, 0x00002008, 0x10000008,
        0x00200000, 0x10002000, 0x10000000, 0x00002008, 0x10000008, 0x10202008, 0x00202000, 0x10200000,
        0x00202008, 0x10202000, 0x00000000, 0x10200008, 0x00000008, 0x00002000, 0x10200000, 0x00202008,
        0x00002000, 0x00200008, 0x10002008, 0x00000000, 0x10202000, 0x10000000, 0x00200008, 0x10002008
    };
    private static final int[] sBox6 = {
        0x00100000, 0x02100001, 0x02000401, 0x00000000, 0x00000400, 0x02000401, 0x00100401, 0x02100400,
        0x02100401, 0x00100000, 0x00000000, 0x02000001, 0x00000001, 0x02000000, 0x02100001, 0x00000401,
        0x02000400, 0x00100401, 0x00100001, 0x02000400, 0x02000001, 0x02100000, 0x02100400, 0x00100001,
        0x02100000, 0x00000400, 0x00000401, 0x02100401, 0x00100400, 0x00000001, 0x02000000, 0x00100400,
        0x02000000, 0x00100400, 0x00100000, 0x02000401, 0x02000401, 0x02100001, 0x02100001, 0x00000001,
        0x00100001, 0x02000000, 0x02000400, 0x00100000, 0x02100400, 0x00000401, 0x00100401, 0x02100400,
        0x00000401, 0x02000001, 0x02100401, 0x02100000, 0x00100400, 0x00000000, 0x00000001, 0x02100401,
        0x00000000, 0x00100401, 0x02100000, 0x00000400, 0x02000001, 0x02000400, 0x00000400, 0x00100001
    };
    private static final int[] sBox7 = {
        0x08000820, 0x00000800, 0x00020000, 0x08020820, 0x08000000, 0x08000820, 0x00000020, 0x08000000,
        0x00020020, 0x08020000, 0x08020820, 0x00020800, 0x08020800, 0x00020820, 0x00000800, 0x00000020,
        0x08020000, 0x08000020, 0x08000800, 0x00000820, 0x00020800, 0x00020020, 0x08020020, 0x08020800,
        0x00000820, 0x00000000, 0x00000000, 0x08020020, 0x08000020, 0x08000800, 0x00020820, 0x00020000,
        0x00020820, 0x00020000, 0x08020800, 0x00000800, 0x00000020, 0x08020020, 0x00000800, 0x00020820,
        0x08000800, 0x00000020, 0x08000020, 0x08020000, 0x08020020, 0x08000000, 0x00020000, 0x08000820,
        0x00000000, 0x08020820, 0x00020020, 0x08000020, 0x08020000, 0x08000800, 0x08000820, 0x00000000,
        0x08020820, 0x00020800, 0x00020800, 0x00000820, 0x00000820, 0x00020020, 0x08000000, 0x08020800
    };
 
    /**
     * Fills store[0..127] with sixteen 8-byte subkey rows from the first 8 bytes of key, so key
     * must hold at least 8 bytes. doEncrypt only decides which row each iteration writes.
     */
    private static void schedule(byte[] store, byte[] key, boolean doEncrypt) {
        int c, d;
        int a, b, d0, t, keyByte;       
        int si;
        // Per-iteration shift counts for the halves; they sum to 28.
        int[] bitShifts = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
       
        // Load the 8 key bytes little-endian into a and b.
        a = (key[0] & 0xff) + ((key[1] & 0xff) << 8) + ((key[2] & 0xff) << 16) + ((key[3] & 0xff) << 24);
        b = (key[4] & 0xff) + ((key[5] & 0xff) << 8) + ((key[6] & 0xff) << 16) + ((key[7] & 0xff) << 24);
       
        // Split the key into the two 28-bit halves c and d
        d0 = ((a & 0x0f0f0f0f) << 4) + (b & 0x0f0f0f0f);
        // c takes the high nibble of every byte of a, plus b's high nibbles moved down into the
        // low nibble positions; d0 packs the low nibbles of a and b the same way.
        c = (a & 0xf0f0f0f0) + ((b >>> 4) & 0x0f0f0f0f);
        // Reverses the byte order of d0, e.g. d0 = 0x11223344 gives d = 0x44332211.
        d = (d0 >>> 24) + ((d0 >>> 8) & 0x0000ff00) +
            ((d0 & 0x0000ff00) << 8) + ((d0 & 0x000000ff) << 24);
       
        // Second phase of key expansion
        t = ((c >>> 9) ^ c) & 0x00550055;
        // Each t-step swaps bit groups: t marks where the bits under the mask differ from the bits
        // n places above them, and XORing t and t << n exchanges the two groups. Applying a step
        // twice restores the value.
        c = c ^ t ^ (t << 9);
        t = ((d >>> 7) ^ d) & 0x00aa00aa;
        d = d ^ t ^ (t << 7);
        t = ((c >>> 18) ^ c) & 0x00003333;
        c = c ^ t ^ (t << 18);
        t = ((d >>> 14) ^ d) & 0x0000cccc;
        // Drops d's low byte and moves a 4-bit group of c into bits 24 to 27 of d.
        d = ((d ^ t ^ (t << 14)) >>> 8) + ((c >>> 4) & 0x0f000000);
        // Keeps only c's low 28 bits before subkeys are extracted.
        c = c & 0x0fffffff;
       
        // Subkeys are produced from the last round down; the halves are rotated after each one
        for (keyByte = 15; keyByte >= 0; keyByte--)
        {
            si = bitShifts[keyByte];      
    
            // With doEncrypt, keyByte 15 writes bytes 120 to 127; without it, keyByte 15 writes
            // bytes 0 to 7. The decryption table therefore holds the same rows in reverse order.
            int pc2RowOffset = doEncrypt ? keyByte << 3 : (15 - keyByte) << 3;
    
            // SK[0]
            int m1 = (c >>> 8) & 0x00000020;      
            m1 = m1 | ((c >>> 12) & 0x00000010);
            m1 = m1 | ((c >>> 7) & 0x00000008);
            m1 = m1 | ((c >>> 21) & 0x00000004);
            m1 |= ((c << 1) & 2);
            m1 = m1 | ((c >>> 4) & 0x0000000001);
           
            store[pc2RowOffset] = (byte)(m1 & 0x000000FF);
    
            // SK[1]
            m1 = (c << 3) & 0x00000020;
            m1 |= ((c >>> 23) & 0x00000010);
            m1 = m1 | ((c >>> 11) & 0x00000008);
            m1 = m1 | ((c >>> 3) & 0x00000004);
            m1 |= ((c >>> 19) & 2);
            m1 = m1 | ((c >>> 9) & 0x0000000001);
           
            store[pc2RowOffset+1] = (byte)(m1 & 0x000000FF);
    
            // SK[2]
            m1 = ((c >>> 17) & 0x00000020);
            m1 |= ((c >>> 14) & 0x00000010);
            m1 = m1 | ((c >>> 8) & 0x00000008);
            m1 = m1 | ((c >>> 1) & 0x00000004);
            m1 |= ((c >>> 24) & 2);
            m1 = m1 | ((c >>> 7) & 0x0000000001);
           
            store[pc2RowOffset+2] = (byte)(m1 & 0x000000FF);
    
            // SK[3]
            m1 = (c >>> 10) & 0x00000020;      
            m1 |= ((c >>> 2) & 0x00000010);
            m1 = m1 | ((c >>> 23) & 0x00000008);
            m1 = m1 | ((c >>> 17) & 0x00000004);
            m1 |= ((c >>> 11) & 2);
            m1 |= ((c >>> 1) & 1);
           
            store[pc2RowOffset+3] = (byte)(m1 & 0x000000FF);
    
            // SK[4]
            m1 = (d >>> 7) & 0x00000020;      
            m1 |= ((d >>> 19) & 0x00000010);
            m1 = m1 | ((d << 1) & 8);
            m1 = m1 | ((d >>> 6) & 0x00000004);
            m1 = m1 | ((d >>> 17) & 0x00000002);
            m1 |= ((d >>> 26) & 1);
    
            store[pc2RowOffset+4] = (byte)(m1 & 0x000000FF);
    
            // SK[5]
            m1 = (d << 4) & 0x00000020;      
            m1 |= ((d >>> 7) & 0x00000010);
            m1 = m1 | ((d >>> 19) & 0x00000008);
            m1 = m1 | ((d >>> 14) & 0x00000004);
            m1 = m1 | ((d >>> 3) & 0x00000002);
            m1 = m1 | ((d >>> 19) & 0x00000001);
    
            store[pc2RowOffset+5] = (byte)(m1 & 0x000000FF);
    
            // SK[6]
            m1 = (d >>> 10) & 0x00000020;      
            m1 |= ((d >>> 16) & 0x00000010);
            m1 = m1 | ((d >>> 7) & 0x00000008);
            m1 = m1 | ((d >>> 25) & 0x00000004);
            m1 = m1 | ((d >>> 4) & 0x00000002);
            m1 = m1 | ((d >>> 24) & 0x00000001);
    
            store[pc2RowOffset+6] = (byte)(m1 & 0x000000FF);
    
            // SK[7]
            m1 = (d >>> 12) & 0x00000020;      
            m1 |= ((d >>> 9) & 0x00000010);
            m1 = m1 | ((d >>> 18) & 0x00000008);
            m1 = m1 | ((d >>> 5) & 0x00000004);
            m1 |= ((d << 1) & 2);
            m1 |= ((d >>> 3) & 1);
   
            store[pc2RowOffset+7] = (byte)(m1 & 0x000000FF);

            // Shifts both halves by si, moving the top bits around to the bottom, before the next
            // row is extracted.
            c = (c >>> (28 - si)) | (c << si);
            d = (d >>> (28 - si)) | (d << si);
        }
    } 
    
    private void cryptoBlock(byte[] in, int offset, byte[] out, int p) {
        int l, r, t, k;

        // Bytes 4 to 7 of the block form l and bytes 0 to 3 form r, both big-endian.
        l  = (int)(in[offset+7] & 0xff);
        l |= (int)((in[offset+6] & 0xff) << 8);
        l |= (int)((in[offset+5] & 0xff) << 16);
        l |= (int)((in[offset+4] & 0xff) << 24);
        r  = (int)(in[offset+3] & 0xff);
        r |= (int)((in[offset+2] & 0xff) << 8);
        r |= (int)((in[offset+1] & 0xff) << 16);
        r |= (int)((in[offset]   & 0xff) << 24);

        // Initial Permutation
        
        t = ((r >>> 1) ^ l) & 0x55555555;
        l = l ^ t;
        r = r ^ (t << 1);
        t = ((l >>> 12) ^ l) & 0x0000f0f0;
        l = l ^ t ^ (t << 12);
        t = ((r >>> 12) ^ r) & 0x0000f0f0;
        r = r ^ t ^ (t << 12);
        t = ((l >>> 6) ^ l) & 0x00cc00cc;
        l = l ^ t ^ (t << 6);
        t = ((r >>> 6) ^ r) & 0x00cc00cc;
        r = r ^ t ^ (t << 6);
        t = ((l >>> 3) ^ l) & 0x0a0a0a0a;
        l = l ^ t ^ (t << 3);
        t = ((r >>> 3) ^ r) & 0x0a0a0a0a;
        r = r ^ t ^ (t << 3);
        t = ((l >>> 3) ^ l) & 0x11111111;
        l = l ^ t ^ (t << 3);
        t = ((r >>> 3) ^ r) & 0x11111111;
        r = r ^ t ^ (t << 3);

        // Sixteen rounds, two per iteration
        
        k = 0;
        // Eight iterations of two rounds each. k advances by 16, i.e. two keyTable rows, so the
        // last iteration (k = 112) reads up to keyTable[127].
        for (int i = 0; i <= 112; i += 16, k += 16) {
            // One round: eight overlapping 6-bit groups of l, 4 bits apart, are XORed with row k's
            // bytes and looked up. The sBox0 group wraps, taking l's bit 0 above bits 31 to 27;
            // the sBox7 group takes bits 4 to 0 above bit 31. Since both operands are at most 63,
            // every index is 0 to 63.
            r ^= sBox0[((((l << 5) | (l >>> 27)) & 0x3f) ^ (keyTable[k] & 0xff))]
                    | sBox1[(((l >>> 23) & 0x3f) ^ (keyTable[k+1] & 0xff))]
                    | sBox2[(((l >>> 19) & 0x3f) ^ (keyTable[k+2] & 0xff))]
                    | sBox3[(((l >>> 15) & 0x3f) ^ (keyTable[k+3] & 0xff))]
                    | sBox4[(((l >>> 11) & 0x3f) ^ (keyTable[k+4] & 0xff))]
                    | sBox5[(((l >>> 7) & 0x3f) ^ (keyTable[k+5] & 0xff))]
                    | sBox6[(((l >>> 3) & 0x3f) ^ (keyTable[k+6] & 0xff))]
                    | sBox7[((((l << 1) | (l >>> 31)) & 0x3f) ^ (keyTable[k+7] & 0xff))];
            // Second round of the pair, using row k+8. It is computed from the r just updated, so
            // the halves alternate without an explicit swap.
            l ^= sBox0[((((r << 5) | (r >>> 27)) & 0x3f) ^ (keyTable[k+8] & 0xff))]
                    | sBox1[(((r >>> 23) & 0x3f) ^ (keyTable[k+9] & 0xff))]
                    | sBox2[(((r >>> 19) & 0x3f) ^ (keyTable[k+10] & 0xff))]
                    | sBox3[(((r >>> 15) & 0x3f) ^ (keyTable[k+11] & 0xff))]
                    | sBox4[(((r >>> 11) & 0x3f) ^ (keyTable[k+12] & 0xff))]
                    | sBox5[(((r >>> 7) & 0x3f) ^ (keyTable[k+13] & 0xff))]
                    | sBox6[(((r >>> 3) & 0x3f) ^ (keyTable[k+14] & 0xff))]
                    | sBox7[((((r << 1) | (r >>> 31)) & 0x3f) ^ (keyTable[k+15] & 0xff))];
        }

        // Inverse Initial Permutation
        
        t = ((l >>> 4) ^ r) & 0x0f0f0f0f;
        r ^= t;
        l ^= t << 4;
        t = ((r >>> 18) ^ r) & 0x00003333;
        r ^= t ^ (t << 18);
        t = ((l >>> 18) ^ l) & 0x00003333;
        l ^= t ^ (t << 18);
        t = ((r >>> 9) ^ r) & 0x00550055;
        r ^= t ^ (t << 9);
        t = ((l >>> 9) ^ l) & 0x00550055;
        l ^= t ^ (t << 9);
        t = ((r >>> 6) ^ r) & 0x03030303;
        r ^= t ^ (t << 6);
        t = ((l >>> 6) ^ l) & 0x03030303;
        l ^= t ^ (t << 6);
        t = ((r >>> 3) ^ r) & 0x11111111;
        r ^= t ^ (t << 3);
        t = ((l >>> 3) ^ l) & 0x11111111;
        l ^= t ^ (t << 3);

        // r goes to bytes 4 to 7 and l to bytes 0 to 3, big-endian.
        out[p+7] = (byte)r;
        out[p+6] = (byte)(r >>> 8);
        out[p+5] = (byte)(r >>> 16);
        out[p+4] = (byte)(r >>> 24);
        out[p+3] = (byte)l;
        out[p+2] = (byte)(l >>> 8);
        out[p+1] = (byte)(l >>> 16);
        out[p]   = (byte)(l >>> 24);
    }
    
    /**
     * keyTable starts as 128 zero bytes and tableOI is null until an init call.
     */
    JA_DES() {
    }
    
    /**
     * Rejects any non-empty parameter array through setInstantiationParameters.
     */
    JA_DES(int[] parameters) throws JSAFE_InvalidParameterException {
        this();
        setInstantiationParameters(parameters);
    }
    
    
    @Override
    public boolean canWrapKey(boolean configuration) {
        // Returns false whatever configuration is passed; the wrap and unwrap methods below all
        // throw.
        return false;
    }

    
    @Override
    public void clearSensitiveData() {
        // Deregisters keyTable and drops the handle, so a later init registers the table again.
        super.clearSensitiveData();
        JSAFE_Obfuscator.deregister(keyTable, tableOI);
        tableOI = null;
    }
    

    @Override
    public Object clone() throws CloneNotSupportedException {
        JA_DES clonedDES = new JA_DES();
        clonedDES.tableOI = JSAFE_Obfuscator.getObfuscatorItem(
                clonedDES.keyTable = (byte[])JSAFE_Obfuscator.copy(keyTable, tableOI));
        return clonedDES;
    }


    @Override
    public int decryptBlock(byte[] cipher_data, int inOff, byte[] plain_data, int outOff) {
        // Same routine as encryptBlock; decryption works only because decryptInit stored the rows
        // reversed.
        cryptoBlock(cipher_data, inOff, plain_data, outOff);
        return DES_BLOCK_SIZE;
    }


    @Override
    public void decryptInit(JSAFE_SecretKey secret_key, SecureRandom random) throws JSAFE_InvalidKeyException {
        byte[] clearKeyData;
        try {
            // Only a JSAFE_Exception from getSecretKeyData is turned into
            // JSAFE_InvalidKeyException.
            clearKeyData = ((JA_DESKey)secret_key).getSecretKeyData("Clear");
        } catch (JSAFE_Exception jsafe_exception) {
            throw new JSAFE_InvalidKeyException("Invalid key type");
        }
        
        // Forget any previous key.
        if (tableOI != null) {
            // Runs overwrite on the registered table before schedule replaces its contents.
            tableOI.overwrite();
        }
        
        // false makes schedule write the rows in reverse, which turns cryptoBlock into decryption.
        schedule(keyTable, clearKeyData, false);
        
        // The same keyTable array is reused on every init, so it is registered only once.
        if (tableOI == null) {
            tableOI = JSAFE_Obfuscator.register(keyTable);
        }
        tableOI.obfuscate();
        JSAFE_Obfuscator.overwrite(clearKeyData);
    }


    @Override
    protected void finalize() {
        // Runs the same cleanup as an explicit clearSensitiveData call when the object is
        // finalized.
        clearSensitiveData();
    }


    @Override
    public String getAlgorithm() {
        return "DES";
    }


    @Override
    public int getBlockSize() {
        return DES_BLOCK_SIZE;
    }


    @Override
    public byte[] getDERAlgorithmID(JA_FeedbackMode feedback_mode, JA_SymmetricPaddingScheme padding_scheme) throws JSAFE_UnimplementedException {
        // Delegates to JA_DESBER, passing the feedback mode and padding scheme through.
        return JA_DESBER.getDERAlgorithmID(feedback_mode, padding_scheme);
    }


    @Override
    public int[] getInstantiationParameters() {
        // Returns an empty array, matching the only parameters setInstantiationParameters accepts.
        return new int[0];
    }
    
    
    @Override
    public void obfuscate() {
        // Does nothing while no key table is registered.
        if (tableOI != null) {
            tableOI.obfuscate();
        }
    }


    @Override
    public byte[] setAlgorithmBER(byte[] algorithm_id, int off) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        // Delegates parsing to JA_DESBER, passing this instance along with the bytes and offset.
        return JA_DESBER.setAlgorithmBER(this, algorithm_id, off);
    }


    @Override
    public void setInstantiationParameters(int[] parameters) throws JSAFE_InvalidParameterException {
        // Accepts null or an empty array and throws on anything else.
        if ((parameters != null) && (parameters.length != 0)) {
            throw new JSAFE_InvalidParameterException("Expected no algorithm parameters");
        }
    }


    @Override
    public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrapped_key, int off, int partial_data_length, JA_FeedbackMode feedback_mode, JA_SymmetricPaddingScheme padding_scheme) throws JSAFE_InvalidUseException {
        // Always throws; this class has no key-unwrapping support.
        throw new JSAFE_InvalidUseException("Cannot unwrap key.");
    }


    @Override
    public JSAFE_PublicKey unwrapPublicKey(byte[] wrapped_key, int off, int partial_data_length, JA_FeedbackMode feedback_mode, JA_SymmetricPaddingScheme padding_scheme) throws JSAFE_InvalidUseException {
        throw new JSAFE_InvalidUseException("Cannot unwrap key.");
    }


    @Override
    public JSAFE_SecretKey unwrapSecretKey(byte[] wrapped_key, int off, int partial_data_length, boolean key_is_iv, JA_FeedbackMode feedback_mode, JA_SymmetricPaddingScheme padding_scheme) throws JSAFE_InvalidUseException {
        throw new JSAFE_InvalidUseException("Cannot unwrap key.");
    }


    @Override
    public byte[] wrapKey(JSAFE_Key key, boolean key_is_iv, JA_FeedbackMode feedback_mode, JA_SymmetricPaddingScheme padding_scheme) throws JSAFE_InvalidUseException {
        // Always throws, consistent with canWrapKey returning false.
        throw new JSAFE_InvalidUseException("Cannot wrap key.");
    }
    
    
    @Override
    public int encryptBlock(byte[] plain_data, int inOff, byte[] cipher_data, int outOff) {
        // Always returns 8, the number of bytes written to cipher_data.
        cryptoBlock(plain_data, inOff, cipher_data, outOff);
        return DES_BLOCK_SIZE;
    }


    @Override
    public void encryptInit(JSAFE_SecretKey secret_key, SecureRandom random) throws JSAFE_InvalidKeyException {
        byte[] clearKeyData;
        try {
            clearKeyData = ((JA_DESKey)secret_key).getSecretKeyData("Clear");
        } catch (JSAFE_Exception jsafe_exception) {
            throw new JSAFE_InvalidKeyException("Invalid key type");
        }
        
        // Forget any previous key.
        if (tableOI != null) {
            tableOI.overwrite();
        }
        
        // true writes row keyByte at offset keyByte * 8, so cryptoBlock applies the rows in
        // schedule's forward order.
        schedule(keyTable, clearKeyData, true);
        
        if (tableOI == null) {
            tableOI = JSAFE_Obfuscator.register(keyTable);
        }
        tableOI.obfuscate();
        for (int i=0; i<clearKeyData.length; i++) {
            clearKeyData[i] = 0;
        }
    }

    
    // ------------------------------------------------------------------------
    // De-obfuscation and re-obfuscation of the expanded key table
    // ------------------------------------------------------------------------
    
    @Override
    public void deobfuscate() {
        // Does nothing before the first init or after clearSensitiveData, because tableOI is null
        // then.
        if (tableOI != null) {
            tableOI.deobfuscate();
        }
    }
    
    
    // ------------------------------------------------------------------------
    // Serialization plumbing
    // ------------------------------------------------------------------------
    
    
    private void prepareSerialization() {
        if (tableOI != null) {
            tableOI.deobfuscate();
        }
    }
        
    
    private void writeObject(ObjectOutputStream output) throws IOException {
        prepareSerialization();
        output.defaultWriteObject();
        restoreAfterSerialization();
    }
    
    
    /**
     * tableOI is transient and arrives null, so it must be rebuilt after the default read.
     */
    private void readObject(ObjectInputStream input) throws IOException {
        try {
            input.defaultReadObject();
        } catch (Exception e) {
            // Any failure of defaultReadObject is reported as a plain IOException with no message.
            throw new IOException();
        }
        restoreAfterDeserialization();
    }
    
    
    private void restoreAfterDeserialization() {
        if (keyTable == null) return;
        tableOI = JSAFE_Obfuscator.register(keyTable);
        tableOI.obfuscate();
    }
    
    
    private void restoreAfterSerialization() {
        if (tableOI != null) {
            tableOI.obfuscate();
        }
    }
}
