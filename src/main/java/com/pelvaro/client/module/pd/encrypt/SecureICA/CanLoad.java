/*
 * Decides whether the SecureICA module can load by probing classes in a fixed order:
 * java.security.SecureRandom, the protocol driver class, then the JSAFE secure random class, whose
 * static getInstance("MD5Random", "Java") is called by reflection. Only a missing SecureRandom
 * records a reason for failure, and every other failure simply yields false.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.DetailedCanLoad;

import java.lang.reflect.Method;

public class CanLoad extends DetailedCanLoad {

    private static final String PACKAGE_PREFIX = "com.pelvaro.client.module.pd.encrypt.SecureICA.";

    private static final String PROTOCOL_DRIVER = "SecureICAProtocolDriver";

    private static final String CRYPTO_RNG = "com.rsa.jsafe.JSAFE_SecureRandom";

    private static final String REASON_EXC_SECURITY_CLASS_NOT_FOUND =
        "EXC_SECURITY_CLASS_NOT_FOUND";

    /**
     * Stays null unless the SecureRandom probe fails, and nothing ever resets it.
     */
    private String reason = null;

    @Override
    public String getReasonForFailure() {
        return reason;
    }

    @Override
    public boolean isLoadable() {
        try {

            // try loading java.security.SecureRandom
            try {
                Class.forName("java.security.SecureRandom");
            } catch (Exception e) {
                reason = REASON_EXC_SECURITY_CLASS_NOT_FOUND;
                return false;
            }

            // try loading our SecureICAProtocolDriver
            Class.forName(PACKAGE_PREFIX + PROTOCOL_DRIVER);

            // try loading JSAFE_SecureRandom
            Class modulusClass = Class.forName(CRYPTO_RNG);
            try {
                Class[] classArgs = new Class[]{String.class, String.class};
                Method method =
                    modulusClass.getMethod("getInstance", classArgs);
                // The receiver is null because getInstance is static, and any exception from the
                // lookup or the call lands in the catch below.
                method.invoke(null, ("MD5Random"), ("Java"));
                return true;
            } catch (Exception t) {
                // no usable random number generator
            }
        } catch (ClassNotFoundException cnfe) {} catch (ClassFormatError e) {
            // the class could not be loaded
        }

        // Reached when the driver or JSAFE class is missing or malformed, or the generator cannot
        // be created.
        return false;
    }

}
