/*
 * Defines the contract for showing a credential form dialog and getting its outcome back as one
 * value. A caller builds a DialogRequest from a title and form requirements, passes it to
 * showDialog, and reads a DialogResult whose response type says whether the user submitted,
 * cancelled, or why the dialog failed; dispose releases the implementation.
 */
package com.pelvaro.auth.ui;

import citrix.auth.api.CredentialMap;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

public interface AuthDialogManager {
    enum DialogResponseType {
        USER_SUBMIT,
        USER_CANCEL,
        TIMEOUT_OCCURRED,
        COULD_NOT_CREATE_ACTIVITY,
        DIALOG_CALLBACK_EXCEPTION,
        DIALOG_CREATION_FAILED,
        APPLICATION_ERROR_OCCURRED
    }

    /**
     * Built only through the three factories: ofSubmission pairs credentials with USER_SUBMIT,
     * ofError carries an exception, and ofType carries neither, so getSubmission and getError may
     * return null.
     */
    class DialogResult {
        private final DialogResponseType responseType;
        private final CredentialMap submission;
        private final Exception error;
        private DialogResult(DialogResponseType type, CredentialMap submission, Exception e) {
            this.responseType = type;
            this.submission = submission;
            this.error = e;
        }

        public static DialogResult ofType(DialogResponseType type) {
            return new DialogResult(type, null, null);
        }

        public static DialogResult ofError(DialogResponseType type, Exception error) {
            return new DialogResult(type, null, error);
        }

        public static DialogResult ofSubmission(CredentialMap submission) {
            return new DialogResult(DialogResponseType.USER_SUBMIT, submission, null);
        }

        public CredentialMap getSubmission() {
            return submission;
        }

        public Exception getError() {
            return error;
        }

        public DialogResponseType getResponseType() {
            return responseType;
        }
    }

    class DialogRequest {
        private final GenericFormsRequirement[] requirements;
        private final String title;

        /**
         * Keeps the array reference as given, so later changes to the array show through
         * getRequirements.
         */
        public DialogRequest(GenericFormsRequirement[] requirements, String title) {
            this.requirements = requirements;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public GenericFormsRequirement[] getRequirements() {
            return requirements;
        }
    }

    DialogResult showDialog(DialogRequest request);
    void dispose();
}
