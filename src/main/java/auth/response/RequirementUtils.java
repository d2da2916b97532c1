/*
 * Static helpers that copy, split and search arrays of parsed form requirements. The array helpers
 * walk the input in order. They keep or return entries based on three checks: whether the
 * credential is a webview credential, whether the input is a button, and whether the credential
 * type string matches. Order is preserved by the filters, and the finders return the first match
 * or null.
 */
package auth.response;

import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;

import java.util.ArrayList;

public abstract class RequirementUtils {
    /**
     * A null array gives null. A null entry stays null at the same index, and every other entry is
     * replaced by its copy2() result.
     */
    public static GenericFormsRequirement[] copyRequirements(GenericFormsRequirement[] genericFormsRequirementArr) {
        if (genericFormsRequirementArr == null) {
            return null;
        }
        GenericFormsRequirement[] genericFormsRequirementArr2 = new GenericFormsRequirement[genericFormsRequirementArr.length];
        for (int i = 0; i < genericFormsRequirementArr.length; i++) {
            GenericFormsRequirement genericFormsRequirement = genericFormsRequirementArr[i];
            if (genericFormsRequirement != null) {
                genericFormsRequirement = genericFormsRequirement.copy2();
            }
            genericFormsRequirementArr2[i] = genericFormsRequirement;
        }
        return genericFormsRequirementArr2;
    }

    /**
     * Keeps the entries whose credential is not a webview credential, in their original order.
     * Together with webViewOnly it splits an array into two parts that cover every entry.
     */
    public static GenericFormsRequirement[] withoutWebView(GenericFormsRequirement[] genericFormsRequirementArr) {
        ArrayList arrayList = new ArrayList();
        for (GenericFormsRequirement genericFormsRequirement : genericFormsRequirementArr) {
            if (!isWebView(genericFormsRequirement)) {
                arrayList.add(genericFormsRequirement);
            }
        }
        return (GenericFormsRequirement[]) arrayList.toArray(new GenericFormsRequirement[arrayList.size()]);
    }

    /**
     * The complement of withoutWebView. An empty result is a zero-length array, not null.
     */
    public static GenericFormsRequirement[] webViewOnly(GenericFormsRequirement[] genericFormsRequirementArr) {
        ArrayList arrayList = new ArrayList();
        for (GenericFormsRequirement genericFormsRequirement : genericFormsRequirementArr) {
            if (isWebView(genericFormsRequirement)) {
                arrayList.add(genericFormsRequirement);
            }
        }
        return (GenericFormsRequirement[]) arrayList.toArray(new GenericFormsRequirement[arrayList.size()]);
    }

    /**
     * Returns the first requirement whose input is a button, or null when there is none.
     */
    public static GenericFormsRequirement findButtonRequirement(GenericFormsRequirement[] genericFormsRequirementArr) {
        for (GenericFormsRequirement genericFormsRequirement : genericFormsRequirementArr) {
            if (hasButtonInput(genericFormsRequirement)) {
                return genericFormsRequirement;
            }
        }
        return null;
    }

    /**
     * Matches on the exact, case-sensitive credential type "textcredential" and returns the first
     * hit, or null.
     */
    public static GenericFormsRequirement findTextCredentialRequirement(GenericFormsRequirement[] genericFormsRequirementArr) {
        for (GenericFormsRequirement genericFormsRequirement : genericFormsRequirementArr) {
            if (hasCredentialType(genericFormsRequirement, "textcredential")) {
                return genericFormsRequirement;
            }
        }
        return null;
    }

    public static boolean hasButtonInput(GenericFormsRequirement genericFormsRequirement) {
        GenericFormsInput genericFormsInput = genericFormsRequirement.input;
        return genericFormsInput != null && (genericFormsInput instanceof GenericFormsButtonInput);
    }

    public static boolean hasCredentialType(GenericFormsRequirement genericFormsRequirement, String str) {
        // Returns false when the requirement has no input or when str is null. Otherwise it
        // compares str with the credential type, so a requirement with no input never matches even
        // if its type does.
        return genericFormsRequirement.input != null && str != null && str.equals(genericFormsRequirement.credential.type);
    }

    public static boolean isPasscode(GenericFormsRequirement genericFormsRequirement) {
        return hasCredentialType(genericFormsRequirement, "passcode");
    }

    private static boolean isWebView(GenericFormsRequirement genericFormsRequirement) {
        // instanceof is false for a null credential, so such entries count as non-webview.
        return genericFormsRequirement.credential instanceof GenericFormsWebViewCredential;
    }
}
