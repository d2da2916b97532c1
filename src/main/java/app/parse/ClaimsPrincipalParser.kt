/*
 * Reads a display name from an XML claims document; generate returns whatever parseDocument last
 * stored, or the empty string if nothing matched.
 */
package app.parse

import org.xmlpull.v1.XmlPullParser

class ClaimsPrincipalParser(parser: XmlPullParser) : BaseParser(parser), DocumentParser<String> {

    private var displayName = ""

    protected override fun parseDocument() {
        parser.require(XmlPullParser.START_TAG, namespace, "claimsPrincipal")

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // An element counts when its first attribute's value is displayName, and its second
            // attribute's value is kept, so the last match in the document wins.
            if (eventType == XmlPullParser.START_TAG && parser.attributeCount >= 2) {
                if (parser.getAttributeValue(0).equals("displayName", ignoreCase = true)) {
                    displayName = parser.getAttributeValue(1)
                }
            }

            eventType = parser.next()
        }
    }

    override fun generate(): String = displayName

    companion object {
        const val LENGTH_LIMIT = 8
    }
}
