package sharedresources;

import com.pelvaro.Receiver.R;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class SharedStringIds {
    private SharedStringIds() {
    }

    public static final int chooseApplication = R.string.chooseApplication;
    public static final int featureRequestGuidelines = R.string.featureRequestGuidelines;
    public static final int feedbackSubject = R.string.feedbackSubject;
    public static final int storageUnavailable = R.string.storageUnavailable;
}
