/*
 * Turns a parsed authentication response XML document into plain values and a list of form
 * requirements, so a caller can build a form without knowing the response format.
 * createFromDocument makes a parser, gives it an XPath whose prefixes come from the static
 * namespace mapper, and runs parse. parse reads the top-level response fields, then walks every
 * Requirement element in order. For each requirement, the create and parse helpers evaluate
 * relative XPath expressions against that element to build a credential, an optional input and a
 * label. All state is filled once during creation, and the getters only return what parse stored.
 */
package com.pelvaro.auth.genericforms;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;
import com.pelvaro.auth.impl.Utils;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that parses an authentication document.
 *
 * This class is responsible for transforming xml
 * documents into a list of label, credential
 * and input objects such that the caller does not need to
 * know at all about the protocol.
 */
public class GenericFormsParser
{
    // namespace prefix constants
    static public final String FormNameSpace = "http://pelvaro.com/authentication/response/1";
    /**
     * The f, wv and fe prefixes are written by hand into every XPath expression below, and the
     * static block binds each one to its namespace URI. Changing a prefix value here without
     * changing the expressions would leave them using an unbound prefix.
     */
    static public final String FormNameSpacePrefix = "f";
    
    static public final String WebViewNameSpace = "http://pelvaro.com/authentication/response/webview/1";
    static public final String WebViewNameSpacePrefix = "wv";
    
    static public final String FormsExtensionNameSpace = "http://pelvaro.com/authentication/response/extensions/1";
    static public final String FormsExtensionNameSpacePrefix = "fe";
    
    // result constants
    static public final String ResultSuccess = "success";
    /**
     * No result value is compared anywhere in this class; the Result element's text is stored
     * exactly as it arrives and handed back by getResult.
     */
    static public final String ResultMoreInfo = "more-info";
    static public final String ResultUpdateCredential = "update-credentials";
    static public final String ResultCancelled = "cancelled";
    static public final String ResultFail = "fail";

    // status constants
    static public final String StatusSuccess = "success";
    /**
     * Status values are not checked here either; getStatus returns whatever text the Status
     * element held, or an empty string when the element is absent.
     */
    static public final String StatusErrorInternalFailure = "error-internal-failure";
    static public final String StatusErrorParamsNotExpected = "error-params-not-expected";
    static public final String StatusErrorBadRequest = "error-bad-request";
    static public final String StatusErrorSessionInvalid = "error-sessionid-invalid";

    // credential type constants
    static public final String TypeNone = "none";
    /**
     * Of the credential types, only TypeNone and TypeWebView are compared in this class. A type of
     * webview selects the web view credential path, and none is the type an auto post credential
     * is expected to carry.
     */
    static public final String TypeUsername = "username";
    static public final String TypePassword = "password";
    static public final String TypeDomain = "domain";
    static public final String TypeRealm= "realm";
    static public final String TypeNewPassword = "newpassword";
    static public final String TypePasscode = "passcode";
    static public final String TypePIN = "pin";
    static public final String TypeSaveCredentials = "savecredentials";
    static public final String TypeTextCredential = "textcredential";
    static public final String TypeWebView = "webview";    
    
    // label type constants
    static public final String LabelTypePlain = "plain";
    /**
     * Only LabelTypeNone is used in this class, to warn when an auto post requirement also has a
     * label with a real type.
     */
    static public final String LabelTypeHeading = "heading";
    static public final String LabelTypeHeading2 = "heading2";
    static public final String LabelTypeImage = "image";
    static public final String LabelTypeInformation = "information";
    static public final String LabelTypeConfirmation = "confirmation";
    static public final String LabelTypeWarning = "warning";
    static public final String LabelTypeError = "error";
    static public final String LabelTypeHyperLink = "hyperlink";
    static public final String LabelTypeNone = "none";

    // xpath expressions
    static private final String StatusExpression                    = "/f:AuthenticateResponse/f:Status";
    /**
     * The top-level expressions are absolute paths from the document root, and parse evaluates
     * each of them once against the whole document.
     */
    static private final String ResultExpression                    = "/f:AuthenticateResponse/f:Result";
    static private final String LogMessageExpression                = "/f:AuthenticateResponse/f:LogMessage";
    static private final String StateContextExpression              = "/f:AuthenticateResponse/f:StateContext";

    /**
     * The postback, cancel and timeout values sit under AuthenticationRequirements; string
     * evaluation turns a missing element into an empty string rather than null.
     */
    static private final String PostbackExpression                  = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:PostBack";
    static private final String CancelPostbackExpression            = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelPostBack";
    static private final String CancelButtonTextExpression          = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelButtonText";
    static private final String TimeoutExpression                   = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:Timeout";
    
    /**
     * Selects every Requirement element. Every expression after this one is relative and is
     * evaluated with a single requirement node as context, so it only sees that requirement's own
     * children.
     */
    static private final String RequirementsExpression              = "/f:AuthenticateResponse/f:AuthenticationRequirements/f:Requirements/f:Requirement";
    /**
     * The Value element is in the extensions namespace, unlike the other credential children. Its
     * presence alone is what parseAutoPostCredential uses to mark a requirement as an auto post
     * credential.
     */
    static private final String CredentialAutoPostValueExpression   = "f:Credential/fe:Value";
    static private final String CredentialTypeExpression            = "f:Credential/f:Type";
    static private final String CredentialIdExpression              = "f:Credential/f:ID";
    static private final String CredentialSaveIdExpression          = "f:Credential/f:SaveID";
    static private final String CredentialWebViewExpression         = "f:Credential/wv:WebView";
    static private final String CredentialWebViewStartUrlExpression = "f:Credential/wv:WebView/wv:StartUrl";
    static private final String CredentialWebViewPostDataExpression = "f:Credential/wv:WebView/wv:PostData";
    
    /**
     * Label and input expressions are also evaluated relative to one Requirement node; the label's
     * Type is read here apart from the credential's Type.
     */
    static private final String LabelTypeExpression                 = "f:Label/f:Type";
    static private final String LabelTextExpression                 = "f:Label/f:Text";
    static private final String LabelHighlightFieldExpression       = "f:Label/f:HighlightFields/f:CredentialID";
    static private final String LabelBinaryExpression               = "f:Label/f:Binary";
    
    /**
     * createInputFromNode tests the Text element only for presence to choose a text input, and its
     * child elements supply that input's flags and values.
     */
    static private final String InputTextExpression                 = "f:Input/f:Text";
    static private final String InputTextInitialValueExpression     = "f:Input/f:Text/f:InitialValue";
    static private final String InputTextConstraintExpressoin       = "f:Input/f:Text/f:Constraint";
    static private final String InputTextSecretExpression           = "f:Input/f:Text/f:Secret";
    static private final String InputTextReadOnlyExpression         = "f:Input/f:Text/f:ReadOnly";
    static private final String InputAssistiveTextExpressoin        = "f:Input/f:AssistiveText";

    static private final String InputButtonExpression               = "f:Input/f:Button";
    static private final String InputCheckBoxExpression             = "f:Input/f:CheckBox";
    static private final String InputCheckBoxInitialValueExpression = "f:Input/f:CheckBox/f:InitialValue";

    static private final String RadioButtonExpression               = "f:Input/f:RadioButton";
    static private final String RadioButtonInitialSelectionExpression = "f:Input/f:RadioButton/f:InitialSelection";
    static private final String RadioButtonDisplayValueExpression   = "f:Input/f:RadioButton/f:DisplayValues/f:DisplayValue";

    static private final String ComboBoxExpression                  = "f:Input/f:ComboBox";
    static private final String ComboBoxInitialSelectionExpression  = "f:Input/f:ComboBox/f:InitialSelection";
    static private final String ComboBoxDisplayValueExpression      = "f:Input/f:ComboBox/f:DisplayValues/f:DisplayValue";

    /**
     * Multi combo box display values carry a Select child in addition to Display and Value, which
     * the single-choice inputs do not have.
     */
    static private final String MultiComboBoxExpression                  = "f:Input/f:MultiComboBox";
    static private final String MultiComboBoxDisplayValueSelectExpression = "f:Input/f:MultiComboBox/f:DisplayValues/f:DisplayValue";

    /**
     * These three expressions are relative to a single DisplayValue node rather than to a
     * Requirement node.
     */
    static private final String DisplayExpression                   = "f:Display";
    static private final String ValueExpression                     = "f:Value";
    static private final String SelectExpression                    = "f:Select";    
    
    // other constants
    static private final String StateContextDefaultValue = "1";
    /**
     * toBoolean compares flag text against these exact lower-case strings, with no trimming and no
     * case folding.
     */
    static private final String TrueConstant = "true";
    static private final String FalseConstant = "false";
    
    /**
     * One mapper, built once when the class loads and never changed afterwards, is shared by every
     * XPath that createFromDocument makes.
     */
    static private final NamespaceContext s_ContextMapper;
    static
    {
        // Each namespace URI is paired with the prefix used in the expressions. The resulting
        // context is what lets steps such as f:Status match elements in those namespaces.
        NamespaceContextMapperBuilder builder = new NamespaceContextMapperBuilder();
        
        builder.add(FormNameSpace, FormNameSpacePrefix);
        builder.add(WebViewNameSpace, WebViewNameSpacePrefix);
        builder.add(FormsExtensionNameSpace, FormsExtensionNameSpacePrefix);
        
        s_ContextMapper = builder.createNamespaceContext();
    }

    // user data
    private String m_status = "";
    /**
     * These hold the top-level response values exactly as read; parse overwrites every one of
     * them, and the timeout is the only one that gets converted or checked.
     */
    private String m_result = "";
    private String m_logMessage = "";
    private String m_stateContext = StateContextDefaultValue;
    private String m_postBackPath = "";
    private String m_cancelPostbackPath = "";
    private String m_cancelButtonText = "";
    /**
     * Stays 0 when the Timeout element is missing or blank, because parse assigns it only after
     * Integer.parseInt succeeds.
     */
    private int m_timeoutSecs = 0;
    
    // this is where all of our labels, credentials and inputs are stored
    private ArrayList<GenericFormsRequirement> m_formRequirements = new ArrayList<GenericFormsRequirement>();

    // only used internally, constructor can't be called
    private GenericFormsParser() {}
    
    /**
     * This is the only way to get a parser. It makes a fresh XPath on every call, so separate
     * parses never share an XPath object. It either returns a fully filled parser or lets the
     * exception from parse propagate.
     */
    public static GenericFormsParser createFromDocument(Document xmlDocument) throws XPathExpressionException, AuthManException
    {
        GenericFormsParser parser = new GenericFormsParser();
        
        XPath xpath  = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(s_ContextMapper);
        
        parser.parse(xmlDocument, xpath);
        return parser;
    }

    /**
     * Reads the scalar fields first and the requirements last. Any exception part way through
     * escapes before createFromDocument returns, so a partly filled parser never reaches the
     * caller. Such exceptions come from a bad timeout, an invalid binary label, a web view
     * credential without a start URL, or an auto post credential without an ID.
     */
    private void parse(Document xmlDocument, XPath xpath) throws XPathExpressionException, AuthManException
    {
        // String evaluation returns the element's text content, or an empty string when the
        // element is absent, so none of the top-level fields ends up null.
        m_status = (String) xpath.evaluate(StatusExpression,
                                           xmlDocument,
                                           XPathConstants.STRING);
        
        m_result = (String) xpath.evaluate(ResultExpression, 
                                           xmlDocument, 
                                           XPathConstants.STRING );
        
        m_logMessage = (String) xpath.evaluate(LogMessageExpression, 
                                               xmlDocument, 
                                               XPathConstants.STRING);
        
        m_stateContext = (String) xpath.evaluate(StateContextExpression, 
                                                 xmlDocument, 
                                                 XPathConstants.STRING);
        
        m_postBackPath = (String) xpath.evaluate(PostbackExpression, 
                                                 xmlDocument, 
                                                 XPathConstants.STRING);
        
        m_cancelPostbackPath = (String) xpath.evaluate(CancelPostbackExpression, 
                                                       xmlDocument, 
                                                       XPathConstants.STRING);
        
        m_cancelButtonText = (String) xpath.evaluate(CancelButtonTextExpression, 
                                                     xmlDocument, 
                                                     XPathConstants.STRING);
        
        // The timeout is trimmed before it is parsed, so whitespace around the number is accepted.
        // For example, " 30 " becomes 30. Text such as "30s", or "99999999999", which overflows
        // int, raises NumberFormatException and is reported as a protocol error.
        String timeoutStr = ((String) xpath.evaluate(TimeoutExpression,
                                                     xmlDocument,
                                                     XPathConstants.STRING)).trim();
        try
        {
            // An empty or absent Timeout skips the parse entirely and leaves m_timeoutSecs at 0,
            // which getTimeoutSecs treats as not set.
            if(!TextUtils.isEmpty(timeoutStr))
                m_timeoutSecs = Integer.parseInt(timeoutStr);
        }
        catch(NumberFormatException nfe)
        {
            // The underlying NumberFormatException is not chained, so only this protocol error
            // message reaches the caller.
            throw AuthManException.protocolError("The server sent a form with an invalid timeout");
        }
        
        // Requirements are kept in the order of the node set, because it is walked by index and
        // each entry is appended in turn.
        NodeList reqs = (NodeList) xpath.evaluate(RequirementsExpression, 
                                                  xmlDocument, 
                                                  XPathConstants.NODESET);
        
        for(int i = 0; i < reqs.getLength(); i++)
        {
            GenericFormsRequirement req = new GenericFormsRequirement();
            Node node = reqs.item(i);
            
            // Every requirement gets a non-null credential and label, but input is null when the
            // requirement has none of the known input elements, so consumers must check for that.
            req.credential = createCredentialFromNode(node, xpath);
            req.input = createInputFromNode(node, xpath);
            req.label = createLabelFromNode(node, xpath);
            
            m_formRequirements.add(req);
        }
    }

    /**
     * Builds the label from the Label child of one requirement. Text and type are empty strings
     * when absent, and the binary media fields are set only when a Binary element has content.
     */
    private static GenericFormsLabel createLabelFromNode(Node node, XPath xpath) throws XPathExpressionException, AuthManException
    {
        GenericFormsLabel label = new GenericFormsLabel();
        
        label.text = (String) xpath.evaluate(LabelTextExpression, node, XPathConstants.STRING);
        label.type = (String) xpath.evaluate(LabelTypeExpression, node, XPathConstants.STRING);
        
        NodeList highlightFieldNodes = (NodeList) xpath.evaluate(LabelHighlightFieldExpression, 
                                                                 node,
                                                                 XPathConstants.NODESET);
        
        // The array is sized to the number of matched CredentialID elements, so a label with no
        // highlights gets a zero-length array rather than null. Each entry is the raw text of one
        // CredentialID.
        label.highlightFields = new String[highlightFieldNodes.getLength()];
        for(int i = 0; i < highlightFieldNodes.getLength(); i++)
        {
            label.highlightFields[i] = highlightFieldNodes.item(i).getTextContent();
        }
 
        // Runs after the text, type and highlight fields are filled. If the data URI is invalid,
        // the exception ends the whole parse, so this half-built label is never kept.
        parseBinaryTag(label,xpath,node);

        return label;
    }

    /**
     * Decodes the Binary element, which holds a base64 data URI, into a media type and a byte
     * array by calling Utils.parseBase64DataURI.
     */
    private static void parseBinaryTag(GenericFormsLabel label, XPath xpath, Node node) throws XPathExpressionException, AuthManException
    {
        String dataUrl = (String) xpath.evaluate(LabelBinaryExpression, node, XPathConstants.STRING);
        
        // An empty or missing Binary element counts as no media and leaves both binary fields on
        // the label untouched.
        if(!TextUtils.isEmpty(dataUrl))
        {
            Utils.ParseBase64DataURIResult base64Decode = Utils.parseBase64DataURI(dataUrl);
            // A non-empty string that is not a valid base64 data URI aborts the whole parse with a
            // protocol error that quotes the string.
            if(!base64Decode.stringWasValidBase64DataURI)
                throw AuthManException.protocolError("Failed to parse the binary Data URI string: %s",dataUrl);

            label.binaryMediaType = base64Decode.mediaType;
            label.binaryMedia = base64Decode.binaryData;
        }
    }

    /**
     * Picks at most one input kind by testing for each input element in a fixed order: text, check
     * box, button, radio button, combo box, then multi combo box. The first match wins, so a
     * requirement with both Text and CheckBox yields only a text input.
     */
    private static GenericFormsInput createInputFromNode(Node node, XPath xpath) throws XPathExpressionException, AuthManException
    {
        GenericFormsInput input = null;
        
        if(xpath.evaluate(InputTextExpression, node, XPathConstants.NODE) != null)
        {
            input = createTextInputFromNode(node, xpath);
        }
        else if(xpath.evaluate(InputCheckBoxExpression, node, XPathConstants.NODE) != null)
        {
            input = createCheckBoxInputFromNode(node, xpath);
        }
        else if(xpath.evaluate(InputButtonExpression, node, XPathConstants.NODE) != null)
        {
            input = createButtonInputFromNode(node, xpath);
        }
        else if(xpath.evaluate(RadioButtonExpression, node, XPathConstants.NODE) != null)
        {
            input = createReadioButtonInputFromNode(node, xpath);
        }
        else if(xpath.evaluate(ComboBoxExpression, node, XPathConstants.NODE) != null)
        {
            input = createComboBoxInputFromNode(node, xpath);
        }
        else if(xpath.evaluate(MultiComboBoxExpression, node, XPathConstants.NODE) != null)
        {
            input = createMultiComboBoxInputFromNode(node, xpath);
        }
        
        // Assistive text is common to all input kinds but is attached only once an input object
        // exists, so a requirement with AssistiveText and no input element gets nothing.
        if(input != null)
        {
            input.assistiveText = (String) xpath.evaluate(InputAssistiveTextExpressoin, 
                                                          node, 
                                                          XPathConstants.STRING);
        }
        return input;
    }

    private static GenericFormsButtonInput createButtonInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsButtonInput input = new GenericFormsButtonInput();
        
        // The button caption is the string value of the Button element, which joins all the text
        // inside it.
        input.buton = (String) xpath.evaluate(InputButtonExpression, 
                                              node, 
                                              XPathConstants.STRING);
        
        return input;
    }

    private static GenericFormsCheckBoxInput createCheckBoxInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsCheckBoxInput input = new GenericFormsCheckBoxInput();
        
        // Only the exact text "true" starts the box checked; a missing or empty InitialValue gives
        // false.
        input.initialValue = toBoolean((String) xpath.evaluate(InputCheckBoxInitialValueExpression, 
                                                               node, 
                                                               XPathConstants.STRING));
        
        return input;
    }

    private static GenericFormsTextInput createTextInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsTextInput input = new GenericFormsTextInput();
        
        // ReadOnly and Secret are false unless their element holds exactly "true". Constraint and
        // initial value are copied as raw strings, empty when absent, and are not checked here.
        input.bReadOnly = toBoolean((String) xpath.evaluate(InputTextReadOnlyExpression, 
                                                            node, 
                                                            XPathConstants.STRING));
        
        input.bSecret   = toBoolean((String) xpath.evaluate(InputTextSecretExpression, 
                                                            node, 
                                                            XPathConstants.STRING));
        
        input.constraint = (String) xpath.evaluate(InputTextConstraintExpressoin, 
                                                   node, 
                                                   XPathConstants.STRING);
        
        input.initialValue = (String) xpath.evaluate(InputTextInitialValueExpression, 
                                                     node, 
                                                     XPathConstants.STRING);
        
        return input;
    }

    private static GenericFormsRadioButtonInput createReadioButtonInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsRadioButtonInput input = new GenericFormsRadioButtonInput();
        
        // The initial selection is stored as the raw InitialSelection text and is not matched
        // against the display values collected below.
        input.initialSelection = (String) xpath.evaluate(RadioButtonInitialSelectionExpression, 
                                                         node, 
                                                         XPathConstants.STRING);
        
        // get the display values
        NodeList displayValueNodes = (NodeList) xpath.evaluate(RadioButtonDisplayValueExpression, 
                                                               node, 
                                                               XPathConstants.NODESET);
        
        // Yields one entry per DisplayValue element in node set order; a radio button with no
        // display values gets a zero-length array.
        input.displayValues = createDisplayValuesFromNodes(displayValueNodes,xpath);
        
        return input;
    }

    /**
     * Follows the same steps as the radio button path, but reads from the ComboBox element
     * instead.
     */
    private static GenericFormsComboBoxInput createComboBoxInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsComboBoxInput input = new GenericFormsComboBoxInput();
        
        input.initialSelection = (String) xpath.evaluate(ComboBoxInitialSelectionExpression, 
                                                         node, 
                                                         XPathConstants.STRING);
        
        // get the display values
        NodeList displayValueNodes = (NodeList) xpath.evaluate(ComboBoxDisplayValueExpression, 
                                                               node, 
                                                               XPathConstants.NODESET);
        
        input.displayValues = createDisplayValuesFromNodes(displayValueNodes,xpath);

        return input;
    }

    /**
     * Unlike the single-choice inputs, a multi combo box has no InitialSelection. Each display
     * value carries its own Select flag, so several entries can start selected.
     */
    private static GenericFormsMultiComboBoxInput createMultiComboBoxInputFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsMultiComboBoxInput input = new GenericFormsMultiComboBoxInput();
        
        NodeList displayValueSelectNodes = (NodeList) xpath.evaluate(MultiComboBoxDisplayValueSelectExpression, 
                                                                     node, 
                                                                     XPathConstants.NODESET);
        
        // The array length equals the DisplayValue count, so index i always holds the entry built
        // from node i.
        input.displayValueSelects = new GenericFormsDisplayValueSelect[displayValueSelectNodes.getLength()];
        for(int i = 0; i < displayValueSelectNodes.getLength(); i++)
        {
            Node displayValueSelectNode = displayValueSelectNodes.item(i);
            GenericFormsDisplayValueSelect displayValueSelect = new GenericFormsDisplayValueSelect();
            
            displayValueSelect.display = (String) xpath.evaluate(DisplayExpression, 
                                                                 displayValueSelectNode, 
                                                                 XPathConstants.STRING);
            
            displayValueSelect.value = (String) xpath.evaluate(ValueExpression, 
                                                               displayValueSelectNode, 
                                                               XPathConstants.STRING);
            
            // Select is true only for the exact text "true"; a missing Select child leaves the
            // entry unselected.
            displayValueSelect.select = toBoolean((String) xpath.evaluate(SelectExpression, 
                                                                          displayValueSelectNode, 
                                                                          XPathConstants.STRING));
            
            input.displayValueSelects[i] = displayValueSelect;
        }
        
        return input;
    }

    /**
     * Used by both radio buttons and combo boxes. Each expression takes one DisplayValue node as
     * context, so Display and Value come from that entry alone, and missing children give empty
     * strings.
     */
    private static GenericFormsDisplayValue[] createDisplayValuesFromNodes(NodeList nodes, XPath xpath) throws XPathExpressionException
    {
        GenericFormsDisplayValue[] displayValues = new GenericFormsDisplayValue[nodes.getLength()];
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node displayValueNode = nodes.item(i);
            GenericFormsDisplayValue displayValue = new GenericFormsDisplayValue();
            
            displayValue.display = (String) xpath.evaluate(DisplayExpression, 
                                                           displayValueNode, 
                                                           XPathConstants.STRING);
            
            displayValue.value = (String) xpath.evaluate(ValueExpression, 
                                                         displayValueNode, 
                                                         XPathConstants.STRING);
            
            displayValues[i] = displayValue;
        }
        return displayValues;
    }

    /**
     * A strict conversion: "true" gives true, and every other value gives false. That includes
     * "false", "True", " true", an empty string and null, since equals on a constant is
     * null-tolerant.
     */
    private static boolean toBoolean(String value)
    {
        if(FalseConstant.equals(value))
            return false;

        if(TrueConstant.equals(value))
            return true;

        return false;
    }
    

    /**
     * Chooses the credential class by precedence. A Type of webview gives a web view credential,
     * even if an extensions Value is present. Otherwise a Value element gives an auto post
     * credential. Otherwise a plain credential with only type, ID and save ID is built. The result
     * is never null.
     */
    private static GenericFormsCredential createCredentialFromNode(Node node, XPath xpath) throws XPathExpressionException
    {
        GenericFormsCredential cred = null;
        
        cred = parseWebViewCredential(node, xpath);
        
        if(cred == null)
        {
            GenericFormsAutoPostCredential apc = parseAutoPostCredential(node, xpath);
            
            if(apc != null)
            {
                cred = apc;
            }
            else
            {
                cred = new GenericFormsCredential();
                setCommonCredentialFields(cred,node,xpath);
            }
        }
        return cred;
    }

    /**
     * Copies type, ID and save ID into any credential subclass; each one is an empty string when
     * its element is absent.
     */
    private static void setCommonCredentialFields(GenericFormsCredential cred, Node node, XPath xpath) throws XPathExpressionException
    {
        cred.type = (String) xpath.evaluate(CredentialTypeExpression, 
                                            node, 
                                            XPathConstants.STRING);
        
        cred.id = (String) xpath.evaluate(CredentialIdExpression, 
                                          node, 
                                          XPathConstants.STRING);
        
        cred.saveId = (String) xpath.evaluate(CredentialSaveIdExpression, 
                                              node, 
                                              XPathConstants.STRING);
    }

    /**
     * Returns null rather than an error when the Type is anything but webview, which tells the
     * caller to try the other credential kinds. Once the type is webview, a missing WebView
     * element or an empty StartUrl is treated as malformed and thrown as XPathExpressionException.
     */
    private static GenericFormsWebViewCredential parseWebViewCredential(Node node,XPath xpath) throws XPathExpressionException
    {
        String type = (String) xpath.evaluate(CredentialTypeExpression, node, XPathConstants.STRING);
        
        if(!TypeWebView.equals(type))
            return null;
        
        Node webView = (Node) xpath.evaluate(CredentialWebViewExpression, node, XPathConstants.NODE);
        if(webView == null)
            throw new XPathExpressionException("The webView node could not be found for a 'webview' type credential.");

        String startUrl = (String) xpath.evaluate(CredentialWebViewStartUrlExpression, node, XPathConstants.STRING);
        if(startUrl == null || startUrl.length() == 0)
            throw new XPathExpressionException("The webView starturl node could not be found for a 'webview' type credential.");
        
        // collapse a doubled trailing semicolon into a single one
        startUrl = trimEndSemiColons(startUrl);
        GenericFormsWebViewCredential webViewCredential = new GenericFormsWebViewCredential();
        
        webViewCredential.startUrl = startUrl;
        setCommonCredentialFields(webViewCredential,node,xpath);
        
        // PostData is optional and is first looked up as a node. postData is assigned only when
        // the element exists, so an empty PostData element still sets an empty string, and
        // otherwise the field keeps its initial value.
        Node optionalPostDataNode = (Node) xpath.evaluate(CredentialWebViewPostDataExpression, node, XPathConstants.NODE);        
        if(optionalPostDataNode != null)
        {
            webViewCredential.postData = (String) xpath.evaluate(CredentialWebViewPostDataExpression, 
                                                                 node, 
                                                                 XPathConstants.STRING);
        }
        
        return webViewCredential;
    }

    /**
     * Removes one character only when the last two are both semicolons. For example, "a;;" becomes
     * "a;" and "a;;;" becomes "a;;", while "a;" is returned unchanged.
     */
    private static String trimEndSemiColons(String url)
    {
        // The length check keeps the charAt(length - 2) lookup in range, so strings shorter than
        // two characters are returned untouched.
        if(url.length() >= 2)
        {
            if(url.charAt(url.length()-1) == ';' && url.charAt(url.length()-2) == ';')
            {
                return url.substring(0,url.length()-1);
            }
        }
        return url;
    }

    /**
     * Returns null when there is no extensions Value element, so createCredentialFromNode falls
     * back to a plain credential.
     */
    private static GenericFormsAutoPostCredential parseAutoPostCredential(Node node, XPath xpath) throws XPathExpressionException
    {
        Node valueNode = (Node) xpath.evaluate(CredentialAutoPostValueExpression, node, XPathConstants.NODE);
        
        if(valueNode == null)
            return null; // autopost values are simply a credential with a value in the fe namespace.
        
        // The value is read as the string value of the same element whose presence was just
        // confirmed, so an empty Value element still yields an auto post credential with an empty
        // value.
        String value = (String) xpath.evaluate(CredentialAutoPostValueExpression, 
                                               node, 
                                               XPathConstants.STRING);
        
        String type = (String) xpath.evaluate(CredentialTypeExpression, 
                                              node, 
                                              XPathConstants.STRING);
        
        // The type and label checks only log warnings and never stop parsing. A requirement with
        // no Type element also triggers this first warning, because an empty string does not equal
        // "none".
        if(!TypeNone.equals(type))
            Utils.amWarn("There appears to be an auto post credential with a Value set but that also has a credential type: " + type);
        
        // Reuses the label type expression against the same requirement node, so this reads the
        // Type of the sibling Label element rather than the credential's.
        type = (String) xpath.evaluate(LabelTypeExpression, 
                                       node, 
                                       XPathConstants.STRING);
        
        if(!LabelTypeNone.equals(type))
            Utils.amWarn("There appears to be an auto post credential with a Value set but that also has a label type: " + type);
 
        GenericFormsAutoPostCredential apc = new GenericFormsAutoPostCredential();
        setCommonCredentialFields(apc,node,xpath);
        
        // An empty or missing ID aborts the whole parse with XPathExpressionException, whereas
        // plain credentials accept an empty ID.
        if(apc.id == null || apc.id.length() == 0)
            throw new XPathExpressionException("The auto post credential appears to have no id value!?");
        
        apc.value = value;
        
        return apc;
    }
    
    /**
     * 
     * @return List of GenericFormsRequirement objects.
     */
    public ArrayList<GenericFormsRequirement> getFormElements()
    {
        // Returns the internal list itself, not a copy, so changes the caller makes to it show up
        // in later calls on this parser.
        return m_formRequirements;   
    }
    
    /**
     * 
     * @return The status sent by the server.
     */
    public String getStatus()
    {
        return m_status;
    }
    
    /**
     * 
     * @return If on success, then can be more-info, success, update-credentials. If on fail,
     * then can be fail or cancelled.
     */
    public String getResult()
    {
        return m_result;
    }
    
    /**
     * 
     * @return An optional log message from the server.
     */
    public String getLogMessage()
    {
        return m_logMessage;
    }
    
    /**
     * 
     * @return An optional StateContext value from the server.
     */
    public String getStateContext()
    {
        return m_stateContext;
    }
    
    /**
     * 
     * @return Relative url to post the form. Must be combined with server to make full url.
     */
    public String getPostbackPath()
    {
        return m_postBackPath;
    }
    
    /**
     * 
     * @return Relative url to post the form when the user cancels. Must be combined with server to make full url. It will be an empty string if not set.
     */
    public String getCancelPostbackPath()
    {
        return m_cancelPostbackPath;
    }
    
    /**
     * @return the Cancel Button text. It will be an empty string if it's not set.
     */
    public String getCancelButtonText()
    {
        return m_cancelButtonText;
    }
    
    /**
     * The timeout can be used to collect the form within a certain length of time (seconds).
     * @return Either the timeout in seconds, or 0 if it was not set.
     */
    public int getTimeoutSecs()
    {
        // Zero means the Timeout element was missing or blank; any other value is the integer
        // exactly as sent, with no range check.
        return m_timeoutSecs;
    }
    
}
