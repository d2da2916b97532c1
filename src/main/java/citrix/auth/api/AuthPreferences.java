package citrix.auth.api;

import com.pelvaro.auth.CitrixAGBasicPreference;

import java.util.Arrays;

/**
 * Handles all of the configuration and preferences to be provided to the AuthMan
 */
public class AuthPreferences {
    private CitrixAGBasicPreference preference;
    private String[] credentialTypes;
    private String[] labelTypes;

    /**
     * A basic preference is required. Either type array may be null to mean "not provided", but an
     * empty array is rejected.
     */
    public AuthPreferences(CitrixAGBasicPreference basicPreference, String[] credentialTypes, String[] labelTypes)
    {
        if (basicPreference == null) {
            throw new IllegalArgumentException("citrixAGBasicPreference");
        }

        preference = basicPreference;

        if (credentialTypes != null) {
            if (credentialTypes.length == 0) {
                throw new IllegalArgumentException("credentialTypes contains no types");
            }
            // A defensive copy, so later changes to the caller's array do not reach this object.
            this.credentialTypes = Arrays.copyOf(credentialTypes, credentialTypes.length);
        }

        if (labelTypes != null) {
            if (labelTypes.length == 0) {
                throw new IllegalArgumentException("labelTypes contains no types");
            }
            this.labelTypes = Arrays.copyOf(labelTypes, labelTypes.length);
        }
    }

    public CitrixAGBasicPreference getBasicPreference()
    {
        return preference;
    }

    /**
     * Retrieves the credential types.
     * @return The credential types, or null if not provided.
     */
    public String[] getCredentialTypes() {
        return credentialTypes;
    }

    /**
     * Retrieves the label types.
     * @return The label types, or null if not provided.
     */
    public String[] getLabelTypes() {
        return labelTypes;
    }

}
