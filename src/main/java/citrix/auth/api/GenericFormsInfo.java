/*
 * Holder with final fields that describes the forms for AuthManCallback.submitForms: the
 * requirements, a URL and whether filling them in is required.
 */
package citrix.auth.api;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/**
 * The various forms the user has to fill in.
 */

public class GenericFormsInfo {

    private final GenericFormsRequirement[] requirements;

    private final String url;

    private final boolean required;

    public GenericFormsInfo(GenericFormsRequirement[] requirements, String url, boolean required)
    {
        // The array is stored as passed, not copied, so the caller and getRequirements share it.
        this.requirements = requirements;
        this.url = url;
        this.required = required;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRequired() {
        return required;
    }

    public GenericFormsRequirement[] getRequirements() {
        return requirements;
    }
}
