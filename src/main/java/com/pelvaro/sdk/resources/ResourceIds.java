/*
 * Holds no members; the private constructor prevents any instance.
 */
package com.pelvaro.sdk.resources;

public final class ResourceIds {
    private ResourceIds() {
    }
}
