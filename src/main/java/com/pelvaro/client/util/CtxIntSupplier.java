/*
 * Supplier of an int. Const returns a fixed value, and Event holds a volatile value that set
 * replaces and reports to an optional listener.
 */
package com.pelvaro.client.util;

public interface CtxIntSupplier {
    int getAsInt();

    class Const implements CtxIntSupplier {
        public Const(int val) {
            this.m_val = val;
        }

        public int getAsInt() {
            return m_val;
        }

        private final int m_val;
    }

    class Event implements CtxIntSupplier {
        public int getAsInt() {
            return m_value;
        }

        /**
         * Stores and notifies even when the value is unchanged, and only the return value shows a
         * change: set(3) on 3 returns false, yet the listener still gets (3, 3).
         */
        public boolean set(int newValue) {
            int previousValue = m_value;
            boolean z = newValue != previousValue;
            m_value = newValue;
            // The listener is read once, so a concurrent reset to null cannot slip between the
            // check and the call.
            Listener listener = m_listener;
            if (listener != null) {
                listener.onSet(newValue, previousValue);
            }
            return z;
        }

        private volatile int m_value;
        public volatile Listener m_listener;

        public static interface Listener {
            void onSet(int value, int previousValue);
        }
    }
}
