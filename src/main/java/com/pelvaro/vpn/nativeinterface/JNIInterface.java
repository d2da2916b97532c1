/*
 * Declares one static native method that takes a descriptor, buffer, size and timeout and returns
 * an int.
 */
package com.pelvaro.vpn.nativeinterface;

public class JNIInterface {
    JNIInterface() {
    }

    public static native int readFromInterface(int fd, byte[] buf, int size, int timeout);
}
