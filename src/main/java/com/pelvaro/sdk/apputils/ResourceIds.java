/*
 * Declares a final class that has no members and cannot be instantiated.
 */
package com.pelvaro.sdk.apputils;

public final class ResourceIds
{
    private ResourceIds() {
    }
}
