/*
 * Shows a parsed form to the user or answers it without UI, and reports the outcome through
 * IGenericFormsCallbacks. With both a layout and an activity, the layout is built first. It is
 * then either filled from knownData and submitted at once, or filled from populateData and shown
 * in an AlertDialog whose buttons and cancel action call the callbacks. Without either, the form
 * can only be answered from knownData by credential type, or reported as failed.
 * displayErrorDialog shows one message and reports when it closes.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelvaro.client.Util;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsButtonInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenericFormsDisplayDialog {

    public static void displayGenericForm(final Activity activity, final GenericFormsLinearLayout linearLayout, final GenericFormsParser parser, final Map<String, String> knownData, final Map<String, String> populateData, final GenericFormDisplayMode mode, final IGenericFormsCallbacks callbacks) {
        // Collects the values to post; every success path passes it through
        // combineStateContextWithInputMap with the parser before handing it to the callback.
        final HashMap<String,String> transmitMap = new HashMap<String, String>();
        
        // without a layout or activity only auto-answering is possible
        if ((linearLayout != null) && (activity != null)) {
        
            // Edit-text hints lose a trailing colon, and labels are drawn large and centred.
            GenericFormUIViewBuilder.buildLinearLayout(parser, linearLayout, activity, GenericFormEditText.TextInputOptionRemoveTrailingColon, GenericFormsTextView.TextSizeLarge | GenericFormsTextView.TextCenterHorizontal);
    
            final HashMap<GenericFormsRequirement, String> userInputMap = new HashMap<GenericFormsRequirement, String>();
            
            // Auto-answer needs both this mode and isAutoAnswerPossible; then no dialog appears
            // and onGenericFormOK fires at once with the values filled from knownData.
            if ((mode == GenericFormDisplayMode.DisplayAllowAutoAnswer) && GenericFormsParserUtils.isAutoAnswerPossible(parser, knownData)) {
                // populateFields only writes text fields whose initial value is empty, so
                // getUserInputMap then reads both the filled and the preset values.
                linearLayout.populateFields(knownData);
                GenericFormUIViewBuilder.getUserInputMap(linearLayout, userInputMap, transmitMap);
                GenericFormsParserUtils.combineStateContextWithInputMap(parser, transmitMap);
                callbacks.onGenericFormOK(parser, userInputMap, transmitMap);
            } else {
                // populateData only pre-fills the visible fields; the user can still edit them
                // before pressing OK.
                linearLayout.populateFields(populateData);
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(GenericFormsParserUtils.getFormHeading(parser));
                
                builder.setView(linearLayout);
                
                String okButtonText = GenericFormsParserUtils.getSubmitButtonLabel(parser);
                // A null submit label falls back to the platform's OK text; the cancel label below
                // also falls back, when it is null or empty.
                if (okButtonText == null)
                    okButtonText = activity.getString(android.R.string.ok);
                
                builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {            
                    public void onClick(DialogInterface dialog, int which) {
                        // Values are read only when OK is pressed, so edits made in the dialog are
                        // included.
                        GenericFormUIViewBuilder.getUserInputMap(linearLayout, userInputMap, transmitMap);
                        GenericFormsParserUtils.combineStateContextWithInputMap(parser, transmitMap);
                        callbacks.onGenericFormOK(parser, userInputMap, transmitMap);
                    }
                });
                
                // Without a cancel button the dialog can still be cancelled, for example with
                // Back, which the cancel listener below reports.
                if (GenericFormsParserUtils.isCancelButtonRequired(parser)) {
                    String cancelButtonText = parser.getCancelButtonText();
                    if (Util.isNullOrEmptyString(cancelButtonText))
                        cancelButtonText = activity.getString(android.R.string.cancel);
                    builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callbacks.onGenericFormCancelled(parser);
                        }
                    });
                }
                
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callbacks.onGenericFormCancelled(parser);
                    }
                });
                
                builder.show();
            }
        } else {
            if ((mode == GenericFormDisplayMode.DisplayAllowAutoAnswer) && GenericFormsParserUtils.isAutoAnswerPossible(parser, knownData)) {
                // answer the form from the known data without UI
                final ArrayList<GenericFormsRequirement> candidateFormElements = GenericFormsParserUtils.getInputFieldsAndLabels(parser);
                for (GenericFormsRequirement element : candidateFormElements) {
                    String id = element.credential.id;
                    final String type = element.credential.type;
                    // Elements with an empty id cannot be posted and are skipped.
                    if (! "".equals(id)) {
                        if (element.input instanceof GenericFormsButtonInput) {
                            transmitMap.put(id, GenericFormUIViewBuilder.DefaultButtonValue);
                        } else {
                            // Known data is keyed by credential type, not id: a field of type
                            // "username" with id "u1" posts knownData.get("username") under "u1",
                            // and a type with no value posts nothing.
                            String value = knownData.get(type);
                            if (value != null) {
                                transmitMap.put(id, value);
                            }
                        }
                    }
                }
                GenericFormsParserUtils.combineStateContextWithInputMap(parser, transmitMap);
                
                callbacks.onGenericFormOKnoUI(parser, transmitMap);
            } else {
                // Reached when there is no layout or activity and auto-answering is not allowed or
                // not possible.
                callbacks.onGenericFormFailedNoUI(parser);
            }
        }
    }
    
    /**
     * The OK button and cancelling both end in onErrorDialogDismiss, so the callback is told
     * whichever way the dialog closes.
     */
    public static void displayErrorDialog(final Activity activity, final GenericFormsParser parser, final String errorString, final IGenericFormErrorCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(errorString);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {            
            public void onClick(DialogInterface dialog, int which) {
                callback.onErrorDialogDismiss();
            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onErrorDialogDismiss();
            }
        });
       
        builder.show();
    }
}
