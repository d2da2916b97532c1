/*
 * Builds an EndPointDocument from an endpoints XML. Each endpoint element must carry an id
 * attribute and a url child, may carry a capabilities list, and is added under an EPID made from
 * its id. Tag names are matched ignoring case. A missing id or url raises XmlPullParserException,
 * which BaseParser.parse wraps in ParserException; endpoints added before the failing one stay in
 * mDocument.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.EndPoint;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the End Point XML.
 */

public class EndPointDocumentParser extends BaseParser implements CParser<EndPointDocument> {

    private static final String ENDPOINTS_TAG = "endpoints";
    private static final String ENDPOINT_TAG = "endpoint";
    private static final String ID = "id";
    private static final String URL_TAG = "url";
    private static final String CAPABILITIES = "capabilities";
    private static final String CAPABILITY = "capability";
    private EndPointDocument mDocument;

    public EndPointDocumentParser(XmlPullParser xmlPullParser) {
        super(xmlPullParser);
    }

    @NonNull
    @Override
    public EndPointDocument generate() {
        return mDocument;
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ENDPOINTS_TAG);
        // A new document is created on each parse, so endpoints from an earlier parse do not carry
        // over.
        mDocument = new EndPointDocument();
        while (mParser.next() != XmlPullParser.END_DOCUMENT) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Starts by looking for the entry tag
            if (mParser.getName().equalsIgnoreCase(ENDPOINT_TAG)) {
                addEndPoint(mDocument);
            } else {
                skip();
            }
        }
    }

    private void addEndPoint(@NonNull EndPointDocument document) throws
        IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ENDPOINT_TAG);
        // The id is read while the parser still sits on the start tag, because attributes are only
        // available there. Checking it before the loop makes the parse fail before any child is
        // read.
        String id = mParser.getAttributeValue(ns, ID);
        URL url = null;
        Set<String> capabilities = null;
        if (id == null) {
            throw new XmlPullParserException("ID cannot be null");
        }
        // If url or capabilities appear more than once, the last one read replaces the earlier
        // value.
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            if (name.equalsIgnoreCase(URL_TAG)) {
                String addr = mParser.nextText();
                // The text is converted with UrlUtil.toUrl; a null result is caught by the check
                // after the loop.
                url = UrlUtil.toUrl(addr);
            } else if (name.equalsIgnoreCase(CAPABILITIES)) {
                capabilities = getCapabilities();
            } else {
                skip();
            }
        }
        // Checked only after the whole element has been consumed, because url may appear as any
        // child in any order.
        if (url == null) {
            throw new XmlPullParserException("URL cannot be null");
        }
        // The same id string becomes the EPID key and is also kept on the EndPoint itself.
        EndPoint.EPID epid = EndPoint.EPID.fromString(id);
        EndPoint endPoint = new EndPoint(id, url);
        // Capabilities stay null when the element has no capabilities child, and nothing is added
        // in that case.
        if (capabilities != null) {
            endPoint.addCapabilities(capabilities);
        }
        document.addEndPoint(epid, endPoint);
    }

    @NonNull
    private Set<String> getCapabilities() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, CAPABILITIES);
        // A HashSet drops repeats, so two voice entries give one, and order is not kept. An empty
        // capabilities element returns an empty set, not null.
        HashSet<String> cap = new HashSet<>();
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Starts by looking for the capability tag
            if (mParser.getName().equalsIgnoreCase(CAPABILITY)) {
                String text = mParser.nextText();
                if (text != null) {
                    cap.add(text);
                }
            } else {
                skip();
            }
        }
        return cap;
    }
}
