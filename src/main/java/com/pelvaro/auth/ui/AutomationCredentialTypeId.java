/*
 * Maps credential type names from generic forms requirements to constants carrying a view id from
 * ViewIds. Lookups compare names without regard to case and fall back to UNKNOWN.
 */
package com.pelvaro.auth.ui;

import citrix.auth.api.ViewIds;

import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/**
 * Maps generic forms credential types to their automation view ids.
 */
public enum AutomationCredentialTypeId {
    UNKNOWN ("Unknown", ViewIds.automationUnknown),
    NONE ("none", ViewIds.automationNone),
    USERNAME ("username", ViewIds.automationUsername),
    PASSWORD ("password", ViewIds.automationPassword),
    NEW_PASSWORD ("newpassword", ViewIds.automationNewPassword),
    PASSCODE ("passcode",  ViewIds.automationPasscode),
    DOMAIN ("domain", ViewIds.automationDomain),
    REALM ("realm", ViewIds.automationRealm),
    TEXT_CREDENTIAL ("textcredential", ViewIds.automationTextCredential);

    public final int Id;
    public final String Name;

    AutomationCredentialTypeId(String name, int id) {
        this.Id = id;
        this.Name = name;
    }

    /**
     * Returns UNKNOWN when the requirement or its credential is null; otherwise resolves the
     * credential type through fromName.
     */
    public static AutomationCredentialTypeId fromRequirement(GenericFormsRequirement requirement) {
        if (requirement != null) {
            GenericFormsCredential credential = requirement.credential;
            if (credential != null) {
                return fromName(credential.type);
            }
        }
        return UNKNOWN;
    }

    /**
     * Scans in declaration order; "PassWord" yields PASSWORD, while a null or unmatched name
     * yields UNKNOWN because equalsIgnoreCase returns false for null. "unknown" also matches
     * UNKNOWN itself.
     */
    public static AutomationCredentialTypeId fromName(String name) {
        for (AutomationCredentialTypeId value : AutomationCredentialTypeId.values()) {
            if (value.Name.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return "AutomationCredentialType (" + Name + " " + Id + ")";
    }
}
