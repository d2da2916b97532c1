/*
 * Turns an XML authentication response into a model that callers only read: createFromStream
 * builds a DOM Document, then parse reads the top-level status, result, log message, state
 * context, postback paths and cancel button text with absolute XPath expressions. Each Requirement
 * element is then visited in document order and split into a credential, an input and a label by
 * the static create helpers, which evaluate relative expressions against that element. An input's
 * kind is chosen by the first child of Input found, checking Text, CheckBox, Button and ComboBox
 * in that order. Values missing from the XML come back as empty strings, because XPath's string
 * conversion of an empty node-set is "". The getters expose the parsed state, and the public
 * string constants let GenericFormsParserUtils compare against the wire values.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.parser;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsButtonInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsCheckBoxInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsComboboxInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsCredential;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsLabel;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;
import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenericFormsParser
{
    /**
     * Paths without a leading slash are relative and are evaluated against one Requirement node;
     * the /AuthenticateResponse paths are evaluated against the whole document.
     */
    private static final String CredentialIdExpression                                   = "Credential/ID";
    private static final String CredentialSaveIdExpression                               = "Credential/SaveID";
    private static final String CredentialTypeExpression                                 = "Credential/Type";
    /**
     * Only these exact, case-sensitive literals are compared, so text such as "True" or "1" falls
     * through to the false default in the input builders.
     */
    private static final String FalseExpression                                          = "false";
    private static final String InputAssistiveTextExpressoin                             = "Input/AssistiveText";
    private static final String InputButtonExpression                                    = "Input/Button";
    private static final String InputCheckBoxExpression                                  = "Input/CheckBox";
    private static final String InputCheckBoxInitialValueExpression                      = "Input/CheckBox/InitialValue";
    /**
     * DisplayValue children are reached through these full paths from the Requirement node, not
     * from the DisplayValues node.
     */
    private static final String InputComboboxDisplayValuesDisplayValueDisplayExpression  = "Input/ComboBox/DisplayValues/DisplayValue/Display";
    private static final String InputComboboxDisplayValuesDisplayValueExpression         = "Input/ComboBox/DisplayValues/DisplayValue";
    private static final String InputComboboxDisplayValuesDisplayValueValueExpression    = "Input/ComboBox/DisplayValues/DisplayValue/Value";
    private static final String InputComboboxDisplayValuesExpression                     = "Input/ComboBox/DisplayValues";
    private static final String InputComboboxExpression                                  = "Input/ComboBox";
    private static final String InputComboboxInitialSelectionExpression                  = "Input/ComboBox/InitialSelection";
    private static final String InputTextConstraintExpressoin                            = "Input/Text/Constraint";
    private static final String InputTextExpression                                      = "Input/Text";
    private static final String InputTextInitialValueExpression                          = "Input/Text/InitialValue";
    private static final String InputTextReadOnlyExpression                              = "Input/Text/ReadOnly";
    private static final String InputTextSecretExpression                                = "Input/Text/Secret";
    private static final String LabelTextExpression                                      = "Label/Text";
    private static final String LabelTypeExpression                                      = "Label/Type";
    private static final String ResultExpression                                         = "/AuthenticateResponse/Result";
    private static final String LogMessageExpression                                     = "/AuthenticateResponse/LogMessage";
    private static final String RequirementsExpression                                   = "/AuthenticateResponse/AuthenticationRequirements/Requirements/Requirement";
    /**
     * Used when StateContext is absent or empty, so getStateContext never returns an empty string.
     */
    private static final String StateContextDefaultValue                                 = "1";
    private static final String StateContextExpression                                   = "/AuthenticateResponse/StateContext";
    private static final String StatusExpression                                         = "/AuthenticateResponse/Status";
    private static final String PostbackExpression                                       = "/AuthenticateResponse/AuthenticationRequirements/PostBack";
    private static final String CancelPostBackExpression                                 = "/AuthenticateResponse/AuthenticationRequirements/CancelPostBack";
    private static final String CancelButtonTextExpression                               = "/AuthenticateResponse/AuthenticationRequirements/CancelButtonText";
    private static final String TrueExpression                                           = "true";
    @SuppressWarnings("unused")
    private static final String        TAG          = "GenericFormsParser";
    @SuppressWarnings("unused")
    private static final boolean       printDebug   = false;
    /**
     * Key under which combineStateContextWithInputMap stores the state context in the map that is
     * sent back.
     */
    public static final String         StateContext = "StateContext";
    private String                     m_status     = "";
    private String                     m_result     = "";
    private String                     m_logMessage = "";
    private String                     m_stateContext = "1";
    private String                     m_postBackPath = "";
    private String                     m_cancelPostbackPath = "";
    private String                     m_cancelButtonText = "";
    /**
     * Requirements in document order, filled once by parse and handed out as this same list by
     * getFormElements.
     */
    private ArrayList<GenericFormsRequirement> m_formRequirements = new ArrayList<GenericFormsRequirement>();

    /**
     * Wire values of Status; GenericFormsParserUtils maps them to ParserStatus, and any other
     * value becomes StatusErrorOther.
     */
    public static final String        StatusSuccess                = "success";
    public static final String        StatusErrorBadRequest        = "error-bad-request";
    public static final String        StatusErrorInternalFailure   = "error-internal-failure";
    public static final String        StatusErrorParamsNotExpected = "error-params-not-expected";
    public static final String        StatusErrorSessionInvalid    = "error-sessionid-invalid";

    /**
     * Wire values of Result; unmatched values, including an empty one, map to ResultMoreInfo.
     */
    public static final String        ResultFail            = "fail";
    public static final String        ResultMoreInfo        = "more-info";
    public static final String        ResultUpdateCredential = "update-credentials";
    public static final String        ResultCancelled       = "cancelled";
    
    /**
     * Values the utilities compare against: password, none, confirmation and savecredentials
     * against Credential/Type, and error, errortext and heading against Label/Type.
     */
    public static final String        TypeUsername          = "username";
    public static final String        TypePassword          = "password";
    public static final String        TypeNewPassword       = "newpassword";
    public static final String        TypeDomain            = "domain";
    public static final String        TypeNone              = "none";
    public static final String        TypeErrorText         = "errortext";
    public static final String        TypeError             = "error";
    public static final String        HeadingType           = "heading";
    public static final String        ConfirmationType      = "confirmation";
    public static final String        SaveCredentialsType   = "savecredentials";
    
    public static final String        SaveIdUserName        = "ExplicitForms-Username";
    public static final String        SaveIdPassword        = "ExplicitForms-Password";
    public static final String        SaveIdDomain          = "ExplicitForms-Domain";

    /**
     * Private, so the only way to get a parser is createFromStream, which returns it already
     * parsed.
     */
    private GenericFormsParser()
    {
    }

    /**
     * Parses the whole stream in one call; any XML, I/O or XPath exception propagates, and in that
     * case no parser is returned.
     */
    public static GenericFormsParser createFromStream(InputStream is) throws SAXException, IOException, ParserConfigurationException,
            XPathExpressionException
    {
        GenericFormsParser parser = new GenericFormsParser();
        Document xmlDocument = XmlUtils.readXml(is);
        // A fresh XPath object is created for each stream and is shared by every helper call made
        // for that document.
        XPathFactory xpfactory = XPathFactory.newInstance();
        XPath xpath = xpfactory.newXPath();

        // parse fills the instance before it is returned, so callers never hold an unparsed
        // parser.
        parser.parse(xmlDocument, xpath);
        return parser;

    }

    /**
     * Called once from createFromStream; document-level fields are read first, then each
     * requirement is appended, so m_formRequirements ends up in document order.
     */
    private void parse(Document xmlDocument, XPath xpath) throws XPathExpressionException
    {
        // get the result
        m_status = (String) xpath.evaluate(StatusExpression, xmlDocument, XPathConstants.STRING);
        m_result = (String) xpath.evaluate(ResultExpression, xmlDocument, XPathConstants.STRING);
        m_logMessage = (String) xpath.evaluate(LogMessageExpression, xmlDocument, XPathConstants.STRING);
        m_stateContext = (String) xpath.evaluate(StateContextExpression, xmlDocument, XPathConstants.STRING);
        // An absent or empty StateContext falls back to "1"; for example, <StateContext/> yields
        // "1", while <StateContext>abc</StateContext> yields "abc".
        if ("".equals(m_stateContext)) {
    		m_stateContext = GenericFormsParser.StateContextDefaultValue;
        }

    	// Postback paths and cancel text are kept exactly as read; an absent element leaves an
    	// empty string.
    	m_postBackPath  = (String) xpath.evaluate(PostbackExpression, xmlDocument, XPathConstants.STRING);
    	m_cancelPostbackPath   = (String) xpath.evaluate(CancelPostBackExpression, xmlDocument, XPathConstants.STRING);
    	m_cancelButtonText = (String) xpath.evaluate(CancelButtonTextExpression, xmlDocument, XPathConstants.STRING);
    	
        // NODESET returns every Requirement under AuthenticationRequirements/Requirements; when
        // there are none, the loop does not run and the form has no elements.
        NodeList reqs = (NodeList) xpath.evaluate(RequirementsExpression, xmlDocument, XPathConstants.NODESET);
        for (int i = 0; i < reqs.getLength(); i++)
        {
            // loop over the requirements,
            // these can be inputs, buttons, comboboxes and checkboxes
            GenericFormsRequirement req = new GenericFormsRequirement();
            // Each node becomes the context for the relative Credential, Input and Label
            // expressions below, so a requirement only sees its own children.
            Node node = reqs.item(i);

            // create the credential object
            req.credential = createCredentialFromNode(node, xpath);
            // check for input
            req.input = createInputFromNode(node, xpath);
            // now for label
            req.label = createLabelFromNode(node, xpath);
            // assign to the member array
            m_formRequirements.add(req);
        }

    }

    /**
     * Both fields come back as empty strings, never null, when the Label element or its child is
     * missing.
     */
    private static GenericFormsLabel createLabelFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsLabel label = new GenericFormsLabel();
        label.text = (String) xpath.evaluate(LabelTextExpression, node, XPathConstants.STRING);
        label.type = (String) xpath.evaluate(LabelTypeExpression, node, XPathConstants.STRING);
        return label;
    }

    /**
     * Picks the builder from the first child found in the order Text, CheckBox, Button, ComboBox,
     * so a requirement holding both Text and ComboBox becomes a text input. It never returns null,
     * which the utilities rely on when they read fields of the input.
     */
    private static GenericFormsInput createInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsInput input;

        // NODE evaluation gives null when no such child exists, and that null is the presence
        // test.
        if (xpath.evaluate(InputTextExpression, node, XPathConstants.NODE) != null)
        {
            input = createTextInputFromNode(node, xpath);
        }
        else if (xpath.evaluate(InputCheckBoxExpression, node, XPathConstants.NODE) != null)
        {
            input = createCheckBoxInputFromNode(node, xpath);
        }
        else if (xpath.evaluate(InputButtonExpression, node, XPathConstants.NODE) != null)
        {
            input = createButtonInputFromNode(node, xpath);
        }
        else if (xpath.evaluate(InputComboboxExpression, node, XPathConstants.NODE) != null)
        {
            input = createComboboxFromNode(node, xpath);
        }
        else
        {
            // there is no input, maybe this is a confirmation label
            input = new GenericFormsInput();
        }
        return input;
    }

    /**
     * Display and Value nodes are collected across all DisplayValue entries and paired by
     * position; with three entries that each hold both, the arrays have length three and index 1
     * holds the second entry's pair.
     */
    private static GenericFormsInput createComboboxFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsComboboxInput input = new GenericFormsComboboxInput();

        // initial selection
        input.initialSelection = (String) xpath.evaluate(InputComboboxInitialSelectionExpression, node, XPathConstants.STRING);
        // get the list of display values
        NodeList displayNodes = (NodeList) xpath.evaluate(InputComboboxDisplayValuesDisplayValueDisplayExpression, node,
                XPathConstants.NODESET);
        NodeList valueNodes = (NodeList) xpath.evaluate(InputComboboxDisplayValuesDisplayValueValueExpression, node, XPathConstants.NODESET);

        int displayCount = displayNodes.getLength();
        int valueCount = valueNodes.getLength();
        // If the counts differ, for example three Display and two Value nodes, both arrays stay
        // null, so readers must allow for null; zero of each gives two empty arrays.
        if (displayCount == valueCount)
        {
            input.displayValues = new String[displayCount];
            input.values = new String[valueCount];
            // TODO: assistiveText
            for (int i = 0; i < displayCount; i++)
            {
                Node displayNode = displayNodes.item(i);
                // getTextContent joins all descendant text of the node, so nested markup inside
                // Display or Value is flattened into one string.
                input.displayValues[i] = displayNode.getTextContent();
                Node valueNode = valueNodes.item(i);
                input.values[i] = valueNode.getTextContent();
            }
        }
        return input;
    }

    /**
     * The STRING evaluation of Input/Button gives the element's concatenated text: <Button>Log
     * On</Button> gives "Log On", and an empty element gives "".
     */
    private static GenericFormsButtonInput createButtonInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsButtonInput input = new GenericFormsButtonInput();
        input.buton = (String) xpath.evaluate(InputButtonExpression, node, XPathConstants.STRING);

        return input;
    }

    /**
     * Only the exact text "true" sets initialValue; "false", a missing element (read as an empty
     * string) and other text such as "TRUE" all give false.
     */
    private static GenericFormsCheckBoxInput createCheckBoxInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsCheckBoxInput input = new GenericFormsCheckBoxInput();
        String initialValueText;
        // get the initial value
        initialValueText = (String) xpath.evaluate(InputCheckBoxInitialValueExpression, node, XPathConstants.STRING);
        if (FalseExpression.equals(initialValueText))
        {
            input.initialValue = false;
        }
        else
        {
            if (TrueExpression.equals(initialValueText))
            {
                input.initialValue = true;
            }
            else
            {
                // default value
                input.initialValue = false;
            }
        }
        return input;
    }

    /**
     * ReadOnly and Secret follow the same rule as the checkbox and are true only for the exact
     * text "true". Constraint and InitialValue are read under Input/Text, while AssistiveText is
     * read from Input/AssistiveText, a direct child of Input.
     */
    private static GenericFormsTextInput createTextInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {

        GenericFormsTextInput input = new GenericFormsTextInput();
        // other values
        String value;
        // default is false
        value = (String) xpath.evaluate(InputTextReadOnlyExpression, node, XPathConstants.STRING);
        // A missing ReadOnly element evaluates to "" and so lands in the default false branch.
        if (FalseExpression.equals(value))
        {
            input.bReadOnly = false;
        }
        else
        {
            if (TrueExpression.equals(value))
            {
                input.bReadOnly = true;
            }
            else
            {
                // default value
                input.bReadOnly = false;
            }
        }
        // now for secret
        value = (String) xpath.evaluate(InputTextSecretExpression, node, XPathConstants.STRING);
        // Secret is tested for "true" first, and every other value, including an absent one, ends
        // as false.
        if (TrueExpression.equals(value))
        {
            input.bSecret = true;
        }
        else
        {
            if (FalseExpression.equals(value))
            {
                input.bSecret = false;
            }
            else
            {
                input.bSecret = false;
            }
        }
        input.constraint = (String) xpath.evaluate(InputTextConstraintExpressoin, node, XPathConstants.STRING);
        input.initialValue = (String) xpath.evaluate(InputTextInitialValueExpression, node, XPathConstants.STRING);
        input.assistiveText = (String) xpath.evaluate(InputAssistiveTextExpressoin, node, XPathConstants.STRING);
        return input;
    }

    /**
     * Type, ID and SaveID are read as strings and are empty when absent; Type is what the
     * utilities compare against TypePassword, TypeNone and the other type constants.
     */
    private static GenericFormsCredential createCredentialFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsCredential cred = new GenericFormsCredential();
        cred.type = (String) xpath.evaluate(CredentialTypeExpression, node, XPathConstants.STRING);
        cred.id = (String) xpath.evaluate(CredentialIdExpression, node, XPathConstants.STRING);
        cred.saveId = (String) xpath.evaluate(CredentialSaveIdExpression, node, XPathConstants.STRING);
        return cred;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes are seen by every later utility
     * call on this parser.
     */
    public ArrayList<GenericFormsRequirement> getFormElements()
    {
        return m_formRequirements;
    }

    /**
     * Raw Status string, empty when absent; getGenericFormsParserStatus maps it to the enum.
     */
    public String getStatus()
    {
        return this.m_status;
    }

    /**
     * Raw Result string, empty when absent; getGenericFormsParserResult maps it to the enum.
     */
    public String getResult()
    {
        return this.m_result;
    }

    public String getLogMessage()
    {
        return this.m_logMessage;
    }

    /**
     * Never empty, because parse substitutes "1" when the response gives no state context.
     */
    public String getStateContext()
    {
        return this.m_stateContext;
    }

    /**
     * Empty string when the PostBack element is absent.
     */
    public String getPostbackPath()
    {
        return this.m_postBackPath;
    }

    public String getCancelPostbackPath()
    {
        return this.m_cancelPostbackPath;
    }

    public String getCancelButtonText()
    {
        return this.m_cancelButtonText;
    }
}
