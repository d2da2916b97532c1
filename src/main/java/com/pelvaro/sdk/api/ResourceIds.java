/*
 * Declares no members, and the private constructor blocks creating instances.
 */
package com.pelvaro.sdk.api;

public final class ResourceIds {
    private ResourceIds() {}
}
