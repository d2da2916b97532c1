/*
 * Reads a ticketresponse XML into the single shared CasTicketDocument instance. It copies five
 * text fields by tag name, skips every other element, and calls setEventHubInfo once the whole
 * document has been read.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.CasTicketDocument;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CasTicketParser extends BaseParser implements CParser<CasTicketDocument> {
    /**
     * These constants are all lower case because parseXML lowercases each tag name before the
     * switch.
     */
    private static final String TICKETRESPONSE_TAG = "ticketresponse";
    private static final String EVENTHUB_ENDPOINT = "eventhubendpoint";
    private static final String EVENTHUB_TOKEN = "eventhubtoken";
    private static final String EXPIRY_TAG = "expiry";
    private static final String CUSTOMER_ID = "customerid";
    private static final String DS_AUTH = "dsauth";


    public CasTicketParser(XmlPullParser parser) {
        super(parser);
    }

    @NonNull
    @Override
    public CasTicketDocument generate() {
        // Returns the shared instance, so callers get the same object whether or not parse has
        // run, and later parses write into it.
        return CasTicketDocument.getInstance();
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, TICKETRESPONSE_TAG);
        CasTicketDocument mDocument = CasTicketDocument.getInstance();
        while (mParser.next() != XmlPullParser.END_DOCUMENT) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Lowercasing makes the match ignore case: EventHubToken and EVENTHUBTOKEN both reach
            // the token setter.
            String name = mParser.getName().toLowerCase();
            switch (name) {
                case EVENTHUB_ENDPOINT:
                    mDocument.setEventHubURL(mParser.nextText());
                    break;
                case EVENTHUB_TOKEN:
                    mDocument.setEventHubToken(mParser.nextText());
                    break;
                case EXPIRY_TAG:
                    mDocument.setEventHubExpiry(mParser.nextText());
                    break;
                case CUSTOMER_ID:
                    mDocument.setEventHubCustomerId(mParser.nextText());
                    break;
                case DS_AUTH:
                    mDocument.setEventHubDsAuth(mParser.nextText());
                    break;
                default:
                    skip();
                    break;
            }
        }
        // Runs only after the loop reaches END_DOCUMENT; an exception from require, nextText or
        // skip means it is never called. Tags missing from the response get no setter call in this
        // parse.
        mDocument.setEventHubInfo();
    }

}
