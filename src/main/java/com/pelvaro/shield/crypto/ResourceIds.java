/*
 * Holds static int resource identifiers grouped by kind, color and string, in nested classes whose
 * private constructors, like the outer one, keep them from being instantiated.
 */
package com.pelvaro.shield.crypto;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class color {
        private color() {
        }

        /**
         * These fields are not final, so their values can be reassigned at run time.
         */
        public static int black = 2131100211;
        public static int purple_200 = 2131101043;
        public static int purple_500 = 2131101045;
        public static int purple_700 = 2131101046;
        public static int teal_200 = 2131101082;
        public static int teal_700 = 2131101083;
        public static int white = 2131101097;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2132017516;
    }
}
