/*
 * String resource ids for dialog titles, buttons and messages, kept as named constants so that
 * callers refer to them here and not to R directly. The fields are ids to pass to getString or
 * similar, not the text itself.
 */
package settings;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class Defaults {
    /**
     * The private constructor keeps the holder from being instantiated.
     */
    private Defaults() {
    }

    /**
     * Similar-looking pairs such as cancelButton and cancelLabel, or okButtonLabel and okLabel,
     * point to separate resources, so editing one text leaves the other unchanged.
     */
    public static final int cancelButton = R.string.cancelButton;
    public static final int cancelLabel = R.string.cancelLabel;
    public static final int confirmButton = R.string.confirmButton;
    public static final int defaultTypeMessage = R.string.defaultTypeMessage;
    public static final int dialogTitle = R.string.dialogTitle;
    public static final int errorButtonLabel = R.string.errorButtonLabel;
    public static final int firstTypeMessage = R.string.firstTypeMessage;
    public static final int negativeButtonText = R.string.negativeButtonText;
    public static final int negativeLabel = R.string.negativeLabel;
    public static final int newCdmTitle = R.string.newCdmTitle;
    public static final int okButtonLabel = R.string.okButtonLabel;
    public static final int okLabel = R.string.okLabel;
    /**
     * The old and new prompt and title ids are separate entries; each dialog picks its own set.
     */
    public static final int oldCdmPrompt = R.string.oldCdmPrompt;
    public static final int oldCdmTitle = R.string.oldCdmTitle;
    public static final int optionMessage = R.string.optionMessage;
    public static final int positiveButtonText = R.string.positiveButtonText;
    public static final int positiveLabel = R.string.positiveLabel;
    public static final int secondTypeMessage = R.string.secondTypeMessage;
    public static final int settingsButton = R.string.settingsButton;
    public static final int thirdTypeMessage = R.string.thirdTypeMessage;
    public static final int warningIcon = R.string.warningIcon;
}
