package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.pd.encrypt.CryptoOptions;

import java.util.ResourceBundle;

public class DHRC5Options implements CryptoOptions {
    
    /** Encryption level option values, in the order of getEncryptionStrings() */
    private static final int[] ENCRYPTION_VALUES = {
            0,
            1,
            2,
            5
    };

    /** The default encryption level */
    public static final int DEFAULT_LEVEL = ENCRYPTION_VALUES[0];
    
    /**
     * Return the encryption options for this protocol driver.
     *
     * @param bundle   The language specific resource bundle to use.
     */
    public final String[] getEncryptionStrings(ResourceBundle bundle) {
        // A missing key makes ResourceBundle.getString throw MissingResourceException.
        String[] options = {
                bundle.getString("ENCRYPTION_NONE"),
                bundle.getString("ENCRYPTION_BASIC"),
                bundle.getString("ENCRYPTION_RC5_128_LOGIN"),
                bundle.getString("ENCRYPTION_RC5_128")
        };
        return options;
    }

    /**
     * Return the encryption level values for this protocol driver.
     */
    public final int[] getEncryptionValues() {
        return ENCRYPTION_VALUES;
    }
    
    
    /** Returns the Diffie-Hellman constants for the given level. */
    DiffieHellmanConstants getConstants(byte level) {
            // The level is ignored, and every level gets the same constants.
            return new DomesticDHConstants();
    }

}
