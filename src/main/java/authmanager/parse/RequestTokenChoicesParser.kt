/*
 * Walks an XML list of authentication choices and keeps the one whose protocol is ExplicitForms.
 * The text of each protocol and location element is captured at its end tag. When a choice closes
 * with an ExplicitForms protocol, compared without case, both values are copied into the
 * AuthChoice. Validation and finishParsing follow the loop.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.data.model.AuthChoice
import org.xmlpull.v1.XmlPullParser

internal class RequestTokenChoicesParser(input: String) : XmlResponseParser<AuthChoice?>(input) {
    private val tag = "RequestTokenChoicesParser"
    private val choiceName = "choice"
    private val protocolName = "protocol"
    private val locationName = "location"
    private val explicitFormsProtocol = "ExplicitForms"
    override fun parse(): AuthChoice {
        var eventType = parser().eventType
        var tagName: String? = ""
        var text: String = ""
        var protocol: String = ""
        var location: String = ""
        val authChoice = AuthChoice()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            tagName = parser().name
            when (eventType) {
                XmlPullParser.TEXT -> text = parser().text
                XmlPullParser.END_TAG -> if (tagName == protocolName) {
                    protocol = text
                } else if (tagName == locationName) {
                    location = text
                } else if (tagName == choiceName) {
                    // When several choices match, the last one wins because each match overwrites
                    // the fields. protocol and location are never reset between choices, so a
                    // choice without a location keeps the previous choice's location.
                    if (protocol.equals(explicitFormsProtocol, ignoreCase = true)) {
                        authChoice.protocol = protocol
                        authChoice.location = location
                    }
                }
            }
            eventType = parser().next()
        }
        authChoice.validate(explicitFormsProtocol)
        finishParsing(tag = tag)
        return authChoice
    }
}
