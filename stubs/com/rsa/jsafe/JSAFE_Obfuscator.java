// Stand-in for the JSAFE toolkit's JSAFE_Obfuscator (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// keeps key material (byte[], int[] or long[]) masked in memory between uses and wipes it when done. Each
// registered array has one ObfuscatorItem; a copy keeps the original's mask and state. Used by the first
// commit's JA_RC5Operations32/64.
package com.rsa.jsafe;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

final class JSAFE_Obfuscator {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Object, WeakReference<ObfuscatorItem>> ITEMS = new WeakHashMap<>();

    private JSAFE_Obfuscator() {
    }

    static ObfuscatorItem register(Object data) {
        return register(data, RANDOM.nextLong(), false);
    }

    private static synchronized ObfuscatorItem register(Object data, long mask, boolean obfuscated) {
        ObfuscatorItem item = new ObfuscatorItem(data, mask, obfuscated);
        ITEMS.put(data, new WeakReference<>(item));
        return item;
    }

    static synchronized ObfuscatorItem getObfuscatorItem(Object data) {
        WeakReference<ObfuscatorItem> item = data == null ? null : ITEMS.get(data);
        return item == null ? null : item.get();
    }

    /** Copies the array as it is stored; the copy is registered with the same mask and state. */
    static Object copy(Object data, ObfuscatorItem item) {
        Object copy = data instanceof byte[] ? ((byte[]) data).clone()
                : data instanceof int[] ? ((int[]) data).clone()
                : data instanceof long[] ? ((long[]) data).clone() : data;
        if (item != null && copy != null) {
            register(copy, item.getMask(), item.isObfuscated());
        }
        return copy;
    }

    /** Wipes the array and forgets its item. */
    static void deregister(Object data, ObfuscatorItem item) {
        overwrite(data);
        synchronized (JSAFE_Obfuscator.class) {
            if (data != null) {
                ITEMS.remove(data);
            }
        }
    }

    static void deregisterOrOverwrite(Object data, ObfuscatorItem item) {
        deregister(data, item);
    }

    static void overwrite(Object data) {
        if (data instanceof byte[]) {
            Arrays.fill((byte[]) data, (byte) 0);
        } else if (data instanceof int[]) {
            Arrays.fill((int[]) data, 0);
        } else if (data instanceof long[]) {
            Arrays.fill((long[]) data, 0L);
        }
    }
}
