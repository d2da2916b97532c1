/*
 * Wraps another AuthManCallback and checks its answers before passing them on. submitForms records
 * which writable requirements expect text and which are buttons, then calls the delegate. It
 * removes unrequested credentials from the returned map, and raises a system error if a text
 * credential is missing or if a form with buttons does not get exactly one pressed. requestInput
 * rejects a null answer, and the lifecycle callbacks are forwarded unchanged.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CredentialMap;
import citrix.auth.api.GenericFormsInfo;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;

import java.util.HashSet;
import java.util.Set;

public class ValidatingFulfiller implements AuthManCallback {
    private final AuthManCallback delegate;
    /**
     * Entered and exited around the delegate's submitForms call.
     */
    private final CallScope callScope = new CallScope();

    public ValidatingFulfiller(AuthManCallback delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public String requestInput(String title, String message, String cancelLabel) throws AuthManException {
    	String result = delegate.requestInput(title, message, cancelLabel);
    	
    	if (result == null) {
    		throw newSystemError("fulfillWebViewRequirement returned a null value!");
    	}
    	
    	return result;
    }

    @Override
    public CredentialMap submitForms(GenericFormsInfo formsInfo)
            throws AuthManException {

        GenericFormsRequirement[] requirements = formsInfo.getRequirements();
        Set<String> textCredIds = new HashSet<String>();
        Set<String> buttonCredIds = new HashSet<String>();

        // Collect all the input types before we look to see what we got back.
        for (GenericFormsRequirement requirement : requirements) {
            GenericFormsCredential cred = requirement.credential;

            // Requirements with an empty id or marked read-only go into neither set, so any value
            // returned for them is treated as unwanted and removed.
            if (TextUtils.isEmpty(cred.id) || requirement.isReadOnly()) {
                //ignore a invalid id or read only field.
                continue;
            }

            // Web view credentials count as text even without an input; other credentials with no
            // input are skipped.
            if (cred instanceof GenericFormsWebViewCredential) {
                textCredIds.add(cred.id);
            } else if (requirement.input != null) {
                // The exact class must match, so a subclass of GenericFormsButtonInput is counted
                // as text input.
                if (GenericFormsButtonInput.class.equals(requirement.input.getClass())) {
                    buttonCredIds.add(cred.id);
                } else {
                    textCredIds.add(cred.id);
                }
            }
        }

        callScope.enter();

        CredentialMap credentialMap = delegate.submitForms(formsInfo);

        callScope.exit();

        if (credentialMap == null) {
            throw newSystemError("fulfillAuthRequirements returned a null credentials map");
        }

        // Do they match?

        Set<String> credIdsSet = new HashSet<String>(credentialMap.getKeys());

        Set<String> buttonPressedIds = new HashSet<String>();

        // Iterates over a copy of the keys, so calling removeKey inside the loop does not disturb
        // the iteration.
        for (String id : credIdsSet) {
            if (textCredIds.contains(id)) {
                // Removing each matched id leaves textCredIds holding only the expected text
                // credentials that never came back.
                textCredIds.remove(id);
            } else if (buttonCredIds.contains(id)) {
                // Remember those buttons that are actually pressed.
                buttonPressedIds.add(id);
            } else {
				AuthUtils.logInfoFormatted("The fulfiller sent an unwanted credential with id %s", id);
                credentialMap.removeKey(id);
            }
        }

        // Example: expected text ids user and pass with only user returned fail with "Missing:
        // pass".
        if (textCredIds.isEmpty() == false) {

            final String messageFormat = "fulfillAuthRequirements did not return all the expected credentials. Missing: %s";
            throw newSystemError(AuthUtils.formatMessage(messageFormat, AuthUtils.joinCollection(textCredIds)));
        }

        // If the form has buttons, exactly one of them must have been submitted.
        if (buttonCredIds.size() > 0 && buttonPressedIds.size() != 1) {
            // Reached when a form with buttons got none pressed or several; the message lists
            // every form button id and every submitted one.
            StringBuilder message = new StringBuilder();
            message.append("Button ids in form: (");

            for (String id : buttonCredIds) {
                message.append(id);
                message.append(" ");
            }

            message.append(") Button ids submitted: (");

            for (String id : buttonPressedIds) {
                message.append(id);
                message.append(" ");
            }

            message.append(")");

            throw newSystemError(AuthUtils.formatMessage("fulfillAuthRequirements did not return the right number of button Ids: %s",
                        message.toString()));

        }
        return credentialMap;
    }

    /**
     * Throws the error itself instead of returning it, so each "throw newSystemError(...)" raises
     * inside this method. The return type only lets call sites read as throw statements.
     */
    private AuthManException newSystemError(String message) throws SystemException {
        throw AuthManException.systemError(message);
    }

    /**
     * This and the remaining callbacks pass straight to the delegate with no checks.
     */
    @Override
    public void onCancel() {
        delegate.onCancel();
    }

    @Override
    public void onComplete() {
        delegate.onComplete();
    }

    @Override
    public void onError(AuthManException error) {
        delegate.onError(error);
    }

    @Override
    public void onStatusUpdate(String subject, String message) {
        delegate.onStatusUpdate(subject, message);
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }
}
