package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CredentialMap;

import android.text.TextUtils;

import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

/**
 * Handles updating internal state from the generic form being presented to the user.
 */
public class ChimeraFormHandler {
    private AuthManCallback listener;

    private String username;
    private String password;

    /**
     * Set at most once per handler, so the listener's onStart fires only once.
     */
    private boolean reauthRequested = false;

    ChimeraFormHandler(AuthManCallback listener) {
        this.listener = listener;
    }

    /**
     * Determines whether a password was was submitted but was not accepted.
     * The result is that a new password must be prompted for by the UI.
     */
    private void handleBadPassword(ChimeraForm form) {
        // A form of type "more-info" indicates a challenge in which the user's password may have been rejected.
        if (!"more-info".equals(form.getFormData().getResult())) {
        	return;
        }
        // If a password was supplied before and is asked for again, then it must have been rejected.
        if (null == this.password) {
        	return;
        }
        for(GenericFormsRequirement requirement:form.getFormData().getRequirements() ) {
            if ("password".equals(requirement.credential.type)) {
                AuthUtils.logTrace("The posted password was bad");
                requestReauthentication();
                break;
            }
        }
    }

    private void requestReauthentication() {
    	// Later calls do nothing, so the listener's onStart fires only once.
    	if(!this.reauthRequested) {
            this.reauthRequested = true;
            // Only requested once
            this.listener.onStart();
    	}
  
    }

    /**
     * Automatically fulfills any requirements that can be fulfilled without any intervention from the
     * end user:
     *      + The username input
     *      + The password input on a "more-info" form, unless reauthentication was requested
     *      + Any submit-only inputs if there is only one of them on this form
     * Readonly inputs are never auto-fulfilled.
     */
    private void autoFulfillRequirements(ChimeraForm form) {
        int submitButtonCount = 0;
        
        //Iterate over all of the requirements and calculate the number of submit buttons
        for(GenericFormsRequirement requirement:form.getFormData().getRequirements())  {
            if (requirement.input instanceof GenericFormsButtonInput) {
                ++submitButtonCount;
            }
        }

        // Auto-fulfill as many requirements as possible
        for(GenericFormsRequirement requirement:form.getFormData().getRequirements() ) {
            boolean isReadonly = requirement.isReadOnly();
            // The flag is cleared first so that a value left from an earlier pass cannot carry
            // over.
            requirement.m_AutoFulfill = false;

            if (!isReadonly) {
                String credTypeValue = requirement.credential.type;

                // The username field is always auto-fulfilled if present.
                if ("username".equals(credTypeValue)) {
                    requirement.m_AutoFulfill = true;
                }
                // The password is only auto-fulfilled if the form is a "more-info" form and no reauthentication was requested
                else if ("password".equals(credTypeValue)) {
                    // Once reauthentication is requested, the stored password is never auto-filled
                    // again, so the user must enter a new one.
                    requirement.m_AutoFulfill = (("more-info".equals(form.getFormData().getResult())) && !this.reauthRequested);
                }
                // For 'submit' type (button) inputs: they are auto-fulfilled if they are the only submit type input in this form
                else if (requirement.input instanceof GenericFormsButtonInput) {
                    // Auto-pressing a button is only done when it is the only button; with
                    // several, the user has to choose.
                    requirement.m_AutoFulfill = (submitButtonCount == 1);
                }
            }
        }
    }

    /**
     * Extracts any values entered by the user in UI.
     * @param collectedCredentials the CredentialMap containing the credentials entered (as outputs)
     */
    private void extractCredentials(ChimeraForm form, CredentialMap collectedCredentials) {
        boolean haveNewPassword = false;
        //Iterate over all of the requirements searching for an id present in the users provided values
        for(GenericFormsRequirement requirement:form.getFormData().getRequirements() ) {
            GenericFormsCredential credential = requirement.credential;
            // Only writable inputs with an id are taken from the entered values
            if (!TextUtils.isEmpty(credential.id) && !requirement.isReadOnly()) {
                String value = collectedCredentials.getSingleValueOrNull(credential.id);
                if (value != null) {
                    String credTypeValue = credential.type;
                    if ("username".equals(credTypeValue)) {
                        this.username = value;
                    } else if ("password".equals(credTypeValue)) {
                        // A value from a "newpassword" field takes precedence over a "password"
                        // field, whichever comes first in the form.
                        if (!haveNewPassword) {
                            this.password = value;
                        }
                    } else if ("newpassword".equals(credTypeValue)) {
                        this.password = value;
                        haveNewPassword = true;
                    }
                }
            }
        }
        // A password change triggers reauthentication, which also stops the old password being
        // auto-filled.
        if(haveNewPassword) {
            AuthUtils.logTrace("The password is being updated");
            requestReauthentication();
        }
    }

	public boolean hasPassword() {
		return null != password;
	}
	
	public String getUsername() {
		return this.username;
	}

	public void submitCredentials() {
	    this.listener.onStatusUpdate(this.username, this.password);
	}
	
	public void collectCredentials(ChimeraForm form, CredentialMap collectedCredentials) {
    	extractCredentials(form, collectedCredentials);
	}

	public void processForm(ChimeraForm form) {
        // The bad-password check must run first, because it can set reauthRequested, which changes
        // how the password is auto-filled.
        handleBadPassword(form);
        autoFulfillRequirements(form);
	}
}
