package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

/**
 * The encryption levels an encryption protocol driver offers, as names and as wire values.
 */
public interface CryptoOptions {
    String[] getEncryptionStrings(ResourceBundle bundle);

    int[] getEncryptionValues();
}
