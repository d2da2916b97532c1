package com.pelvaro.auth.ui;

import citrix.auth.api.CredentialMap;

import android.app.Activity;
import android.app.Dialog;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/**
 * <b>PLATFORM:</b> Android
 *
 * <b>PURPOSE:</b>
 * Internal interface for building dialog.
 * @see DialogBuilderImpl for the default implementation.
 *
 * @exclude
 */
public interface DialogBuilder {
    /**
     * Create a dialog based on the parent activity and dialog requirements.
     * @param activity the parent activity (typically the current dialog activity)
     * @param requirements the dialog forms
     * @param title the dialog title
     * @param callback called on dialog button pressed.
     * @return an dialog object to show
     */
    Dialog createDialog(final Activity activity, final GenericFormsRequirement[] requirements, final String title, final DialogCallback callback);

    /**
     * A callback interface to report back what happened.
     */
    interface DialogCallback {
        /**
         * If callback results falls into one of
         * <ul>
         *     <li>onCancel</li>
         *     <li>onError</li>
         *     <li>onSuccess</li>
         * </ul>
         * it should be interpreted as "callback is all done".
         * @param submission the input given by user
         */
        void onSuccess(CredentialMap submission);

        /**
         * If callback results falls into one of
         * <ul>
         *     <li>onCancel</li>
         *     <li>onError</li>
         *     <li>onSuccess</li>
         * </ul>
         * it should be interpreted as "callback is all done".
         */
        void onCancel();

        /**
         * If callback results falls into one of
         * <ul>
         *     <li>onCancel</li>
         *     <li>onError</li>
         *     <li>onSuccess</li>
         * </ul>
         * it should be interpreted as "callback is all done".
         * @param e the error that occurred
         */
        void onError(Exception e);
    }
}
