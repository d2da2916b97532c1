package com.pelvaro.client.hdxcast;

import com.pelvaro.Receiver.R;

/**
 * Texts of the hub's certificate prompt, bound to the values that aapt generates from src/main/res.
 */
public final class CertPromptStrings {
    private CertPromptStrings() {
    }

    public static final int cancelButtonText = R.string.cancelButtonText;
    public static final int neutralButtonText = R.string.neutralButtonText;
    public static final int trustButtonText = R.string.trustButtonText;
    public static final int warningMessage = R.string.warningMessage;
    public static final int warningTitle = R.string.warningTitle;
}
