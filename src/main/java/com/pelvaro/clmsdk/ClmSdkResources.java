/*
 * Declares an empty final class whose private constructor blocks instantiation and subclassing.
 */
package com.pelvaro.clmsdk;

public final class ClmSdkResources
{
    private ClmSdkResources()
    {
        super();
    }
}
