// Stand-in for the smart-card library's PcscStatusCallback :
// what a client hears about its binding to the PC/SC service.
package com.galrinex.android.pcsclite.client;

public interface PcscStatusCallback {
    void onPcscBound(JniPcscLite pcscLite);

    void onPcscRefused(JniPcscLite pcscLite, String reason, int code);

    void onPcscUnbound();
}
