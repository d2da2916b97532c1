package com.pelvaro.client.module;

public class CPUFeatureHelper {
    static {
        // Loading happens once when the class is initialised; the native queries fail if the
        // library is missing.
        System.loadLibrary("cpufeaturehelper");
    }

    public native static boolean isX86();
    public native static boolean isARM();
    public native static boolean isARMv7Neon();
}
