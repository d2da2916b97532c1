package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class JA_RC5Operations32 extends JA_RCOperations implements Cloneable, Serializable {

    private static final int MAGIC_P32 = -0x481eae9d;
    private static final int MAGIC_Q32 = -0x61c88647;

    /**
     * Holds 2*rounds+2 words: entries 0 and 1 are added to the block before the rounds, and each
     * later pair serves one round.
     */
    private int[] keyTable; // Expanded key schedule
    private int keyTableSize;
    /**
     * A and B hold the block halves during a call, and RCInit reuses them as its mixing registers;
     * they keep their last values until clearSensitiveData zeroes them.
     */
    private int A = 0;
    private int B = 0;
    /**
     * Transient, so it is null after deserialization until restoreAfterDeserialization registers a
     * new item; it is also null before the first RCInit and after clearSensitiveData.
     */
    private transient ObfuscatorItem tableOI;

    JA_RC5Operations32(int rounds) {
        // Example: 12 rounds give a table of 26 words.
        int tableSize = 2 * rounds + 2;
        keyTable = new int[tableSize];
        keyTableSize = tableSize;
    }

    /**
     * Called only from clone, which sets every field itself, so no table is allocated here.
     */
    private JA_RC5Operations32() {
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
        // A new item is needed because tableOI is transient and comes back null.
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
        A = input[inputOffset] & 0xff;
        A += (input[inputOffset + 1] & 0xff) << 8;
        A += (input[inputOffset + 2] & 0xff) << 16;
        A += (input[inputOffset + 3] & 0xff) << 24;
        B = input[inputOffset + 4] & 0xff;
        B += (input[inputOffset + 5] & 0xff) << 8;
        B += (input[inputOffset + 6] & 0xff) << 16;
        B += (input[inputOffset + 7] & 0xff) << 24;
        // Undoes the rounds in reverse order: with 26 words, index runs 25, 23, ..., 3, so each
        // pass uses the pair (index-1, index) that the matching encrypt round added.
        for (int index = keyTableSize - 1; index > 2; index -= 2) {
            int value = B - keyTable[index];
            int shift = A & 0x1f;
            // Rotates right by the low 5 bits of A; when shift is 0, Java takes the shift count 32
            // mod 32, so the value passes through unchanged instead of becoming 0.
            B = A ^ (value << 32 - shift | value >>> shift);
            value = A - keyTable[index - 1];
            shift = B & 0x1f;
            A = B ^ (value << 32 - shift | value >>> shift);
        }

        // Removes the two words that RCEncrypt added before its first round, which is the last
        // step of decryption.
        B -= keyTable[1];
        A -= keyTable[0];
        int word = A;
        output[outputOffset] = (byte) (word & 0xff);
        output[outputOffset + 1] = (byte) (word >>> 8 & 0xff);
        output[outputOffset + 2] = (byte) (word >>> 16 & 0xff);
        output[outputOffset + 3] = (byte) (word >>> 24 & 0xff);
        word = B;
        output[outputOffset + 4] = (byte) (word & 0xff);
        output[outputOffset + 5] = (byte) (word >>> 8 & 0xff);
        output[outputOffset + 6] = (byte) (word >>> 16 & 0xff);
        output[outputOffset + 7] = (byte) (word >>> 24 & 0xff);
    }

    void RCEncrypt(byte input[], int inputOffset, byte output[], int outputOffset) {
        A = input[inputOffset] & 0xff;
        A += (input[inputOffset + 1] & 0xff) << 8;
        A += (input[inputOffset + 2] & 0xff) << 16;
        A += (input[inputOffset + 3] & 0xff) << 24;
        B = input[inputOffset + 4] & 0xff;
        B += (input[inputOffset + 5] & 0xff) << 8;
        B += (input[inputOffset + 6] & 0xff) << 16;
        B += (input[inputOffset + 7] & 0xff) << 24;
        // The first two table words are added before any round and are not used again in the loop.
        A += keyTable[0];
        B += keyTable[1];
        // One iteration per round, using the table pair (index, index+1); 26 words give 12
        // iterations.
        for (int index = 2; index < keyTableSize; index += 2) {
            A = A ^ B;
            int shift = B & 0x1f;
            // Data-dependent left rotation by the low 5 bits of B; a shift of 0 leaves A unchanged
            // for the same mod-32 reason as in RCDecrypt.
            A = A << shift | A >>> 32 - shift;
            A += keyTable[index];
            B = B ^ A;
            shift = A & 0x1f;
            B = B << shift | B >>> 32 - shift;
            B += keyTable[index + 1];
        }

        int word = A;
        output[outputOffset] = (byte) (word & 0xff);
        output[outputOffset + 1] = (byte) (word >>> 8 & 0xff);
        output[outputOffset + 2] = (byte) (word >>> 16 & 0xff);
        output[outputOffset + 3] = (byte) (word >>> 24 & 0xff);
        word = B;
        output[outputOffset + 4] = (byte) (word & 0xff);
        output[outputOffset + 5] = (byte) (word >>> 8 & 0xff);
        output[outputOffset + 6] = (byte) (word >>> 16 & 0xff);
        output[outputOffset + 7] = (byte) (word >>> 24 & 0xff);
    }

    void RCInit(byte key[], int keyOffset, int keyLength) {
        if (tableOI != null) {
            // When the object is keyed again, the old schedule is overwritten before the new one
            // is built.
            tableOI.overwrite();
        }
        // Number of 32-bit key words, rounded up, with at least one so an empty key still has a
        // word to mix. For example, 10 bytes give 3 words.
        int wordCount = keyLength != 0 ? (keyLength + 3) / 4 : 1;
        int keyWords[] = new int[wordCount];
        int wordIndex = 0;
        // Packs whole 4-byte groups little-endian; for 10 bytes this fills words 0 and 1 and
        // leaves 2 bytes.
        for (; keyLength >= 4; keyLength -= 4) {
            keyWords[wordIndex] += key[keyOffset] & 0xff;
            keyWords[wordIndex] += (key[keyOffset + 1] & 0xff) << 8;
            keyWords[wordIndex] += (key[keyOffset + 2] & 0xff) << 16;
            keyWords[wordIndex] += (key[keyOffset + 3] & 0xff) << 24;
            wordIndex++;
            keyOffset += 4;
        }

        // Places the 1 to 3 leftover bytes at the low end of the next word and leaves its high
        // bytes zero.
        for (int bitShift = 0; keyLength > 0; bitShift += 8) {
            keyWords[wordIndex] += (key[keyOffset] & 0xff) << bitShift;
            keyLength--;
            keyOffset++;
        }

        // Fills the table from a fixed start value plus a fixed step per entry, before any key
        // material enters.
        keyTable[0] = MAGIC_P32;
        for (int index = 1; index < keyTableSize; index++) {
            keyTable[index] = keyTable[index - 1] + MAGIC_Q32;
        }

        // Mix the secret key words into the table
        A = B = 0;
        int tableIndex = 0;
        wordIndex = 0;
        int rounds;
        // Runs three passes over the longer of the two arrays: 26 table words and 3 key words give
        // 78 steps, so each table word is mixed three times.
        if (wordCount > keyTableSize) {
            rounds = wordCount * 3;
        } else {
            rounds = keyTableSize * 3;
        }
        for (; rounds > 0; rounds--) {
            // Each step adds A and B into one table word and rotates it left by 3, then adds the
            // new A+B into one key word and rotates it left by (A+B) mod 32. The two indexes wrap
            // independently.
            keyTable[tableIndex] = A = A + B + keyTable[tableIndex];
            keyTable[tableIndex] = A = A << 3 | A >>> 29;
            int sum = A + B;
            keyWords[wordIndex] = B = keyWords[wordIndex] + sum;
            keyWords[wordIndex] = B = B << (sum & 0x1f) | B >>> 32 - (sum & 0x1f);
            tableIndex++;
            if (tableIndex >= keyTableSize) {
                tableIndex = 0;
            }
            if (++wordIndex >= wordCount) {
                wordIndex = 0;
            }
        }

        // The item is registered once and reused when the object is keyed again.
        if (tableOI == null) {
            tableOI = JSAFE_Obfuscator.register(keyTable);
        }
        tableOI.obfuscate();
        // Wipes the temporary key words once their content has been mixed into the table.
        JSAFE_Obfuscator.overwrite(keyWords);
    }

    void clearSensitiveData() {
        // With tableOI null, a later RCInit skips the overwrite step and registers a new item.
        JSAFE_Obfuscator.deregister(keyTable, tableOI);
        tableOI = null;
        A = 0;
        B = 0;
    }

    public Object clone()
            throws CloneNotSupportedException {
        JA_RC5Operations32 copy = new JA_RC5Operations32();
        copy.keyTable = null;
        if (keyTable != null) {
            copy.keyTable = (int[]) JSAFE_Obfuscator.copy(keyTable, tableOI);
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
