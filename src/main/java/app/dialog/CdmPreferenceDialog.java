/*
 * Shows a prompt with four radio choices numbered 0 to 3 and reports the chosen number to
 * choiceListener. With cdmEnabled false, or a message that is null or "*", the old prompt shows
 * without the remember checkbox, and with cdmEnabled false a radio tap finishes at once. With
 * cdmEnabled true the dialog cannot be cancelled and offers confirm and cancel buttons, and
 * confirm also stores the choice through dbUpdater when remember is checked. finishWithChoice ends
 * the flow: it asks for all-files access for choices 1 and 2, notifies the listener and dismisses.
 */
package app.dialog;

import settings.Defaults;
import settings.LayoutIds;
import settings.RadioIds;

import com.pelvaro.util.LogFacade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

public class CdmPreferenceDialog extends SettingsItem {
    private static String TAG = "CdmPreferenceDialogNew";

    /**
     * Set only by the checkbox listener, which the old prompt never attaches, so in that layout
     * confirm never writes to the database.
     */
    boolean rememberChoice = false;
    /**
     * Stays 0 until a radio button is checked, so confirming with no selection reports 0.
     */
    protected int selectedChoice;
    protected UpdateVDCallback choiceListener;
    protected UpdateDBCallback dbUpdater;
    private boolean cdmEnabled;
    private Context context;
    private String message;

    public CdmPreferenceDialog(String message, boolean cdmEnabled, Context context, UpdateDBCallback dbUpdater,
            UpdateVDCallback choiceListener) {
        this.message = message;
        this.cdmEnabled = cdmEnabled;
        this.context = context;
        this.dbUpdater = dbUpdater;
        this.choiceListener = choiceListener;
    }

    /**
     * Opens the system all-files access page for this package only when access is not yet granted;
     * NEW_TASK is required because the stored Context is not known to be an Activity.
     */
    private void requestStoragePermission()
    {
        if (!Environment.isExternalStorageManager()) {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + context.getApplicationContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    private void onRememberChanged(CompoundButton buttonView, boolean isChecked) {
        rememberChoice = isChecked;
    }

    /**
     * An unknown id keeps the previous choice. Without CDM there are no buttons, so the selection
     * itself closes the dialog.
     */
    private void onChoiceChanged(RadioGroup group, int checkedId) {
        if (checkedId == RadioIds.choiceZeroButton) {
            selectedChoice = 0;
        }
        else if (checkedId == RadioIds.choiceTwoButton) {
            selectedChoice = 2;
        }
        else if (checkedId == RadioIds.choiceOneButton) {
            selectedChoice = 1;
        }
        else if (checkedId == RadioIds.choiceThreeButton) {
            selectedChoice = 3;
        }

        if(!cdmEnabled)
        {
            finishWithChoice(selectedChoice);
        }
    }

    private void onConfirm(DialogInterface dialog, int which) {
        if (rememberChoice) {
            dbUpdater.updateDB(selectedChoice);
        }

        finishWithChoice(selectedChoice);
    }

    /**
     * Reports 0 whatever was selected, and 0 triggers no permission request.
     */
    private void onCancel(DialogInterface dialog, int which) {
        finishWithChoice(0);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(LayoutIds.cdmPreferenceDialog, null);
    }

    @Override
    public void setupTitle(AlertDialog dialog) {
        dialog.setTitle(cdmEnabled ? Defaults.newCdmTitle : Defaults.oldCdmTitle);
    }

    @Override
    public void bindView(View view, Activity context) {
        TextView promptView = view.findViewById(RadioIds.promptText);
        AppCompatCheckBox rememberCheckBox = view.findViewById(RadioIds.rememberCheckBox);
        RadioGroup choicesView = view.findViewById(RadioIds.choiceGroup);

        if (!cdmEnabled || message == null || message.equals("*")) {
            LogFacade.logWarning(TAG, "Showing old CDM dialog");
            TextView oldPromptView = view.findViewById(RadioIds.oldPromptText);

            promptView.setVisibility(View.GONE);
            rememberCheckBox.setVisibility(View.GONE);
            oldPromptView.setText(Defaults.oldCdmPrompt);

        } else {
            LogFacade.logWarning(TAG, "Showing new CST CDM dialog");
            promptView.setText(message);
            rememberCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onRememberChanged(buttonView, isChecked));
        }

        choicesView.setOnCheckedChangeListener((group, checkedId) -> onChoiceChanged(group, checkedId));
    }

    @Override
    public void setupButtons(AlertDialog dialog) {
        // Without CDM the dialog is cancelable, and a back press then closes it without calling
        // choiceListener.
        dialog.setCancelable(!cdmEnabled);

        if (cdmEnabled) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(Defaults.confirmButton), (d, which) -> onConfirm(d, which));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(Defaults.cancelButton), (d, which) -> onCancel(d, which));
        }
    }

    /**
     * The permission page opens first and a failure there is only logged; then the listener gets
     * the choice and the dialog is dismissed. getDialog is null until show has run.
     */
    void finishWithChoice(int startConfig) {

        // Choices 1 and 2 need access to all files
        if (startConfig == 1 || startConfig == 2) {
            try {
                requestStoragePermission();
            } catch (Exception e) {
                LogFacade.logInfo(TAG, "failed to request storage permission. \n" +
                        LogFacade.describeThrowable(e));
            }
        }

        choiceListener.onChoiceSelected(startConfig);
        getDialog().dismiss();
    }
}
