package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

/**
 * The levels of the basic (XOR) encryption driver, used when the RC5 driver can't be loaded.
 */
public class XOROptions implements CryptoOptions {

    private static final int[] ENCRYPTION_VALUES = {
            0,
            1
    };

    public final String[] getEncryptionStrings(ResourceBundle bundle) {
        return new String[] {
                bundle.getString("ENCRYPTION_NONE"),
                bundle.getString("ENCRYPTION_BASIC")
        };
    }

    public final int[] getEncryptionValues() {
        return ENCRYPTION_VALUES;
    }
}
