/*
 * Parses an XML authentication response into a read-only object that holds its status fields, an
 * optional form timeout and a list of form requirements. The static `parse` creates the object and
 * a fresh XPath bound to the shared namespace prefixes, then `populate` reads the top-level fields
 * and walks every Requirement node. For each node it builds a credential, an input and a label
 * through the static helpers. Credential parsing tries the webview form, then the auto-post form,
 * then a plain credential, and the first one that applies wins. Any malformed part throws, so no
 * partly filled object is ever handed back.
 */
package auth.response;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsAutoPostCredential;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCheckBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValue;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValueSelect;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsMultiComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsRadioButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;
import com.pelvaro.auth.impl.NamespaceContextBuilder;
import com.pelvaro.auth.impl.AuthUtils;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthResponse {
    /**
     * Maps the prefixes f, wv and fe used in every XPath expression below; it is built once in the
     * static block and shared by every parse call.
     */
    private static final NamespaceContext namespaceContext;
    private String status = "";
    private String result = "";
    private String logMessage = "";
    /**
     * populate always overwrites this, and a missing StateContext element makes it the empty
     * string.
     */
    private String stateContext = "1";
    private String postBack = "";
    private String cancelPostBack = "";
    private String cancelButtonText = "";
    /**
     * Stays 0 when the response carries no Timeout element or only whitespace.
     */
    private int timeout = 0;
    /**
     * Filled by populate in document order, one GenericFormsRequirement per Requirement node.
     */
    private ArrayList requirements = new ArrayList();

    static {
        NamespaceContextBuilder namespaceContextBuilder = new NamespaceContextBuilder();
        namespaceContextBuilder.addNamespace("http://pelvaro.com/authentication/response/1", "f");
        namespaceContextBuilder.addNamespace("http://pelvaro.com/authentication/response/webview/1", "wv");
        namespaceContextBuilder.addNamespace("http://pelvaro.com/authentication/response/extensions/1", "fe");
        namespaceContext = namespaceContextBuilder.getNamespaceContext();
    }

    /**
     * Private, so instances only come from parse, which always runs populate before returning.
     */
    private AuthResponse() {
    }

    private static GenericFormsButtonInput parseButtonInput(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsButtonInput genericFormsButtonInput = new GenericFormsButtonInput();
        // A string XPath evaluation yields "" rather than null when the element is absent, and the
        // same holds for every STRING evaluation in this class.
        genericFormsButtonInput.buton = (String) xPath.evaluate("f:Input/f:Button", node, XPathConstants.STRING);
        return genericFormsButtonInput;
    }

    private static GenericFormsCheckBoxInput parseCheckBoxInput(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsCheckBoxInput genericFormsCheckBoxInput = new GenericFormsCheckBoxInput();
        // Any text other than the exact string "true" gives false, including a missing element.
        genericFormsCheckBoxInput.initialValue = parseBoolean((String) xPath.evaluate("f:Input/f:CheckBox/f:InitialValue", node, XPathConstants.STRING));
        return genericFormsCheckBoxInput;
    }

    private static GenericFormsComboBoxInput parseComboBoxInput(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsComboBoxInput genericFormsComboBoxInput = new GenericFormsComboBoxInput();
        genericFormsComboBoxInput.initialSelection = (String) xPath.evaluate("f:Input/f:ComboBox/f:InitialSelection", node, XPathConstants.STRING);
        // Combo box and radio button share parseDisplayValues because both use the same
        // DisplayValues/DisplayValue layout under their own element.
        genericFormsComboBoxInput.displayValues = parseDisplayValues((NodeList) xPath.evaluate("f:Input/f:ComboBox/f:DisplayValues/f:DisplayValue", node, XPathConstants.NODESET), xPath);
        return genericFormsComboBoxInput;
    }

    /**
     * The order matters. A webview-typed credential is taken even if it also has an fe:Value. An
     * fe:Value only makes an auto-post credential when the type is not "webview". Only when
     * neither applies is a plain credential built from type, ID and SaveID.
     */
    private static GenericFormsCredential parseCredential(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsWebViewCredential parseWebViewCredential = parseWebViewCredential(node, xPath);
        if (parseWebViewCredential != null) {
            return parseWebViewCredential;
        }
        GenericFormsAutoPostCredential parseAutoPostCredential = parseAutoPostCredential(node, xPath);
        if (parseAutoPostCredential != null) {
            return parseAutoPostCredential;
        }
        GenericFormsCredential genericFormsCredential = new GenericFormsCredential();
        parseCredentialFields(genericFormsCredential, node, xPath);
        return genericFormsCredential;
    }

    /**
     * Returns an array the same length as the node list, with an empty array for no nodes. Each
     * entry takes the text of its Display and Value children, or "" for a missing child.
     */
    private static GenericFormsDisplayValue[] parseDisplayValues(NodeList nodeList, XPath xPath) throws XPathExpressionException {
        GenericFormsDisplayValue[] genericFormsDisplayValueArr = new GenericFormsDisplayValue[nodeList.getLength()];
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            GenericFormsDisplayValue genericFormsDisplayValue = new GenericFormsDisplayValue();
            genericFormsDisplayValue.display = (String) xPath.evaluate("f:Display", item, XPathConstants.STRING);
            genericFormsDisplayValue.value = (String) xPath.evaluate("f:Value", item, XPathConstants.STRING);
            genericFormsDisplayValueArr[i] = genericFormsDisplayValue;
        }
        return genericFormsDisplayValueArr;
    }

    /**
     * Each call creates its own XPath object, so separate parse calls do not share one evaluator.
     * An XPathExpressionException from a helper, or an AuthManException from a bad timeout or
     * label binary, aborts the whole parse.
     */
    public static AuthResponse parse(Document document) throws AuthManException, XPathExpressionException {
        AuthResponse authResponse = new AuthResponse();
        XPath newXPath = XPathFactory.newInstance().newXPath();
        newXPath.setNamespaceContext(namespaceContext);
        authResponse.populate(document, newXPath);
        return authResponse;
    }

    /**
     * The first child found wins, in this order: Text, CheckBox, Button, RadioButton, ComboBox,
     * MultiComboBox. For example, an Input holding both Text and Button yields a text input. When
     * none is present the result is null and no assistive text is read.
     */
    private static GenericFormsInput parseInput(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsInput parseTextInput = xPath.evaluate("f:Input/f:Text", node, XPathConstants.NODE) != null ? parseTextInput(node, xPath) : xPath.evaluate("f:Input/f:CheckBox", node, XPathConstants.NODE) != null ? parseCheckBoxInput(node, xPath) : xPath.evaluate("f:Input/f:Button", node, XPathConstants.NODE) != null ? parseButtonInput(node, xPath) : xPath.evaluate("f:Input/f:RadioButton", node, XPathConstants.NODE) != null ? parseRadioButtonInput(node, xPath) : xPath.evaluate("f:Input/f:ComboBox", node, XPathConstants.NODE) != null ? parseComboBoxInput(node, xPath) : xPath.evaluate("f:Input/f:MultiComboBox", node, XPathConstants.NODE) != null ? parseMultiComboBoxInput(node, xPath) : null;
        if (parseTextInput != null) {
            parseTextInput.assistiveText = (String) xPath.evaluate("f:Input/f:AssistiveText", node, XPathConstants.STRING);
        }
        return parseTextInput;
    }

    private static GenericFormsLabel parseLabel(Node node, XPath xPath) throws AuthManException, XPathExpressionException {
        GenericFormsLabel genericFormsLabel = new GenericFormsLabel();
        genericFormsLabel.text = (String) xPath.evaluate("f:Label/f:Text", node, XPathConstants.STRING);
        genericFormsLabel.type = (String) xPath.evaluate("f:Label/f:Type", node, XPathConstants.STRING);
        // Each CredentialID's text content is copied in order, so a label with no HighlightFields
        // gets an empty array rather than null.
        NodeList nodeList = (NodeList) xPath.evaluate("f:Label/f:HighlightFields/f:CredentialID", node, XPathConstants.NODESET);
        genericFormsLabel.highlightFields = new String[nodeList.getLength()];
        for (int i = 0; i < nodeList.getLength(); i++) {
            genericFormsLabel.highlightFields[i] = nodeList.item(i).getTextContent();
        }
        // This runs last, so a bad Binary value throws after the text, type and highlight fields
        // are already set on a label that is then discarded.
        parseLabelBinary(genericFormsLabel, xPath, node);
        return genericFormsLabel;
    }

    private static GenericFormsMultiComboBoxInput parseMultiComboBoxInput(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsMultiComboBoxInput genericFormsMultiComboBoxInput = new GenericFormsMultiComboBoxInput();
        // This is parsed inline rather than through parseDisplayValues because each entry also
        // carries a Select flag.
        NodeList nodeList = (NodeList) xPath.evaluate("f:Input/f:MultiComboBox/f:DisplayValues/f:DisplayValue", node, XPathConstants.NODESET);
        genericFormsMultiComboBoxInput.displayValueSelects = new GenericFormsDisplayValueSelect[nodeList.getLength()];
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            GenericFormsDisplayValueSelect genericFormsDisplayValueSelect = new GenericFormsDisplayValueSelect();
            genericFormsDisplayValueSelect.display = (String) xPath.evaluate("f:Display", item, XPathConstants.STRING);
            genericFormsDisplayValueSelect.value = (String) xPath.evaluate("f:Value", item, XPathConstants.STRING);
            // Select uses the same strict rule, where only the exact text "true" selects an entry.
            genericFormsDisplayValueSelect.select = parseBoolean((String) xPath.evaluate("f:Select", item, XPathConstants.STRING));
            genericFormsMultiComboBoxInput.displayValueSelects[i] = genericFormsDisplayValueSelect;
        }
        return genericFormsMultiComboBoxInput;
    }

    private static GenericFormsRadioButtonInput parseRadioButtonInput(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsRadioButtonInput genericFormsRadioButtonInput = new GenericFormsRadioButtonInput();
        genericFormsRadioButtonInput.initialSelection = (String) xPath.evaluate("f:Input/f:RadioButton/f:InitialSelection", node, XPathConstants.STRING);
        genericFormsRadioButtonInput.displayValues = parseDisplayValues((NodeList) xPath.evaluate("f:Input/f:RadioButton/f:DisplayValues/f:DisplayValue", node, XPathConstants.NODESET), xPath);
        return genericFormsRadioButtonInput;
    }

    private static GenericFormsTextInput parseTextInput(Node node, XPath xPath) throws XPathExpressionException {
        GenericFormsTextInput genericFormsTextInput = new GenericFormsTextInput();
        // ReadOnly and Secret are case-sensitive and untrimmed, so "True" or " true" reads as
        // false.
        genericFormsTextInput.bReadOnly = parseBoolean((String) xPath.evaluate("f:Input/f:Text/f:ReadOnly", node, XPathConstants.STRING));
        genericFormsTextInput.bSecret = parseBoolean((String) xPath.evaluate("f:Input/f:Text/f:Secret", node, XPathConstants.STRING));
        genericFormsTextInput.constraint = (String) xPath.evaluate("f:Input/f:Text/f:Constraint", node, XPathConstants.STRING);
        genericFormsTextInput.initialValue = (String) xPath.evaluate("f:Input/f:Text/f:InitialValue", node, XPathConstants.STRING);
        return genericFormsTextInput;
    }

    /**
     * The fields are read in this order, and an exception from any requirement leaves the earlier
     * fields and requirements set. The object is still never returned, because parse rethrows.
     */
    private void populate(Document document, XPath xPath) throws AuthManException, XPathExpressionException {
        this.status = (String) xPath.evaluate("/f:AuthenticateResponse/f:Status", document, XPathConstants.STRING);
        this.result = (String) xPath.evaluate("/f:AuthenticateResponse/f:Result", document, XPathConstants.STRING);
        this.logMessage = (String) xPath.evaluate("/f:AuthenticateResponse/f:LogMessage", document, XPathConstants.STRING);
        this.stateContext = (String) xPath.evaluate("/f:AuthenticateResponse/f:StateContext", document, XPathConstants.STRING);
        this.postBack = (String) xPath.evaluate("/f:AuthenticateResponse/f:AuthenticationRequirements/f:PostBack", document, XPathConstants.STRING);
        this.cancelPostBack = (String) xPath.evaluate("/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelPostBack", document, XPathConstants.STRING);
        this.cancelButtonText = (String) xPath.evaluate("/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelButtonText", document, XPathConstants.STRING);
        // Get timeout 
        String trim = ((String) xPath.evaluate("/f:AuthenticateResponse/f:AuthenticationRequirements/f:Timeout", document, XPathConstants.STRING)).trim();
        // A non-numeric value such as "30s", or one too large for an int, is reported as a
        // protocol error instead of leaking a NumberFormatException.
        try {
            if (!TextUtils.isEmpty(trim)) {
                this.timeout = Integer.parseInt(trim);
            }
        } catch (NumberFormatException e) {
            throw AuthManException.protocolError("The server sent a form with an invalid timeout");
        }
        // Loop through requirements
        NodeList nodeList = (NodeList) xPath.evaluate("/f:AuthenticateResponse/f:AuthenticationRequirements/f:Requirements/f:Requirement", document, XPathConstants.NODESET);
        for (int i = 0; i < nodeList.getLength(); i++) {
            GenericFormsRequirement genericFormsRequirement = new GenericFormsRequirement();
            Node item = nodeList.item(i);
            // The credential, input and label are parsed for the same node in sequence, and a
            // failure in any of them stops the loop.
            genericFormsRequirement.credential = parseCredential(item, xPath);
            genericFormsRequirement.input = parseInput(item, xPath);
            genericFormsRequirement.label = parseLabel(item, xPath);
            // add to list
            this.requirements.add(genericFormsRequirement);
        }
    }

    /**
     * A Value element in the extensions namespace marks the requirement as auto-post, and its
     * absence returns null so parseCredential falls through to a plain credential.
     */
    private static GenericFormsAutoPostCredential parseAutoPostCredential(Node node, XPath xPath) throws XPathExpressionException {
        if (((Node) xPath.evaluate("f:Credential/fe:Value", node, XPathConstants.NODE)) == null) {
            return null;
        }
        String str = (String) xPath.evaluate("f:Credential/fe:Value", node, XPathConstants.STRING);
        String str2 = (String) xPath.evaluate("f:Credential/f:Type", node, XPathConstants.STRING);
        // A mismatched credential type or label type only produces a debug log. It does not stop
        // parsing. An absent type reads as "" and also logs.
        if (!"none".equals(str2)) {
            AuthUtils.logDebug("There appears to be an auto post credential with a Value set but that also has a credential type: " + str2);
        }
        String str3 = (String) xPath.evaluate("f:Label/f:Type", node, XPathConstants.STRING);
        if (!"none".equals(str3)) {
            AuthUtils.logDebug("There appears to be an auto post credential with a Value set but that also has a label type: " + str3);
        }
        GenericFormsAutoPostCredential genericFormsAutoPostCredential = new GenericFormsAutoPostCredential();
        parseCredentialFields(genericFormsAutoPostCredential, node, xPath);
        // The id must be non-empty because it is the only field naming this credential. Its
        // absence is reported as an XPathExpressionException.
        if (genericFormsAutoPostCredential.id == null || genericFormsAutoPostCredential.id.length() == 0) {
            throw new XPathExpressionException("The auto post credential appears to have no id value!?");
        }
        // The value is set after parseCredentialFields, which only sets type, id and saveId.
        genericFormsAutoPostCredential.value = str;
        return genericFormsAutoPostCredential;
    }

    /**
     * An empty or missing Binary element leaves binaryMediaType and binaryMedia unset. A non-empty
     * one must parse as a valid data URI or the whole response is rejected.
     */
    private static void parseLabelBinary(GenericFormsLabel genericFormsLabel, XPath xPath, Node node) throws AuthManException, XPathExpressionException {
        String str = (String) xPath.evaluate("f:Label/f:Binary", node, XPathConstants.STRING);
        if (!TextUtils.isEmpty(str)) {
            AuthUtils.DataUri parseDataUri = AuthUtils.parseDataUri(str);
            if (parseDataUri.valid) {
                genericFormsLabel.binaryMediaType = parseDataUri.mediaType;
                genericFormsLabel.binaryMedia = parseDataUri.data;
                return;
            }
            throw AuthManException.protocolError("Failed to parse the binary Data URI string: %s", str);
        }
    }

    /**
     * Returns null unless the credential type is exactly "webview". Once the type matches, a
     * missing WebView element or an empty StartUrl throws instead of falling back to another
     * credential kind.
     */
    private static GenericFormsWebViewCredential parseWebViewCredential(Node node, XPath xPath) throws XPathExpressionException {
        if (!"webview".equals((String) xPath.evaluate("f:Credential/f:Type", node, XPathConstants.STRING))) {
            return null;
        }
        if (((Node) xPath.evaluate("f:Credential/wv:WebView", node, XPathConstants.NODE)) == null) {
            throw new XPathExpressionException("The webView node could not be found for a 'webview' type credential.");
        }
        String str = (String) xPath.evaluate("f:Credential/wv:WebView/wv:StartUrl", node, XPathConstants.STRING);
        if (str == null || str.length() == 0) {
            throw new XPathExpressionException("The webView starturl node could not be found for a 'webview' type credential.");
        }
        String stripTrailingSemicolon = stripTrailingSemicolon(str);
        GenericFormsWebViewCredential genericFormsWebViewCredential = new GenericFormsWebViewCredential();
        genericFormsWebViewCredential.startUrl = stripTrailingSemicolon;
        parseCredentialFields(genericFormsWebViewCredential, node, xPath);
        // The presence check matters because an empty string is set only when the element exists.
        // An absent PostData leaves the field as constructed.
        if (((Node) xPath.evaluate("f:Credential/wv:WebView/wv:PostData", node, XPathConstants.NODE)) != null) {
            genericFormsWebViewCredential.postData = (String) xPath.evaluate("f:Credential/wv:WebView/wv:PostData", node, XPathConstants.STRING);
        }
        return genericFormsWebViewCredential;
    }

    /**
     * Strict and case-sensitive: "true" gives true, and "false", "", "TRUE" or any other text give
     * false.
     */
    private static boolean parseBoolean(String str) {
        if ("false".equals(str)) {
            return false;
        }
        return "true".equals(str);
    }

    /**
     * Shared by all three credential kinds, so every subclass gets type, id and saveId the same
     * way.
     */
    private static void parseCredentialFields(GenericFormsCredential genericFormsCredential, Node node, XPath xPath) throws XPathExpressionException {
        genericFormsCredential.type = (String) xPath.evaluate("f:Credential/f:Type", node, XPathConstants.STRING);
        genericFormsCredential.id = (String) xPath.evaluate("f:Credential/f:ID", node, XPathConstants.STRING);
        genericFormsCredential.saveId = (String) xPath.evaluate("f:Credential/f:SaveID", node, XPathConstants.STRING);
    }

    /**
     * Drops exactly one semicolon, and only when the string ends in two of them. For example,
     * "x;;" becomes "x;", "x;;;" becomes "x;;", and "x;" or a lone ";" is returned unchanged.
     */
    private static String stripTrailingSemicolon(String str) {
        return (str.length() < 2 || str.charAt(str.length() - 1) != ';' || str.charAt(str.length() - 2) != ';') ? str : str.substring(0, str.length() - 1);
    }

    public String getCancelButtonText() {
        return this.cancelButtonText;
    }

    public String getCancelPostBack() {
        return this.cancelPostBack;
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this response.
     */
    public ArrayList<GenericFormsRequirement> getRequirements() {
        return this.requirements;
    }

    public String getLogMessage() {
        return this.logMessage;
    }

    public String getPostBack() {
        return this.postBack;
    }

    public String getResult() {
        return this.result;
    }

    public String getStateContext() {
        return this.stateContext;
    }

    public String getStatus() {
        return this.status;
    }
}
