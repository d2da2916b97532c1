/*
 * Shows a three- or four-option radio dialog for the store's CdmAccess level and, on confirmation,
 * pushes the chosen level to the settings screen and writes it to the store asynchronously. Setup
 * relies on the base dialog calling setupButtons, setupTitle, createView and bindView, while
 * selectedChoice is inherited state read only when OK is pressed.
 */
package app.prompt

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import com.pelvaro.client.Receiver.repository.cst.CSTProviderHelper
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import com.pelvaro.client.Receiver.ui.fragments.preferences.CSTSettingsFragment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import app.dialog.CdmPreferenceDialog
import app.dialog.UpdateDBCallback
import app.dialog.UpdateVDCallback
import settings.Defaults
import settings.LayoutIds
import settings.RadioIds

/**
 * ioDispatcher defaults to Dispatchers.IO and is handed only to the async store write, so callers
 * can supply another dispatcher.
 */
class CdmAccessDialog(private val storeCdmData: CSTStoreListData,
                      private val context: Context,

                      private val updateUICallback: CSTSettingsFragment.LevelSelectedListener,

                      private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CdmPreferenceDialog(storeCdmData.storeUrl,true,context, object : UpdateDBCallback {
    /**
     * Both base callbacks are empty, so a choice leaves this dialog only through updateUICallback
     * and the store write in onPositiveClick.
     */
    override fun updateDB(value: Int) {
    }
}, object :UpdateVDCallback{
    override fun onChoiceSelected(value: Int) {
    }
}){
    private val tag = "CdmAccessDialog"

    override fun setupButtons(alertDialog: AlertDialog) {
        // Non-cancelable, so back press or outside taps do not close it and only the two buttons
        // end the dialog.
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,context.getString(Defaults.positiveButtonText)
        ) { dialog, whichButton -> onPositiveClick(dialog, whichButton) }
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,context.getString(Defaults.negativeButtonText)
        ) { dialog, whichButton -> onNegativeClick(dialog, whichButton) }
    }

    override fun setupTitle(alertDialog: AlertDialog?) {
        alertDialog?.setTitle(Defaults.dialogTitle)
    }


    private fun onPositiveClick(dialog: DialogInterface?, which: Int) {
        // The listener is told first and the write runs asynchronously, so the UI can show the new
        // level before the store holds it.
        updateUICallback.onLevelSelected(selectedChoice)
        CSTProviderHelper.updateCstValueAsync(context, storeCdmData, "CdmAccess", selectedChoice,ioDispatcher)

        getDialog().dismiss()
    }

    private fun onNegativeClick(dialog: DialogInterface?, which: Int) {
        // Cancel dismisses without notifying or writing, leaving the stored level unchanged.
        getDialog().dismiss()

    }

    override fun createView(layoutInflater: LayoutInflater?): View? =
        layoutInflater?.inflate(LayoutIds.cdmPreferenceDialog, null)

    override fun bindView(dialogView: View, activity: Activity?) {
        super.bindView(dialogView,activity)
        // The remember checkbox is hidden and the third choice is forced visible, whatever the
        // inherited bindView set.
        dialogView.findViewById<AppCompatCheckBox>(RadioIds.rememberCheckBox)?.visibility = View.GONE
        dialogView.findViewById<TextView>(RadioIds.choiceThreeButton)?.visibility = View.VISIBLE
        val cdmAccess = storeCdmData.cdmAccess

        // Example: cdmAccess 2 checks choiceTwoButton, 0 checks choiceZeroButton, and anything
        // outside 0..3, such as 5 or -1, falls back to choiceThreeButton.
        val viewName = when(cdmAccess){
            1 -> RadioIds.choiceOneButton
            2 -> RadioIds.choiceTwoButton
            3 -> RadioIds.choiceThreeButton
            0 -> RadioIds.choiceZeroButton
            else -> {
                RadioIds.choiceThreeButton
            }
        }
        // If the layout lacks that id the safe call skips it and no button starts checked.
        dialogView.findViewById<RadioButton>(viewName)?.isChecked = true
    }


}
