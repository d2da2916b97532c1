package com.pelvaro.cck.jsse.ssl;

/**
 * Asks the user for the smart card PIN when the PKCS#11 token needs it.
 */
public interface SmartcardPINCallback {

    String getSmartcardPIN();
}
