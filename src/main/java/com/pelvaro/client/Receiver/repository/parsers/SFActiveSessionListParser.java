/*
 * Reads a sessionState document and keeps one value from it: the initialappresourceid text of the
 * last session seen, stored on the document through setLastActiveSessionResource. parseXML finds
 * each sessions element, and getActiveSessionList walks its session children with a nested loop.
 * Each session's own end tag ends the inner loop, and the sessions end tag ends the outer one.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.SFActiveSessionListDocument;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SFActiveSessionListParser extends BaseParser implements CParser<SFActiveSessionListDocument> {
    private static final String SESSIONSTATE_TAG = "sessionState";
    private static final String SESSIONS_TAG = "sessions";
    private static final String SESSION_TAG = "session";
    private static final String INITIALAPP_RES_ID = "initialappresourceid";

    private SFActiveSessionListDocument mDocument;

    public SFActiveSessionListParser(XmlPullParser parser) {
        super(parser);
    }

    @NonNull
    @Override
    public SFActiveSessionListDocument generate() {
        return mDocument;
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, SESSIONSTATE_TAG);

        mDocument = new SFActiveSessionListDocument();

        for (; mParser.next() != XmlPullParser.END_DOCUMENT;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                if (mParser.getName().equalsIgnoreCase(SESSIONS_TAG)) {
                    // Called once per sessions element, so a later one overwrites the earlier
                    // result with its own, which is null when it holds no matching id.
                    mDocument.setLastActiveSessionResource(getActiveSessionList());
                } else {
                    skip();
                }
            }
        }
    }

    private String getActiveSessionList() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, SESSIONS_TAG);
        String initialAppId = null;

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                if (mParser.getName().equalsIgnoreCase(SESSION_TAG)) {
                    for (; mParser.next() != XmlPullParser.END_TAG;) {
                        if (mParser.getEventType() == XmlPullParser.START_TAG) {
                            // The name is lowercased before matching, so initialAppResourceId and
                            // INITIALAPPRESOURCEID both match; with two sessions, the second
                            // session's id replaces the first.
                            switch (mParser.getName().toLowerCase()) {
                                case INITIALAPP_RES_ID:
                                    initialAppId = mParser.nextText();
                                    break;

                                default:
                                    skip();
                                    break;
                            }
                        }
                    }
                }
            }
        }

        return initialAppId;
    }
}
