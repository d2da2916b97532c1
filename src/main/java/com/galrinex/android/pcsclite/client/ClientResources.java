package com.galrinex.android.pcsclite.client;

/**
 * Resource ids held as mutable ints; each stays 0 until something assigns it.
 */
public final class ClientResources {
    private ClientResources() {
    } // no instances

    /**
     * Drawable resources
     */
    public static final class drawable {
        private drawable() {
        } // no instances

        /**
         * Default 0 until set.
         */
        public static int ic_launcher;
    }

    /**
     * Layout resources
     */
    public static final class layout {
        private layout() {
        } // no instances

        public static int main;
    }

    /**
     * String resources
     */
    public static final class string {
        private string() {
        } // no instances

        public static int app_name;
        public static int hello;
    }
}
