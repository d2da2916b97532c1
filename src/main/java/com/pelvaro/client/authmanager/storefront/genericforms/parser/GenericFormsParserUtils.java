/*
 * Answers questions about a parsed GenericFormsParser: which requirements are fillable input
 * fields, whether a heading, errors, password, save-credentials checkbox, confirmation or cancel
 * button is present, and how the status and result strings map to enums. An input field here is a
 * requirement whose input is a GenericFormsTextInput or GenericFormsComboboxInput, and counting,
 * indexing and type listing all use that rule in document order. isAutoAnswerPossible combines the
 * status, result, field count, field types and error checks to decide whether known values can
 * answer the form without the user. All methods are static and only read the parser;
 * combineStateContextWithInputMap also writes into the caller's map.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.parser;

import com.pelvaro.client.Util;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsButtonInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsCheckBoxInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsComboboxInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;

import java.util.ArrayList;
import java.util.Map;

public class GenericFormsParserUtils
{
    /**
     * Collects the credential types of text and combobox inputs in document order, keeping
     * duplicates; for example, a username text, a checkbox and a password text give [username,
     * password].
     */
    private static ArrayList<String> getInputFieldTypes(GenericFormsParser p)
    {
        ArrayList<String> types = new ArrayList<String>();
        ArrayList<GenericFormsRequirement> requirements = p.getFormElements();
        for (GenericFormsRequirement r : requirements)
        {
            if (r.input instanceof GenericFormsTextInput)
            {
                types.add(r.credential.type);
            }
            else if (r.input instanceof GenericFormsComboboxInput)
            {
                types.add(r.credential.type);
            }
        }
        return types;
    }

    /**
     * Becomes true as soon as any label has type error or errortext, whatever kind of input that
     * requirement has.
     */
    private static boolean formContainsErrorEntries(GenericFormsParser p)
    {
        boolean bErrorPresent = false;
        ArrayList<GenericFormsRequirement> requirements = p.getFormElements();
        for (GenericFormsRequirement r : requirements)
        {
            // Compares the label type, not the credential type.
            if (GenericFormsParser.TypeError.equals(r.label.type) || GenericFormsParser.TypeErrorText.equals(r.label.type))
            {
                bErrorPresent = true;
                break;
            }
        }
        return bErrorPresent;
    }

    /**
     * Zero-based lookup among text and combobox requirements only; for [heading label, username
     * text, checkbox, password text], i=1 gives the password requirement. Returns null when i is
     * negative or not less than getInputFieldCount.
     */
    public static GenericFormsRequirement getInputFieldFormElement(GenericFormsParser parser, int i)
    {
        GenericFormsRequirement requirement = null;
        int inputFieldCount = 0;
        ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();
        for (GenericFormsRequirement r : requirements)
        {
            if (r.input instanceof GenericFormsTextInput)
            {
                // inputFieldCount only advances on input fields, so requirements of other kinds
                // never shift the index.
                if (inputFieldCount == i)
                {
                    requirement = r;
                    break;
                }
                else
                {
                    inputFieldCount++;
                }
            }
            else if (r.input instanceof GenericFormsComboboxInput)
            {
                if (inputFieldCount == i)
                {
                    requirement = r;
                    break;
                }
                else
                {
                    inputFieldCount++;
                }
            }
        }
        return requirement;
    }

    /**
     * Keeps text and combobox requirements, plus any requirement with credential type none whose
     * label type is not heading. Because && binds tighter than ||, the heading test applies only
     * to that last case, and instanceof GenericFormsInput holds for every input the parser builds.
     */
    public static ArrayList<GenericFormsRequirement> getInputFieldsAndLabels(GenericFormsParser parser)
    {
        ArrayList<GenericFormsRequirement> knownControls = new ArrayList<GenericFormsRequirement>();
        ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();
        for (GenericFormsRequirement req : requirements)
        {
            if (req.input instanceof GenericFormsTextInput ||
                req.input instanceof GenericFormsComboboxInput ||
                req.input instanceof GenericFormsInput && GenericFormsParser.TypeNone.equals(req.credential.type) && !GenericFormsParser.HeadingType.equals(req.label.type))
            {
                knownControls.add(req);
            }
        }
        return knownControls;
    }

    /**
     * Counts the same text and combobox requirements that getInputFieldFormElement indexes and
     * getInputFieldTypes lists.
     */
    public static int getInputFieldCount(GenericFormsParser parser)
    {
        int inputFieldCount = 0;
        ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();
        for (GenericFormsRequirement requirement : requirements)
        {
            if ((requirement.input instanceof GenericFormsTextInput) || (requirement.input instanceof GenericFormsComboboxInput))
            {
                inputFieldCount++;
            }
        }
        return inputFieldCount;
    }

    /**
     * The first label of type heading wins; the result is null when there is none, so callers must
     * check it.
     */
    public static String getFormHeading(GenericFormsParser parser)
    {
        String heading = null;
        ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();
        for (GenericFormsRequirement requirement : requirements)
        {
            if (GenericFormsParser.HeadingType.equals(requirement.label.type))
            {
                heading = requirement.label.text;
                break;
            }
        }
        return heading;
    }

    /**
     * Exact, case-sensitive match on the Status string; an absent Status (an empty string) or an
     * unknown one gives StatusErrorOther.
     */
    public static ParserStatus getGenericFormsParserStatus(GenericFormsParser parser)
    {
        ParserStatus parserStatus = ParserStatus.StatusErrorOther;
        String status = parser.getStatus();
        if (GenericFormsParser.StatusErrorBadRequest.equals(status))
        {
            parserStatus = ParserStatus.StatusErrorBadRequest;
        }
        else if (GenericFormsParser.StatusErrorInternalFailure.equals(status))
        {
            parserStatus = ParserStatus.StatusErrorInternalFailure;
        }
        else if (GenericFormsParser.StatusErrorParamsNotExpected.equals(status))
        {
            parserStatus = ParserStatus.StatusErrorParamsNotExpected;
        }
        else if (GenericFormsParser.StatusErrorSessionInvalid.equals(status))
        {
            parserStatus = ParserStatus.StatusErrorSessionInvalid;
        }
        else if (GenericFormsParser.StatusSuccess.equals(status))
        {
            parserStatus = ParserStatus.StatusSuccess;
        }
        return parserStatus;
    }

    /**
     * Unlike status, the fallback here is ResultMoreInfo, so an absent or unrecognised Result is
     * treated the same as more-info.
     */
    public static ParserResult getGenericFormsParserResult(GenericFormsParser parser)
    {
        ParserResult parserResult = ParserResult.ResultMoreInfo;
        String result = parser.getResult();
        if (GenericFormsParser.ResultCancelled.equals(result))
        {
            parserResult = ParserResult.ResultCancelled;
        }
        else if (GenericFormsParser.ResultMoreInfo.equals(result))
        {
            parserResult = ParserResult.ResultMoreInfo;
        }
        else if (GenericFormsParser.ResultUpdateCredential.equals(result))
        {
            parserResult = ParserResult.ResultUpdateCredential;
        }
        else if (GenericFormsParser.ResultFail.equals(result))
        {
            parserResult = ParserResult.ResultFail;
        }
        return parserResult;
    }

    /**
     * True only if the status is success, the result maps to ResultMoreInfo (which includes an
     * absent Result), there are between one and knownTypes.size() input fields, each field's
     * credential type is a key in knownTypes, and no label is an error. For example, username and
     * password fields with keys {username, password, domain} pass the count check as 2 <= 3, while
     * a newpassword field would fail the key check.
     */
    public static boolean isAutoAnswerPossible(GenericFormsParser p, Map<String, String> knownTypes)
    {
        boolean bResult = false;
        ParserStatus status = getGenericFormsParserStatus(p);
        if (status == ParserStatus.StatusSuccess)
        {
            ParserResult result = getGenericFormsParserResult(p);
            if (result == ParserResult.ResultMoreInfo)
            {
                int inputFieldCount = getInputFieldCount(p);
                // The size check only bounds the count, so duplicated types, such as two password
                // fields against the keys {username, password}, still pass when every type is a
                // key.
                if (inputFieldCount <= knownTypes.size() && inputFieldCount > 0)
                {
                    // see if there are any controls that are unknown
                    boolean bContinue = true;
                    {
                        ArrayList<String> inputFieldTypes = getInputFieldTypes(p);
                        for (String type : inputFieldTypes)
                        {
                            // Stops at the first unknown type; containsKey tests keys only, so a
                            // key mapped to null still counts as known.
                            if (!knownTypes.containsKey(type))
                            {
                                bContinue = false;
                                break;
                            }
                        }
                    }
                    if (bContinue)
                    {
                        // check to see if there are any errors in the label
                        if (!formContainsErrorEntries(p))
                        {
                            bResult = true;
                        }
                    }
                }
            }
        }
        return bResult;
    }


    /**
     * Requires a checkbox input whose credential type is savecredentials; a text field of that
     * type does not count.
     */
    public static boolean isSaveCredentialsCheckboxPresent(GenericFormsParser parser)
    {
        boolean bPresent = false;
        ArrayList<GenericFormsRequirement> elements = parser.getFormElements();
        for (GenericFormsRequirement element : elements)
        {
            if (element.input instanceof GenericFormsCheckBoxInput && GenericFormsParser.SaveCredentialsType.equals(element.credential.type))
            {
                bPresent = true;
                break;
            }
        }
        return bPresent;
    }
    
    /**
     * Decided only by CancelButtonText, which parse leaves as an empty string when the element is
     * absent; the emptiness test is delegated to Util.isNullOrEmptyString.
     */
    public static boolean isCancelButtonRequired(GenericFormsParser parser)
    {
        String cancelButtonText = parser.getCancelButtonText();
        return !Util.isNullOrEmptyString(cancelButtonText);
    }
    
    /**
     * instanceof GenericFormsInput holds for every input the parser builds, so this in effect
     * looks for any requirement whose credential type is confirmation.
     */
    public static boolean isConfirmationMessagePresent(GenericFormsParser parser)
    {
        boolean bPresent = false;
        ArrayList<GenericFormsRequirement> elements = parser.getFormElements();
        for (GenericFormsRequirement element : elements)
        {
            if (element.input instanceof GenericFormsInput && GenericFormsParser.ConfirmationType.equals(element.credential.type))
            {
                bPresent = true;
                break;
            }
        }
        return bPresent;
    }
    
    /**
     * This method will combine the state-context that is part of the parser
     * member with the inputMap that is to be submitted to another webapi.
     * @param parser the generic forms parser
     * @param inputMap the map of input fields.
     */
    public static void combineStateContextWithInputMap(GenericFormsParser parser, Map<String, String> inputMap)
    {
        // Overwrites any existing StateContext entry, and the map must accept put; the value is
        // never empty because parse substitutes "1".
        inputMap.put(GenericFormsParser.StateContext, parser.getStateContext());
    }
    
    /**
     * Scans every requirement without stopping, so with several buttons the last one's text is
     * returned; the result is null when there is no button.
     */
    public static String getSubmitButtonLabel(GenericFormsParser parser)
    {
        String label = null;
        for (GenericFormsRequirement widget : parser.getFormElements())
        {
            if (widget.input instanceof GenericFormsButtonInput)
                label = ((GenericFormsButtonInput)widget.input).buton;
        }
        return label;
    }
    
    /**
     * Checks text and combobox fields of credential type password and is true for one or more of
     * them, unlike getPasswordField, which needs exactly one text field.
     */
    public static boolean isPasswordFieldPresent(GenericFormsParser parser)
    {
        boolean bPresent = false;
        ArrayList<String> inputFieldTypes = getInputFieldTypes(parser);
        for (String type : inputFieldTypes)
        {
            if (GenericFormsParser.TypePassword.equals(type))
            {
                bPresent = true;
                break;
            }
        }
        return bPresent;
    }
    
    /**
     * This method will return the password field generic forms object from the
     * forms requirements. It assumes that there is only one password field and 
     * will return an error (null) if this is not the case.
     * 
     * @param requirements the list of generic forms requirements.
     * @return the password field or null if an error condition occurs.
     */
    public static GenericFormsRequirement getPasswordField(Iterable<GenericFormsRequirement> requirements)
    {
        GenericFormsRequirement passwordField = null;

        // Only text inputs of type password are considered; [username, password] returns the
        // password requirement, while [password, newpassword, password] returns null at the second
        // password.
        for(GenericFormsRequirement r : requirements){
            if (r.input instanceof GenericFormsTextInput){
                if(GenericFormsParser.TypePassword.equals(r.credential.type)){
                    // A second password field resets the result to null and stops the scan, so a
                    // non-null return means exactly one such field exists.
                    if(passwordField != null){
                        // password field already discovered
                        passwordField = null;
                        break;
                    }
                    passwordField = r;
                }
            }
        }
        
        return passwordField;
    }

    /**
     * ResultMoreInfo is also the fallback for unknown Result strings.
     */
    public static enum ParserResult
    {
        ResultMoreInfo, ResultCancelled, ResultUpdateCredential, ResultFail
    }

    /**
     * StatusErrorOther stands for any Status string not listed in GenericFormsParser, including an
     * empty one.
     */
    public static enum ParserStatus
    {
        StatusSuccess, StatusErrorBadRequest, StatusErrorInternalFailure, StatusErrorParamsNotExpected, StatusErrorSessionInvalid, StatusErrorOther
    };

}
