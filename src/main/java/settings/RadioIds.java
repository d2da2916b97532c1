package settings;

/**
 * View and item ids that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class RadioIds {
    private RadioIds() {
    }

    public static final int choiceGroup = R.id.choiceGroup;
    public static final int choiceOneButton = R.id.choiceOneButton;
    public static final int choiceThreeButton = R.id.choiceThreeButton;
    public static final int choiceTwoButton = R.id.choiceTwoButton;
    public static final int choiceZeroButton = R.id.choiceZeroButton;
    public static final int oldPromptText = R.id.oldPromptText;
    public static final int progress_bar = R.id.progress_bar;
    public static final int promptText = R.id.promptText;
    public static final int rememberCheckBox = R.id.rememberCheckBox;
}
