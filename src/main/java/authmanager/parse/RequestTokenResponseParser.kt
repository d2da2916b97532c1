/*
 * Reads an XML request token response into a RequestTokenResponse: the base class's pull parser is
 * walked once, the text of six named elements is kept, an end time is derived from the lifetime or
 * the expiry, and the validated result also carries the constructor's service URL.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser

/**
 * This class parses the request token response.
 */
class RequestTokenResponseParser(input: String, private val serviceUrl: String): XmlResponseParser<RequestTokenResponse>(input) {

    private val logTag = "RequestTokenResponseParser"

    private val forServiceElement = "for-service"
    private val issuedElement = "issued"
    private val expiryElement = "expiry"
    private val lifetimeElement = "lifetime"
    private val tokenElement = "token"
    private val webLogoffUrlElement = "webLogoffUrl"

    private val expiryCalculator by inject<DateTimeUtil>()

    override fun parse() = parseResponse()

    fun parseResponse(): RequestTokenResponse {
        // The parser is consumed up to END_DOCUMENT, so a second call on the same instance starts
        // there and returns every field empty.
        var eventType = parser.eventType

        var text = ""
        var forService = ""
        var issued = ""
        var expiry = ""
        var lifetime = ""
        var token = ""
        var webLogoffUrl = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name: String? = parser.name
            when (eventType) {
                // Text is not reset at start tags, so an element with no text content takes the
                // last text seen, and an element that never appears leaves its field empty.
                XmlPullParser.TEXT -> text = parser.text
                XmlPullParser.END_TAG -> when (name) {
                    forServiceElement -> forService = text
                    issuedElement -> issued = text
                    expiryElement -> expiry = text
                    lifetimeElement -> lifetime = text
                    tokenElement -> token = text
                    webLogoffUrlElement -> webLogoffUrl = text
                }
            }
            eventType = parser.next()
        }

        // Uses the lifetime when it is valid, otherwise the expiry date
        val endTime = expiryCalculator.parseLifetime(lifetime).run {
            // The parsed duration is added to System.currentTimeMillis(), so a lifetime that
            // parses to 3600000 read at a clock of 1000000 gives an end time of 4600000.
            if (this != DateTimeUtil.invalidDuration) { this + System.currentTimeMillis() }
            else {
                expiryCalculator.parseDate(expiry)
            }
        }

        return RequestTokenResponse(forService, issued, expiry, lifetime, token, endTime,
                webLogoffUrl, this.serviceUrl).also {
            it.validate()
            // The finish message is logged only after validate() has returned.
            logParsingFinished(logTag)
        }
    }
}
