/*
 * Declares an empty final class whose private constructor blocks instances.
 */
package com.pelvaro.sdk.featureflag;

public final class ResourceIds {

    private ResourceIds() {}
}
