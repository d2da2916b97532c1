/*
 * Reads the outcome of a machine power-off request from an XML stream and returns a pair: the
 * status attribute of the machinepoweroff element and the text of errorid. Either value is null
 * when its element is absent.
 */
package app.parse

import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object MachinePowerOffParser {
    @JvmStatic
    fun parsePowerOff(inputStream: InputStream):  Pair<String?, String?> {
        var status: String? = null
        var errorId: String? = null

        val factory = XmlPullParserFactory.newInstance()
        factory.setNamespaceAware(true)
        val parser = factory.newPullParser()
        parser.setInput(inputStream, null)

        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                val name = parser.name
                // Tag names are compared case-sensitively, and a repeated element overwrites the
                // earlier value.
                if(name.equals("machinepoweroff"))
                    status = parser.getAttributeValue(null,"status")
                else if (name.equals("errorid"))
                    errorId = parser.nextText()
            }
            eventType = parser.next()
        }

        return status to errorId
    }
}
