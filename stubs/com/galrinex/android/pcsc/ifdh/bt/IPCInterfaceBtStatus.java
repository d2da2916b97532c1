// Stand-in for the smart-card library's IPCInterfaceBtStatus: its native side reports the version of
// the library's OpenSSL module, which is native and not rebuilt here, so there is no version to give.
package com.galrinex.android.pcsc.ifdh.bt;

public class IPCInterfaceBtStatus {
    public static String nativeOpenSslVersion() {
        return "(not available)";
    }
}
