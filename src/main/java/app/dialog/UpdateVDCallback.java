package app.dialog;

/**
 * Receives the option number chosen in a dialog, 0 on cancel.
 */
public interface UpdateVDCallback {
    void onChoiceSelected(int selectedChoice);
}
