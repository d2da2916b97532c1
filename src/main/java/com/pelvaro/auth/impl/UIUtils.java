/*
 * Builds XML text describing a generic authentication form in the shape of an authentication
 * response, so a form can be assembled locally. Each get...Xml helper returns one Requirement
 * element with the caller's strings passed through Utils.htmlEncode. Callers concatenate these
 * elements and hand the result to getFormXml, which wraps it in the fixed AuthenticateResponse
 * envelope together with a result, optional cancel button text and an optional timeout. All
 * methods are static, and the only shared state is the envelope template built once when the class
 * loads.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;

public class UIUtils
{
    /**
     * One radio-button option: name is written as the Display text shown to the user, and value is
     * written as the option's Value.
     */
    public static class NameValuePair
    {
        public String name;
        public String value;

        public NameValuePair(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Envelope with four %s placeholders, filled in order by getFormXml: the result status, the
     * optional CancelButtonText element, the optional Timeout element, and the concatenated
     * Requirement elements. PostBack and the empty StateContext are fixed text.
     */
    private static final String formTemplateXml;
    static
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\">");
        sb.append("<Status>success</Status>");
        sb.append("<Result>%s</Result>");
        sb.append("<StateContext />");
        sb.append("<AuthenticationRequirements>");
        sb.append("<PostBack>/dummy</PostBack>");
        sb.append("%s");
        sb.append("%s");
        sb.append("<Requirements>");
        sb.append("%s");
        sb.append("</Requirements>");
        sb.append("</AuthenticationRequirements>");
        sb.append("</AuthenticateResponse>");
        formTemplateXml = sb.toString();
    }

    public static String getFormXml(String result, String cancelButtonText, String requirementsXml)
    {
        // Same as the four-argument form with timeout 0, which leaves out the Timeout element.
        return getFormXml(result, cancelButtonText, requirementsXml, 0);
    }

    public static String getFormXml(String result, String cancelButtonText, String requirementsXml, int timeout) {

        // Null or empty cancel text leaves this placeholder empty rather than emitting an empty
        // element.
        String cancelButtonText_Effective = "";
        if (!TextUtils.isEmpty(cancelButtonText))
        {
            cancelButtonText_Effective = "<CancelButtonText>" + Utils.htmlEncode(cancelButtonText) + "</CancelButtonText>";
        }
        String timeoutText = "";
        // A zero or negative timeout leaves the placeholder empty; a timeout of 30 fills it with a
        // Timeout element holding 30.
        if (timeout > 0) {
            timeoutText = Utils.format("<Timeout>%s</Timeout>", timeout);
        }
        // Only result is encoded here. requirementsXml is inserted as given, because it is markup
        // built by the helpers below whose values were already encoded.
        return Utils.format(formTemplateXml, Utils.htmlEncode(result), cancelButtonText_Effective, timeoutText, requirementsXml);
    }

    public static String getMessageXml(String labelType, String labelText)
    {
        // Credential type none with no ID marks a display-only requirement; labelType chooses how
        // the text is shown, as getHeadingXml does by passing heading.
        String format = "<Requirement><Credential><Type>none</Type></Credential><Label><Text>%s</Text><Type>%s</Type></Label><Input /></Requirement>";
        return Utils.format(format, Utils.htmlEncode(labelText), Utils.htmlEncode(labelType));
    }

    public static String getButtonXml(String buttonId, String buttonText)
    {
        // An empty <Label> element is still emitted for buttons.
        String format = "<Requirement><Credential><ID>%s</ID><Type>none</Type></Credential><Label><Type/></Label><Input><Button>%s</Button></Input></Requirement>";
        return Utils.format(format, Utils.htmlEncode(buttonId), Utils.htmlEncode(buttonText));
    }

    public static String getPasswordXml(String id, String labelText)
    {
        String format = "<Requirement><Credential><ID>%s</ID><Type>password</Type></Credential><Label><Text>%s</Text><Type>plain</Type></Label><Input><Text><Secret>true</Secret></Text></Input></Requirement>";
        return Utils.format(format, Utils.htmlEncode(id), Utils.htmlEncode(labelText));
    }

    public static String getPasscodeXml(String id, String labelText)
    {
        String format = "<Requirement><Credential><ID>%s</ID><Type>passcode</Type></Credential><Label><Text>%s</Text><Type>plain</Type></Label><Input><Text><Secret>true</Secret></Text></Input></Requirement>";
        return Utils.format(format, Utils.htmlEncode(id), Utils.htmlEncode(labelText));
    }

    public static String getUsernameXml(String id, String labelText, String initialValue, boolean readOnly)
    {
        String format = "<Requirement><Credential><ID>%s</ID><Type>username</Type></Credential><Label><Text>%s</Text><Type>plain</Type></Label><Input><Text><InitialValue>%s</InitialValue><ReadOnly>%s</ReadOnly></Text></Input></Requirement>";
        // readOnly is written as the literal true or false; the three strings are encoded like
        // those in the other helpers.
        return Utils.format(format, Utils.htmlEncode(id), Utils.htmlEncode(labelText), Utils.htmlEncode(initialValue), (readOnly ? "true" : "false"));
    }

    public static String getHeadingXml(String labelText)
    {
        return getMessageXml("heading", labelText);
    }

    public static String getTextCredentialXml(String id, String labeltext)
    {
        String format = "<Requirement><Credential><ID>%s</ID><Type>textcredential</Type></Credential><Label><Text>%s</Text><Type>plain</Type></Label><Input><Text><Secret>true</Secret></Text></Input></Requirement>";
        return Utils.format(format, Utils.htmlEncode(id), Utils.htmlEncode(labeltext));
    }

    public static String getRadiobuttonXml(String id, String labeltext, NameValuePair[] namesAndValues) throws AuthManException
    {
        // An empty array is rejected because the initial selection is taken from the first pair's
        // value. For pairs (Yes, y) and (No, n), the output preselects y and lists two
        // DisplayValue entries in array order. A null array throws NullPointerException at the
        // length check.
        if (namesAndValues.length == 0)
            throw AuthManException.systemError("UIUtils.getRadiobuttonXml called with empty namesAndValues");
        StringBuilder displayValues = new StringBuilder();
        for (NameValuePair nameAndValue : namesAndValues)
        {
            String format = "<DisplayValue><Display>%s</Display><Value>%s</Value></DisplayValue>";
            displayValues.append(Utils.format(format, Utils.htmlEncode(nameAndValue.name), Utils.htmlEncode(nameAndValue.value)));
        }
        // Uses the textcredential type, as getTextCredentialXml does; only the Input element
        // differs, holding a RadioButton instead of a secret text field.
        String format =
                "<Requirement><Credential><ID>%s</ID><Type>textcredential</Type></Credential>" +
                        "<Label><Text>%s</Text><Type>plain</Type></Label><Input><RadioButton><InitialSelection>%s</InitialSelection>" +
                        "<DisplayValues>%s</DisplayValues></RadioButton></Input></Requirement>";
        // displayValues is passed without further encoding because each entry's name and value
        // were encoded as it was appended.
        return Utils.format(format,
                Utils.htmlEncode(id),
                Utils.htmlEncode(labeltext),
                Utils.htmlEncode(namesAndValues[0].value),
                displayValues);
    }
}
