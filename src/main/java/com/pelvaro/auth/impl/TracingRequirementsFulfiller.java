/*
 * Wraps another callback and forwards each of its six methods unchanged, adding trace or debug
 * logging around the call. Each method also times the forwarded call with a DurationLogger. The
 * duration is logged in a finally block, so it is recorded even when the wrapped callback throws.
 * Form results, map values and credentials are never written to the log; only keys, types and
 * whether a value is null are.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CredentialMap;
import citrix.auth.api.GenericFormsInfo;

import static com.pelvaro.auth.impl.AuthUtils.logDebugFormatted;
import static com.pelvaro.auth.impl.AuthUtils.logTrace;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

/**
 * Wraps another {@link AuthManCallback} and traces each call and its duration.
 */
public class TracingRequirementsFulfiller implements AuthManCallback {
    /**
     * Every method dereferences this without checking it, and the constructor stores it as given,
     * so it must be non-null before any callback is made.
     */
    private AuthManCallback wrappedFulfiller;

    public TracingRequirementsFulfiller(AuthManCallback requirementsFulfiller) {
        wrappedFulfiller = requirementsFulfiller;
    }

    /**
     * Puts each requirement's toString on its own line, so an empty array yields an empty string.
     */
    private String buildRequirementsText(GenericFormsRequirement[] requirements) {
        StringBuffer requirementsText = new StringBuffer();
        for (GenericFormsRequirement requirement : requirements) {
            requirementsText.append(requirement.toString()).append("\n");
        }
        return requirementsText.toString();
    }

    /**
     * Only whether the value is null reaches the log, never its content, so an empty string is
     * reported as "set".
     */
    private String describeValue(String value) {
        return value == null ? "null" : "set";
    }

    @Override
    public void onStart() {
        // The logger is created before the try so that the finally block can always log the
        // elapsed time, including when onStart throws.
        DurationLogger duration = new DurationLogger("TracingAuthRequirementsFulfiller.erasePassword");
        try {
            logTrace("TracingAuthRequirementsFulfiller.erasePassword");
            wrappedFulfiller.onStart();
        } finally {
            duration.logDuration();
        }
    }

    @Override
    public String requestInput(String formData, String storeName, String userId) throws AuthManException {
        DurationLogger duration = new DurationLogger("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement");
        try {
            // Only the fact that a result came back is traced, not the returned form data. If the
            // call throws, no trace line is written, but the duration still is.
            String formResult = wrappedFulfiller.requestInput(formData, storeName, userId);
            logTrace("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement return a result");
            return formResult;
        } finally {
            duration.logDuration();
        }
    }

    /**
     * Traces the requirements, their auto fulfill flags and the keys of the returned map.
     */
    @Override
    public CredentialMap submitForms(GenericFormsInfo formInfo) throws AuthManException {
        DurationLogger duration = new DurationLogger("TracingAuthRequirementsFulfiller.fulfillAuthRequirements");
        try {
            GenericFormsRequirement[] requirements = formInfo.getRequirements();

            // Collects the credential types of the requirements flagged for auto fulfill. For
            // example, if only a password requirement is flagged, the list logged is [password].
            ArrayList<String> autoFulfillCreds = new ArrayList<String>();
            for (GenericFormsRequirement requirement : requirements) {
                if (requirement.m_AutoFulfill) {
                    autoFulfillCreds.add(requirement.credential.type);
                }
            }
            logDebugFormatted("TracingAuthRequirementsFulfiller.fulfillAuthRequirements requirements:\n%s", buildRequirementsText(requirements));
            logDebugFormatted("TracingAuthRequirementsFulfiller.fulfillAuthRequirements autoFulfillCreds=%s",
                    autoFulfillCreds);

            CredentialMap credsMap = wrappedFulfiller.submitForms(formInfo);

            // Logs only the keys of the returned map, so credential values stay out of the log.
            logDebugFormatted("TracingAuthRequirementsFulfiller.fulfillAuthRequirements returned map with keys: %s",
                    credsMap.getKeys());
            logTrace("TracingAuthRequirementsFulfiller.fulfillAuthRequirements completed.");
            return credsMap;
        } finally {
            duration.logDuration();
        }
    }

    @Override
    public void onError(AuthManException mdmResult) {
        DurationLogger duration = new DurationLogger("TracingAuthRequirementsFulfiller.onlineAuthFailed");
        try {
            logDebugFormatted("TracingAuthRequirementsFulfiller.onlineAuthFailed Exception: %s", mdmResult);
            wrappedFulfiller.onError(mdmResult);
        } finally {
            duration.logDuration();
        }
    }

    @Override
    public void onCancel() {
        DurationLogger duration = new DurationLogger("TracingAuthRequirementsFulfiller.onlineAuthFinished");
        try {
            logTrace("TracingAuthRequirementsFulfiller.onlineAuthFinished");
            wrappedFulfiller.onCancel();
        } finally {
            duration.logDuration();
        }
    }

    @Override
    public void onStatusUpdate(String username, String password) {
        DurationLogger duration = new DurationLogger("TracingAuthRequirementsFulfiller.onlineAuthSucceeded");
        try {
            // Both arguments are reduced to "null" or "set" before logging, so the password itself
            // is never written out.
            logDebugFormatted("TracingAuthRequirementsFulfiller.onlineAuthSucceeded username=<%s> password=<%s>",
                    describeValue(username), describeValue(password));
            wrappedFulfiller.onStatusUpdate(username, password);
        } finally {
            duration.logDuration();
        }
    }

    @Override
    public void onComplete() {
        DurationLogger duration = new DurationLogger("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        // Unlike the other methods, the trace is written before the try, but the finally block
        // still logs the duration if onComplete throws.
        logTrace("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        try {
            wrappedFulfiller.onComplete();
        } finally {
            duration.logDuration();
        }
    }
}
