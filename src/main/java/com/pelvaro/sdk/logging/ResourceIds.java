/*
 * Non-instantiable class with no members; the private constructor blocks instantiation.
 */
package com.pelvaro.sdk.logging;

public final class ResourceIds {

    private ResourceIds() { }
}
