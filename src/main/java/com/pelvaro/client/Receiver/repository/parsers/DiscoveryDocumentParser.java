/*
 * Parses a Discovery XML into a new DiscoveryDocument. The auth end-point and end-point URLs come
 * from element text, and each Service inside Services is handed to ServiceTagParser on the same
 * pull parser. Tag names are matched case-sensitively, and any other element is skipped whole.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DiscoveryDocument Parser. Discovery document lists the endpoints and services.
 */

@SuppressWarnings("WeakerAccess")
public class DiscoveryDocumentParser extends BaseParser implements CParser<DiscoveryDocument> {
    private static final String DISCOVERY_TAG = "Discovery";
    private static final String AUTH_END_POINT = "AuthEnd-point";
    private static final String END_POINT = "End-point";
    private static final String SERVICES = "Services";
    private static final String SERVICE = "Service";
    /**
     * Left null until parseXML runs, so generate returns null before a successful parse.
     */
    private DiscoveryDocument mDocument;

    public DiscoveryDocumentParser(XmlPullParser parser) {
        super(parser);
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        // Throws unless the root start tag, which BaseParser.parse reaches with nextTag, is
        // exactly Discovery.
        mParser.require(XmlPullParser.START_TAG, ns, DISCOVERY_TAG);
        mDocument = new DiscoveryDocument();
        while (mParser.next() != XmlPullParser.END_DOCUMENT) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Starts by looking for the entry tag
            if (mParser.getName().equals(AUTH_END_POINT)) {
                // nextText leaves the parser on this element's END_TAG, and the outer loop's
                // next() steps past it.
                String addr = mParser.nextText();
                mDocument.setAuthEndPointUrl(UrlUtil.toUrl(addr));
            } else if (mParser.getName().equals(END_POINT)) {
                String addr = mParser.nextText();
                if (addr != null) {
                    mDocument.setEndPointUrl(UrlUtil.toUrl(addr));
                }
            } else if (mParser.getName().equals(SERVICES)) {
                getServices(mDocument);
            } else {
                skip();
            }
        }
    }

    /**
     * Loops until the END_TAG of Services. Each Service result is passed to setService, and any
     * other child is skipped.
     */
    private void getServices(DiscoveryDocument discoveryDocument) throws IOException,
        XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, SERVICES);
        // Expect only Service tags as entries for the said tag.
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (mParser.getName().equals(SERVICE)) {
                ServiceTagParser serviceTagParser = new ServiceTagParser(mParser);
                discoveryDocument.setService(serviceTagParser.getService());
            } else {
                skip();
            }
        }

    }

    @NonNull
    @Override
    public DiscoveryDocument generate() {
        return mDocument;
    }
}
