/*
 * Builds a LeaseServiceEndpoints container from an endpoints XML document. parseDocument creates
 * the container and passes each endpoint element to parseEndpoint, which reads the id attribute
 * and the url child and stores them as a pair. Any other element is skipped whole. generate
 * returns the container, so it must be called after parseDocument, or the lateinit property
 * throws.
 */
package app.parse

import com.pelvaro.client.Receiver.shield.init.LeaseServiceEndpoints
import com.pelvaro.client.Receiver.util.AppLogger
import org.xmlpull.v1.XmlPullParser

class LeaseEndpointsParser(parser: XmlPullParser) : BaseParser(parser), DocumentParser<LeaseServiceEndpoints> {

    private val parserTag = "LeaseServiceEndpointsParser"

    private val endpointsTag = "endpoints"
    private val endpointTag = "endpoint"
    private val idAttribute = "id"
    private val urlAttribute = "url"

    lateinit var mEndpoints: LeaseServiceEndpoints

    private fun parseEndpoint(endpoints: LeaseServiceEndpoints) {
        var endPointURL: String? = null

        parser.require(XmlPullParser.START_TAG, namespace, endpointTag)

        val id = parser.getAttributeValue(namespace, idAttribute)
        // An endpoint without an id is logged and left out of the container.
        if (id.isNullOrBlank()) {
            AppLogger.logError(parserTag, "ID cannot be null")
            return
        }

        // Ends at the endpoint's own end tag, because every child is consumed whole by nextText or
        // skipElement.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name.equals(urlAttribute, ignoreCase = true)) {
                // If several url children appear, only the last one is kept.
                endPointURL = parser.nextText()
            } else {
                skipElement()
            }
        }

        endpoints.putEndpoint(id, endPointURL.toString())
    }

    protected override fun parseDocument() {
        parser.require(XmlPullParser.START_TAG, namespace, endpointsTag)
        mEndpoints = LeaseServiceEndpoints()

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            if (parser.name.equals(endpointTag, ignoreCase = true)) {
                parseEndpoint(mEndpoints)
            } else {
                skipElement()
            }
        }
    }

    override fun generate(): LeaseServiceEndpoints {
        AppLogger.debug(parserTag, "LeaseServiceEndpoints generated $mEndpoints")
        return mEndpoints
    }
}
