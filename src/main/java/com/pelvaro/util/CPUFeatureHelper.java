/*
 * Answers CPU architecture queries through native methods; the static block loads their library
 * once, when the class is first initialized.
 */
package com.pelvaro.util;

public class CPUFeatureHelper {
    static {
        System.loadLibrary("cpufeaturehelper");
    }

    public native static boolean isX86();
    public native static boolean isARM();
    public native static boolean isARMv7Neon();
    public native static boolean isARMv7();
    public native static boolean isARM64();
    public native static boolean isX64();
    public native static boolean isMIPS();
}
