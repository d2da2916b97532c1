/*
 * Static helpers that inspect, copy and rearrange arrays of GenericFormsRequirement describing a
 * logon form. getAllInputRequirements is the shared filter, keeping only requirements that have
 * both a credential with an id and an input; the auto-fulfil, readiness and read-only methods all
 * work on its result. areAllRequirementsAutoFulfillable feeds doesUserNeedToSeeRequirements, and
 * values from an application-supplied CredentialMap are either checked for completeness or written
 * into text inputs in place. Apart from copyRequirements, callers must pass a non-null array.
 */
package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GenericFormsUtils
{
    private GenericFormsUtils()
    {
    }

    /**
     * A null array gives null, and a null entry stays null at the same index; every other entry is
     * replaced by its copy2() result in a new array, so [a, null] becomes [a.copy2(), null].
     */
    public static GenericFormsRequirement[] copyRequirements(GenericFormsRequirement[] toCopy)
    {
        GenericFormsRequirement[] toReturn;

        if (toCopy == null)
        {
            toReturn = null;
        }
        else
        {
            toReturn = new GenericFormsRequirement[toCopy.length];

            for (int i = 0; i < toCopy.length; i++)
            {
                GenericFormsRequirement r = toCopy[i];

                if (r != null)
                {
                    r = r.copy2();
                }

                toReturn[i] = r;
            }
        }

        return toReturn;
    }

    /**
     * Matches the credential type "username" ignoring case and returns the first hit in array
     * order; null when none matches or the array is empty.
     */
    public static GenericFormsRequirement getFirstUserNameRequirement(GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement r : requirements)
        {
            if (r.credential != null)
            {
                if ("username".equalsIgnoreCase(r.credential.type))
                {
                    return r;
                }
            }
        }

        return null;
    }

    public static GenericFormsRequirement getFirstPasswordRequirement(GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement r : requirements)
        {
            if (r.credential != null)
            {
                if ("password".equalsIgnoreCase(r.credential.type))
                {
                    return r;
                }
            }
        }

        return null;
    }

    public static GenericFormsRequirement getFirstButton(GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement r : requirements)
        {
            if (isButton(r))
            {
                return r;
            }
        }

        return null;
    }

    /**
     * Unlike the username and password lookups, isInputWithCredentialType compares the type
     * case-sensitively and also requires an input, so "TextCredential" does not match.
     */
    public static GenericFormsRequirement getFirstTextCredential(GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement r : requirements)
        {
            if (isInputWithCredentialType(r, "textcredential"))
            {
                return r;
            }
        }

        return null;
    }

    /**
     * Starts at true and can only become false when every input is auto-fulfillable and the form
     * is not a lone button.
     */
    public static boolean doesUserNeedToSeeRequirements(GenericFormsRequirement[] requirements)
    {
        boolean result = true;

        if (areAllRequirementsAutoFulfillable(requirements))
        {
            // Even when everything can be fulfilled automatically, a form whose
            // only input is a single button is still shown to the user.

            GenericFormsRequirement[] inputs = getAllInputRequirements(requirements);

            if (inputs.length != 1 || !isButton(inputs[0]))
            {
                result = false;

                // All requirements are checked here, not just inputs, so a label-only requirement
                // of type "warning" still makes the form visible.
                for (GenericFormsRequirement r : requirements)
                {
                    if (hasWarningOrErrorLabel(r))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gives up with false at the first input that is not auto-fulfillable; an empty input list
     * gives true because zero buttons pass the check below.
     */
    public static boolean areAllRequirementsAutoFulfillable(GenericFormsRequirement[] requirements)
    {
        boolean result = false;

        GenericFormsRequirement[] inputs = getAllInputRequirements(requirements);

        int buttonCount = 0;

        for (GenericFormsRequirement r : inputs)
        {
            if (isButton(r))
            {
                buttonCount++;
            }

            if (!isAutoFulfillable(r))
            {
                return result;
            }
        }

        // Two or more auto-fulfillable buttons make the result false; for example, three auto
        // inputs of which two are buttons give false.
        if (buttonCount <= 1)
        {
            result = true;
        }

        return result;
    }

    public static boolean isAutoFulfillable(GenericFormsRequirement r)
    {
        // Both conditions are needed: the m_AutoFulfill flag alone does not count if the
        // requirement has no input.
        return (r.input != null && r.m_AutoFulfill);
    }

    public static boolean isPasscode(GenericFormsRequirement r)
    {
        return isInputWithCredentialType(r, "passcode");
    }

    public static boolean isInputWithCredentialType(GenericFormsRequirement r, String credentialType)
    {
        return (r.input != null && credentialType != null && credentialType.equals(r.credential.type));
    }

    public static boolean isButton(GenericFormsRequirement r)
    {
        return (r.input != null && r.input instanceof GenericFormsButtonInput);
    }

    public static boolean hasWarningOrErrorLabel(GenericFormsRequirement r)
    {
        // The label type is compared ignoring case, so "Error" and "WARNING" both count.
        return (r.label != null && ("error".equalsIgnoreCase(r.label.type) || "warning".equalsIgnoreCase(r.label.type)));
    }

    /**
     * Keeps the original order; requirements without an input, such as plain labels, or whose
     * credential has no id, are dropped.
     */
    public static GenericFormsRequirement[] getAllInputRequirements(GenericFormsRequirement[] requirements)
    {
        ArrayList<GenericFormsRequirement> inputs = new ArrayList<GenericFormsRequirement>();

        for (GenericFormsRequirement r : requirements)
        {
            if (r.credential != null && r.credential.id != null && r.input != null)
            {
                inputs.add(r);
            }
        }

        return toArray(inputs);
    }

    public static GenericFormsRequirement[] toArray(ArrayList<GenericFormsRequirement> reqs)
    {
        return reqs.toArray(new GenericFormsRequirement[reqs.size()]);
    }

    /**
     * Ready when every input's credential id is a key of credMap, or when the only input left is a
     * button. Example: username, password and button inputs with a map holding the username and
     * password ids leaves just the button, giving true.
     */
    public static boolean areAutoPostCredentialsReadyToPost(GenericFormsRequirement[] requirements, CredentialMap credMap)
    {
        Set<String> credentialIds = credMap.keySet();

        GenericFormsRequirement[] inputs = getAllInputRequirements(requirements);

        ArrayList<GenericFormsRequirement> remaining = new ArrayList<GenericFormsRequirement>();

        for (GenericFormsRequirement r : inputs)
        {
            remaining.add(r);
        }

        for (GenericFormsRequirement r : inputs)
        {
            if (credentialIds.contains(r.credential.id))
            {
                // remove(Object) drops the first element equal to r, and remaining always starts
                // with one entry per input.
                remaining.remove(r);
            }
        }

        boolean result;

        if (remaining.size() == 0)
        {
            result = true;
        }
        else if (remaining.size() == 1)
        {
            result = isButton(remaining.get(0));
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Changes the existing input objects rather than copies; only text inputs whose credential id
     * is a key of the map are touched, so a button with a matching id is skipped.
     */
    public static void setRequirementsWithReadOnlyValues(GenericFormsRequirement[] requirements, CredentialMap applicationProvidedCredentials)
    {
        Set<String> credentialIds = applicationProvidedCredentials.keySet();

        GenericFormsRequirement[] inputs = getAllInputRequirements(requirements);

        for (GenericFormsRequirement r : inputs)
        {
            String credentialId = r.credential.id;

            if (credentialIds.contains(credentialId) && (r.input instanceof GenericFormsTextInput))
            {
                GenericFormsTextInput ti = (GenericFormsTextInput)r.input;

                try
                {
                    // This may be a username, a password or something else.
                    // But whatever, we will use it as the initial value and
                    // set it as read-only so that the user can't edit it.

                    ti.initialValue = applicationProvidedCredentials.getSingleValue(credentialId);
                    ti.bReadOnly = true;
                }
                catch (AuthManException e)
                {
                    // The requirement is left unchanged if no single value can be read.
                }
            }
        }
    }

    /**
     * Keeps only web-view requirements in their original order; together with
     * filterForNonWebViewRequirements it splits the array so each element lands in exactly one
     * result.
     */
    public static GenericFormsRequirement[] filterForWebViewRequirements(GenericFormsRequirement[] requirements)
    {
        List<GenericFormsRequirement> result = new ArrayList<GenericFormsRequirement>();
        for (GenericFormsRequirement r : requirements)
        {
            if (isWebViewRequirement(r))
            {
                result.add(r);
            }
        }

        return result.toArray(new GenericFormsRequirement[result.size()]);
    }

    public static GenericFormsRequirement[] filterForNonWebViewRequirements(GenericFormsRequirement[] requirements)
    {
        List<GenericFormsRequirement> result = new ArrayList<GenericFormsRequirement>();
        for (GenericFormsRequirement r : requirements)
        {
            if (!isWebViewRequirement(r))
            {
                result.add(r);
            }
        }

        return result.toArray(new GenericFormsRequirement[result.size()]);
    }

    /**
     * A requirement with a null credential is not a web-view requirement, because instanceof is
     * false for null.
     */
    private static boolean isWebViewRequirement(GenericFormsRequirement r)
    {
        return (r.credential instanceof GenericFormsWebViewCredential);
    }
}
