package com.pelvaro.sdk.googleanalytics;

// Empty placeholder class; not instantiable.
public final class ResourceStub {

    /**
     * Private constructor so no instance can be created.
     */
    private ResourceStub() {}

}
