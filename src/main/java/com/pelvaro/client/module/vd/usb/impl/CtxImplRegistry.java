package com.pelvaro.client.module.vd.usb.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names the USB implementations CtxUsbContext can build: "android" for the platform USB manager and
 * "chrome" for ChromeOS.
 */
public final class CtxImplRegistry {
    private static final Map<String, Class<? extends CtxUsb>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    private CtxImplRegistry() {
    }

    public static void initializeRegistry() {
        IMPLEMENTATIONS.put("android", CtxUsbAndroidImpl.class);
        IMPLEMENTATIONS.put("chrome", CtxUsbChromeImpl.class);
    }

    /**
     * Returns the class registered under the name; an unknown name throws.
     */
    public static Class<? extends CtxUsb> tryResolveUsbImplInstance(String name) {
        Class<? extends CtxUsb> implementation = IMPLEMENTATIONS.get(name);
        if (implementation == null) {
            throw new IllegalArgumentException("No USB implementation registered as " + name);
        }
        return implementation;
    }
}
