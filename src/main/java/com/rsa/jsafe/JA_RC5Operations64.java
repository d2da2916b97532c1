package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class JA_RC5Operations64 extends JA_RCOperations implements Cloneable, Serializable {

    private static final long MAGIC_P64 = -5196783011329398165L;
    private static final long MAGIC_Q64 = -7046029254386353131L;

    /**
     * Entries 0 and 1 are added to the block before the rounds, and each later pair (2i, 2i+1)
     * serves round i.
     */
    private long[] keyTable;
    private int keyTableSize;
    /**
     * These hold the block halves during a call and serve as mixing registers in RCInit; they keep
     * their last values until clearSensitiveData sets them to zero.
     */
    private long A = 0L;
    private long B = 0L;
    /**
     * Not serialized; it is null before the first RCInit, after clearSensitiveData, and after
     * deserialization until restoreAfterDeserialization registers a new item.
     */
    private transient ObfuscatorItem tableOI;

    JA_RC5Operations64(int rounds) {
        // Example: 12 rounds give 26 longs, of which 24 are used inside the round loop.
        int tableSize = 2 * rounds + 2;
        keyTable = new long[tableSize];
        keyTableSize = tableSize;
    }

    /**
     * Called only from clone, which assigns every field itself.
     */
    private JA_RC5Operations64() {
    }

    private void prepareSerialization() {
        if (tableOI != null) {
            tableOI.deobfuscate();
        }
    }

    private void readObject(ObjectInputStream stream)
            throws IOException {
        try {
            stream.defaultReadObject();
        } catch (Exception e) {
            throw new IOException();
        }
        restoreAfterDeserialization();
    }

    private void restoreAfterDeserialization() {
        if (keyTable == null) {
            return;
        }
        // tableOI is transient and arrives null, so the restored array is registered as a new
        // item.
        tableOI = JSAFE_Obfuscator.register(keyTable);
        tableOI.obfuscate();
    }

    private void restoreAfterSerialization() {
        if (tableOI != null) {
            tableOI.obfuscate();
        }
    }

    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        prepareSerialization();
        stream.defaultWriteObject();
        restoreAfterSerialization();
    }

    void RCDecrypt(byte input[], int inputOffset, byte output[], int outputOffset) {
        // Each byte is masked to a long before shifting so that sign extension cannot spread into
        // the higher bytes; input[inputOffset..+7] becomes A and the next 8 bytes become B.
        A = input[inputOffset] & 0xffL;
        A += (input[inputOffset + 1] & 0xffL) << 8;
        A += (input[inputOffset + 2] & 0xffL) << 16;
        A += (input[inputOffset + 3] & 0xffL) << 24;
        A += (input[inputOffset + 4] & 0xffL) << 32;
        A += (input[inputOffset + 5] & 0xffL) << 40;
        A += (input[inputOffset + 6] & 0xffL) << 48;
        A += (input[inputOffset + 7] & 0xffL) << 56;
        B = input[inputOffset + 8] & 0xffL;
        B += (input[inputOffset + 9] & 0xffL) << 8;
        B += (input[inputOffset + 10] & 0xffL) << 16;
        B += (input[inputOffset + 11] & 0xffL) << 24;
        B += (input[inputOffset + 12] & 0xffL) << 32;
        B += (input[inputOffset + 13] & 0xffL) << 40;
        B += (input[inputOffset + 14] & 0xffL) << 48;
        B += (input[inputOffset + 15] & 0xffL) << 56;
        // Undoes the rounds last to first: with 26 words, index runs 25, 23, ..., 3.
        for (int index = keyTableSize - 1; index > 2; index -= 2) {
            long value = B - keyTable[index];
            long shift = A & 0x3fL;
            // Rotates right by the low 6 bits of A. When shift is 0, the left shift count 64 is
            // taken mod 64 by Java, so value passes through unchanged.
            B = A ^ (value << (int) (64L - shift) | value >>> (int) shift);
            value = A - keyTable[index - 1];
            shift = B & 0x3fL;
            A = B ^ (value << (int) (64L - shift) | value >>> (int) shift);
        }

        // Subtracts the two words RCEncrypt added before its first round, which completes the
        // inverse.
        B -= keyTable[1];
        A -= keyTable[0];
        long word = A;
        // Writes A and then B back little-endian, 16 bytes from outputOffset; the output may be
        // the same array as the input because all input bytes were read first.
        output[outputOffset] = (byte) (int) (word & 0xffL);
        output[outputOffset + 1] = (byte) (int) (word >>> 8 & 0xffL);
        output[outputOffset + 2] = (byte) (int) (word >>> 16 & 0xffL);
        output[outputOffset + 3] = (byte) (int) (word >>> 24 & 0xffL);
        output[outputOffset + 4] = (byte) (int) (word >>> 32 & 0xffL);
        output[outputOffset + 5] = (byte) (int) (word >>> 40 & 0xffL);
        output[outputOffset + 6] = (byte) (int) (word >>> 48 & 0xffL);
        output[outputOffset + 7] = (byte) (int) (word >>> 56 & 0xffL);
        word = B;
        output[outputOffset + 8] = (byte) (int) (word & 0xffL);
        output[outputOffset + 9] = (byte) (int) (word >>> 8 & 0xffL);
        output[outputOffset + 10] = (byte) (int) (word >>> 16 & 0xffL);
        output[outputOffset + 11] = (byte) (int) (word >>> 24 & 0xffL);
        output[outputOffset + 12] = (byte) (int) (word >>> 32 & 0xffL);
        output[outputOffset + 13] = (byte) (int) (word >>> 40 & 0xffL);
        output[outputOffset + 14] = (byte) (int) (word >>> 48 & 0xffL);
        output[outputOffset + 15] = (byte) (int) (word >>> 56 & 0xffL);
    }

    void RCEncrypt(byte input[], int inputOffset, byte output[], int outputOffset) {
        A = input[inputOffset] & 0xffL;
        A += (input[inputOffset + 1] & 0xffL) << 8;
        A += (input[inputOffset + 2] & 0xffL) << 16;
        A += (input[inputOffset + 3] & 0xffL) << 24;
        A += (input[inputOffset + 4] & 0xffL) << 32;
        A += (input[inputOffset + 5] & 0xffL) << 40;
        A += (input[inputOffset + 6] & 0xffL) << 48;
        A += (input[inputOffset + 7] & 0xffL) << 56;
        B = input[inputOffset + 8] & 0xffL;
        B += (input[inputOffset + 9] & 0xffL) << 8;
        B += (input[inputOffset + 10] & 0xffL) << 16;
        B += (input[inputOffset + 11] & 0xffL) << 24;
        B += (input[inputOffset + 12] & 0xffL) << 32;
        B += (input[inputOffset + 13] & 0xffL) << 40;
        B += (input[inputOffset + 14] & 0xffL) << 48;
        B += (input[inputOffset + 15] & 0xffL) << 56;
        // The first two table words are added once before the loop; the loop starts at index 2.
        A += keyTable[0];
        B += keyTable[1];
        for (int index = 2; index < keyTableSize; index += 2) {
            A = A ^ B;
            long shift = B & 0x3fL;
            // Left rotation by the low 6 bits of B, depending on the data; a shift of 0 leaves A
            // unchanged for the same mod-64 reason as in RCDecrypt.
            A = A << (int) shift | A >>> (int) (64L - shift);
            A += keyTable[index];
            B = B ^ A;
            shift = A & 0x3fL;
            B = B << (int) shift | B >>> (int) (64L - shift);
            B += keyTable[index + 1];
        }

        long word = A;
        output[outputOffset] = (byte) (int) (word & 0xffL);
        output[outputOffset + 1] = (byte) (int) (word >>> 8 & 0xffL);
        output[outputOffset + 2] = (byte) (int) (word >>> 16 & 0xffL);
        output[outputOffset + 3] = (byte) (int) (word >>> 24 & 0xffL);
        output[outputOffset + 4] = (byte) (int) (word >>> 32 & 0xffL);
        output[outputOffset + 5] = (byte) (int) (word >>> 40 & 0xffL);
        output[outputOffset + 6] = (byte) (int) (word >>> 48 & 0xffL);
        output[outputOffset + 7] = (byte) (int) (word >>> 56 & 0xffL);
        word = B;
        output[outputOffset + 8] = (byte) (int) (word & 0xffL);
        output[outputOffset + 9] = (byte) (int) (word >>> 8 & 0xffL);
        output[outputOffset + 10] = (byte) (int) (word >>> 16 & 0xffL);
        output[outputOffset + 11] = (byte) (int) (word >>> 24 & 0xffL);
        output[outputOffset + 12] = (byte) (int) (word >>> 32 & 0xffL);
        output[outputOffset + 13] = (byte) (int) (word >>> 40 & 0xffL);
        output[outputOffset + 14] = (byte) (int) (word >>> 48 & 0xffL);
        output[outputOffset + 15] = (byte) (int) (word >>> 56 & 0xffL);
    }

    void RCInit(byte key[], int keyOffset, int keyLength) {
        if (tableOI != null) {
            // When the object is keyed again, the previous schedule is overwritten before the
            // table is rebuilt.
            tableOI.overwrite();
        }
        // Number of 64-bit key words, rounded up, with at least one so a zero-length key still has
        // a word to mix. For example, 20 bytes give 3 words.
        int wordCount = keyLength != 0 ? (keyLength + 7) / 8 : 1;
        long keyWords[] = new long[wordCount];
        int wordIndex = 0;
        // Packs whole 8-byte groups little-endian; for 20 bytes this fills words 0 and 1 and
        // leaves 4 bytes.
        for (; keyLength >= 8; keyLength -= 8) {
            keyWords[wordIndex] += key[keyOffset] & 0xffL;
            keyWords[wordIndex] += (key[keyOffset + 1] & 0xffL) << 8;
            keyWords[wordIndex] += (key[keyOffset + 2] & 0xffL) << 16;
            keyWords[wordIndex] += (key[keyOffset + 3] & 0xffL) << 24;
            keyWords[wordIndex] += (key[keyOffset + 4] & 0xffL) << 32;
            keyWords[wordIndex] += (key[keyOffset + 5] & 0xffL) << 40;
            keyWords[wordIndex] += (key[keyOffset + 6] & 0xffL) << 48;
            // The mask is applied as a long, so the top byte lands in bits 56 to 63 without sign
            // bits above it.
            keyWords[wordIndex] += (0xffL & (long) key[keyOffset + 7]) << 56;
            wordIndex++;
            keyOffset += 8;
        }

        // Puts the 1 to 7 remaining bytes into the low end of the next word in order and leaves
        // its upper bytes zero.
        for (int bitShift = 0; keyLength > 0; bitShift += 8) {
            keyWords[wordIndex] += (key[keyOffset] & 0xffL) << bitShift;
            keyLength--;
            keyOffset++;
        }

        // Fills the table from a fixed start value plus a fixed step per entry, independent of the
        // key.
        keyTable[0] = MAGIC_P64;
        for (int index = 1; index < keyTableSize; index++) {
            keyTable[index] = keyTable[index - 1] + MAGIC_Q64;
        }

        // Mix the secret key words into the table
        A = B = 0L;
        int tableIndex = 0;
        wordIndex = 0;
        int rounds;
        // Three passes over the longer array: 26 table words and 3 key words give 78 steps, while
        // a 40-word key with the same table gives 120.
        if (wordCount > keyTableSize) {
            rounds = wordCount * 3;
        } else {
            rounds = keyTableSize * 3;
        }
        for (; rounds > 0; rounds--) {
            // Adds A and B into the current table word and rotates it left by 3; then adds A+B
            // into the current key word and rotates it left by (A+B) mod 64. The indexes wrap
            // separately, so table and key cycles need not line up.
            keyTable[tableIndex] = A = A + B + keyTable[tableIndex];
            keyTable[tableIndex] = A = A << 3 | A >>> 61;
            long sum = A + B;
            keyWords[wordIndex] = B = keyWords[wordIndex] + sum;
            int shift = (int) (sum & 63L);
            keyWords[wordIndex] = B = B << shift | B >>> 64 - shift;
            tableIndex++;
            if (tableIndex >= keyTableSize) {
                tableIndex = 0;
            }
            if (++wordIndex >= wordCount) {
                wordIndex = 0;
            }
        }

        // A single item per instance is kept; after re-keying, the existing registration covers
        // the rebuilt table.
        if (tableOI == null) {
            tableOI = JSAFE_Obfuscator.register(keyTable);
        }
        tableOI.obfuscate();
        // Clears the temporary key words once they have been folded into the table.
        JSAFE_Obfuscator.overwrite(keyWords);
    }

    void clearSensitiveData() {
        // The parent's clearing runs first, then the table is deregistered. With tableOI null, a
        // later RCInit skips the overwrite and registers again.
        super.clearSensitiveData();
        JSAFE_Obfuscator.deregister(keyTable, tableOI);
        tableOI = null;
        A = 0L;
        B = 0L;
    }

    public Object clone()
            throws CloneNotSupportedException {
        JA_RC5Operations64 copy = new JA_RC5Operations64();
        copy.keyTable = null;
        if (keyTable != null) {
            copy.keyTable = (long[]) JSAFE_Obfuscator.copy(keyTable, tableOI);
        }
        copy.tableOI = JSAFE_Obfuscator.getObfuscatorItem(copy.keyTable);
        copy.A = A;
        copy.B = B;
        copy.keyTableSize = keyTableSize;
        return copy;
    }

    void deobfuscate() {
        if (tableOI != null) {
            tableOI.deobfuscate();
        }
    }

    void obfuscate() {
        if (tableOI != null) {
            tableOI.obfuscate();
        }
    }
}
