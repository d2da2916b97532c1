package app.ui;

import android.app.Activity;

import com.pelvaro.auth.ui.DialogBuilder;

/**
 * Supplies the dialog builder used to create the SDK UI.
 */
public interface UiProvider {

    /**
     * Returns the dialog builder used to display the SDK's activity or dialog.
     *
     * @param parent The Android Activity from which the SDK is requesting a new Dialog to be created
     * @return the dialog builder to use
     */
    DialogBuilder createUi(Activity parent);
}
