/*
 * Reads a "ticketresponse" XML document into the shared EventHubSettings instance rather than into
 * a new object. The endpoint, token, customer id, dsauth and expiry children go to their setters,
 * and store is called once the end of the document is reached. generate returns that same
 * instance, so it also holds any values this document did not set.
 */
package app.parse;

import app.cache.EventHubSettings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TicketResponseParser extends BaseParser implements DocumentParser {

    public TicketResponseParser(XmlPullParser parser) {
        super(parser);
    }

    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "ticketresponse");

        EventHubSettings ehSettings = EventHubSettings.getInstance();

        while(parser.next() != XmlPullParser.END_DOCUMENT) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Lowercasing makes tag matching case-insensitive, so "EventHubToken" reaches the
            // eventhubtoken case.
            String tag = parser.getName().toLowerCase();
            switch (tag) {
                case "eventhubendpoint":
                    ehSettings.setUrl(parser.nextText());
                    break;
                case "eventhubtoken":
                    ehSettings.setToken(parser.nextText());
                    break;
                case "customerid":
                    ehSettings.setCustomerId(parser.nextText());
                    break;
                case "dsauth":
                    ehSettings.setExtra(parser.nextText());
                    break;
                case "expiry":
                    ehSettings.setExpiry(parser.nextText());
                    break;
                default:
                    skipElement();
            }

        }
        // Runs only after the whole document has been read. If an exception is thrown partway, the
        // setters already called have changed the instance, but store is not reached.
        ehSettings.store();
    }

    @Override
    public EventHubSettings generate() {
        return EventHubSettings.getInstance();
    }

}
