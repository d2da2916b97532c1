/*
 * Wraps another AuthRequirementsFulfiller and forwards every callback unchanged to it, adding
 * timing and log output. Each overridden method creates a TraceTimer named after itself, logs,
 * calls the same method on m_wrapped, and ends the timer in a finally block, so timing stops
 * whether the delegate returns or throws. Return values and exceptions from the wrapped fulfiller
 * pass straight back to the caller. Credential values are never logged, only whether they are set.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

public class TracingAuthRequirementsFulfiller implements AuthRequirementsFulfiller {
    /**
     * Target of all delegation, set once by the constructor; if it is null, every callback throws
     * NullPointerException at the delegation call.
     */
    private AuthRequirementsFulfiller m_wrapped;

    public TracingAuthRequirementsFulfiller(AuthRequirementsFulfiller wrapped) {
        this.m_wrapped = wrapped;
    }

    @Override
    public void onlineAuthStarting() {
        TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        try {
            m_wrapped.onlineAuthStarting();
        } finally {
            timer.endTimer();
        }
    }

    @Override
    public CredentialMap fulfillAuthRequirements(AuthRequirements authRequirements) throws AuthManException {
        TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.fulfillAuthRequirements");
        try {
            GenericFormsRequirement[] requirements = authRequirements.getRequirements();
            ArrayList<String> autoFulfillCreds = new ArrayList<String>();
            // Collects the credential types of requirements marked for automatic fulfilment, only
            // for the log line below; the list is not passed on. For example, two requirements
            // where only the second has m_AutoFulfill true give a one-element list holding that
            // requirement's credential type.
            for (GenericFormsRequirement requirement : requirements) {
                if (requirement.m_AutoFulfill) {
                    autoFulfillCreds.add(requirement.credential.type);
                }
            }

            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements requirements:\n%s", getRequirementsTraceString(requirements));
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements autoFulfillCreds=%s", autoFulfillCreds);

            // The requirements object goes to the wrapped fulfiller untouched; afterwards only the
            // returned map's key set is logged, never its values.
            CredentialMap credentialMap = m_wrapped.fulfillAuthRequirements(authRequirements);

            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements returned map with keys: %s", credentialMap.keySet());
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements completed.");
            return credentialMap;
        } finally {
            timer.endTimer();
        }
    }

    @Override
    public String fulfillWebViewRequirement(String startUrl, String encodedPostData, String cancelButtonText) throws AuthManException {
        TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement");
        try {
            String result = m_wrapped.fulfillWebViewRequirement(startUrl, encodedPostData, cancelButtonText);
            // Logs only that a result arrived, not the returned string.
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement return a result");
            return result;
        } finally {
            timer.endTimer();
        }
    }

    @Override
    public void erasePassword() {
        TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.erasePassword");
        try {
            Utils.amLog("TracingAuthRequirementsFulfiller.erasePassword");
            m_wrapped.erasePassword();
        } finally {
            timer.endTimer();
        }
    }

    @Override
    public void onlineAuthSucceeded(String username, String password) {
        TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthSucceeded");
        try {
            // Username and password go through mask, so the log shows only set or null for each,
            // while the real values still reach the wrapped fulfiller.
            Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthSucceeded username=<%s> password=<%s>", mask(username), mask(password));
            m_wrapped.onlineAuthSucceeded(username, password);
        } finally {
            timer.endTimer();
        }
    }

    @Override
    public void onlineAuthFailed(AuthManException ex) {
        TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthFailed");
        try {
            Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthFailed Exception: %s", ex);
            m_wrapped.onlineAuthFailed(ex);
        } finally {
            timer.endTimer();
        }
    }

    @Override
    public void onlineAuthFinished() {
        TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthFinished");
        try {
            Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthFinished");
            m_wrapped.onlineAuthFinished();
        } finally {
            timer.endTimer();
        }
    }

    /**
     * Returns the literal null for a null input and set for anything else, including an empty
     * string, so no part of the value is written to the log.
     */
    private String mask(String str) {
        return (str == null) ? "null" : "set";
    }

    /**
     * Builds one line per requirement from its toString, each followed by a newline; an empty
     * array gives an empty string.
     */
    private String getRequirementsTraceString(GenericFormsRequirement[] requirements) {
        StringBuffer sb = new StringBuffer();
        for (GenericFormsRequirement requirement : requirements) {
            sb.append(requirement.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
