// Stand-in for the JSAFE toolkit's ObfuscatorItem (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// one registered array of key material, masked in memory with a random mask while it is obfuscated.
// JSAFE_Obfuscator registers it; the first commit's JA_RC5Operations32/64 mask and unmask their key tables through it.
package com.rsa.jsafe;

final class ObfuscatorItem {
    private final Object data;
    private final long mask;
    private boolean obfuscated;

    ObfuscatorItem(Object data, long mask, boolean obfuscated) {
        this.data = data;
        this.mask = mask;
        this.obfuscated = obfuscated;
    }

    long getMask() {
        return mask;
    }

    boolean isObfuscated() {
        return obfuscated;
    }

    /** Masking is always on in this stand-in. */
    boolean getPower() {
        return true;
    }

    void obfuscate() {
        if (!obfuscated) {
            flip();
            obfuscated = true;
        }
    }

    void deobfuscate() {
        if (obfuscated) {
            flip();
            obfuscated = false;
        }
    }

    void overwrite() {
        JSAFE_Obfuscator.overwrite(data);
        obfuscated = false;
    }

    private void flip() {
        if (data instanceof byte[]) {
            byte[] bytes = (byte[]) data;
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= (byte) (mask >>> ((i & 7) * 8));
            }
        } else if (data instanceof int[]) {
            int[] words = (int[]) data;
            for (int i = 0; i < words.length; i++) {
                words[i] ^= (int) (mask >>> ((i & 1) * 32));
            }
        } else if (data instanceof long[]) {
            long[] words = (long[]) data;
            for (int i = 0; i < words.length; i++) {
                words[i] ^= mask;
            }
        }
    }
}
