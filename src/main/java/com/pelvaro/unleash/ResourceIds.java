/*
 * Holds a generated integer resource identifier under a nested string holder.
 */
package com.pelvaro.unleash;

public final class ResourceIds {
    private ResourceIds() {}

    public static final class string {
        public static int globalstoreguid = 2132018014;

        private string() {}
    }
}
