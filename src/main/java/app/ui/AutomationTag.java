/*
 * Pairs a forms requirement with its automation credential type id; create is the only way to
 * build one, and it returns null when automation is unsupported or when any exception occurs
 * during the check or construction.
 */
package app.ui;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.ui.AutomationCredentialTypeId;
import com.pelvaro.auth.ui.DialogBuilderUtils;

public class AutomationTag {
    final public GenericFormsRequirement requirement;
    final public AutomationCredentialTypeId credentialTypeId;

    private AutomationTag(GenericFormsRequirement req) {
        requirement = req;
        // The id is derived once, at construction.
        credentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
    }

    public static app.ui.AutomationTag create(GenericFormsRequirement requirement) {
        try {
            if (!DialogBuilderUtils.isAutomationSupported(requirement))
                return null;

            return new AutomationTag(requirement);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "AutomationTag: "+credentialTypeId+"\n"+requirement.toString();
    }
}
