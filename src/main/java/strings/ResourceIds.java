/*
 * Holds the string resource ids for token deletion, expired or missing tokens, invalid parameters,
 * PIN and passcode errors, the PIN label and the web view title. Callers read them from this one
 * class. The private constructor keeps anyone from making an instance.
 */
package strings;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    /**
     * Each field takes the R.string value of the same name, so renaming or removing that resource
     * breaks the build here.
     */
    public static final int deleteTokenErrorTitle = R.string.deleteTokenErrorTitle;
    public static final int deleteTokenFailedMessage = R.string.deleteTokenFailedMessage;
    public static final int deleteTokenMessage = R.string.deleteTokenMessage;
    public static final int deleteTokenTitle = R.string.deleteTokenTitle;
    public static final int expiredTokenMessage = R.string.expiredTokenMessage;
    public static final int invalidParameterMessage = R.string.invalidParameterMessage;
    public static final int invalidPinLengthMessage = R.string.invalidPinLengthMessage;
    public static final int invalidPinMessage = R.string.invalidPinMessage;
    public static final int noTokenMessage = R.string.noTokenMessage;
    public static final int passcodeErrorMessage = R.string.passcodeErrorMessage;
    public static final int pinLabel = R.string.pinLabel;
    public static final int webViewTitle = R.string.webViewTitle;
}
