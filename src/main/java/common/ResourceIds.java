package common;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final int cancelLabel = R.string.cancelLabel;
    public static final int confirmLabel = R.string.confirmLabel;
    public static final int noValidCertificatesMessage = R.string.noValidCertificatesMessage;
}
