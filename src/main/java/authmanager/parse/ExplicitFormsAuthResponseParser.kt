/*
 * Walks an XML authentication response with a pull parser and fills one AuthenticateResponse. The
 * text of the latest node is remembered and assigned to PostBack, CancelPostBack, Type or StartUrl
 * when that element's end tag arrives. When a Credential element closes and the captured Type
 * passes the comparison, the four values are copied into the response. After the loop the response
 * is validated, and finishParsing runs only if validation does not throw.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.data.model.AuthenticateResponse
import org.xmlpull.v1.XmlPullParser

internal class ExplicitFormsAuthResponseParser(input: String) : XmlResponseParser<AuthenticateResponse?>(input) {
    private val tag = "ExplicitFormsAuthResponseParser"
    private val credentialTypeName = "Credential"
    private val postBackName = "PostBack"
    private val cancelPostBackName = "CancelPostBack"
    private val typeName = "Type"
    private val startUrlName = "StartUrl"
    private val emptyValue = ""
    override fun parse(): AuthenticateResponse {
        var eventType = parser().eventType
        var tagName: String? = emptyValue
        // text keeps the latest TEXT event until another replaces it. An element with no text of
        // its own therefore receives whatever text came before it.
        var text: String = emptyValue
        var credentialType: String = emptyValue
        var postBack: String = emptyValue
        var cancelPostBack: String = emptyValue
        var webViewStartUrl: String = emptyValue
        val authenticateResponse = AuthenticateResponse()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            tagName = parser().name
            when (eventType) {
                XmlPullParser.TEXT -> text = parser().text
                // Fields change only on END_TAG. Type, PostBack, CancelPostBack and StartUrl must
                // therefore close before their enclosing Credential closes, or their values are
                // not copied.
                XmlPullParser.END_TAG -> if (tagName == postBackName) {
                    postBack = text
                } else if (tagName == cancelPostBackName) {
                    cancelPostBack = text
                } else if (tagName == typeName) {
                    credentialType = text
                } else if (tagName == startUrlName) {
                    webViewStartUrl = text
                } else if (tagName == credentialTypeName && emptyValue.equals(credentialType, ignoreCase = true)) {
                    authenticateResponse.postBack = postBack
                    authenticateResponse.cancelPostback = cancelPostBack
                    authenticateResponse.credentialType = credentialType
                    authenticateResponse.webViewStartUrl = webViewStartUrl
                }
            }
            // next advances exactly one event, and the loop ends at END_DOCUMENT.
            eventType = parser().next()
        }
        authenticateResponse.validate(emptyValue)
        finishParsing(tag = tag)
        return authenticateResponse
    }
}
