/*
 * Parses a sessionState document into an ActiveSessionResource whose resource key is the
 * initialappresourceid found under sessions and session. parseDocument finds each sessions
 * element, parseSessions walks its session children and returns the id, and generate returns the
 * built object.
 */
package app.parse;

import app.cache.ActiveSessionResource;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SessionStateParser extends BaseParser implements DocumentParser {
    private ActiveSessionResource sessionState;

    public SessionStateParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Scans each session's children for initialappresourceid. With several sessions the last id
     * read wins, and null comes back when none has one.
     */
    private String parseSessions() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "sessions");
        String resourceId = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("session")) {
                // The inner loop ends on the session end tag, and the outer loop then moves on to
                // the next sibling.
                while(parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    } else {
                        String name = parser.getName().toLowerCase();
                        if ("initialappresourceid".equals(name)) {
                            resourceId = parser.nextText();
                        } else {
                            skipElement();
                        }
                    }
                }
            }
        }

        return resourceId;
    }

    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "sessionState");
        sessionState = new ActiveSessionResource();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("sessions")) {
                // setResourceKey is called once for each sessions element, including with a null
                // key.
                String resourceKey = parseSessions();
                sessionState.setResourceKey(resourceKey);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Returns the object from the last parse, or null if parseDocument has not run.
     */
    @Override
    public ActiveSessionResource generate() {
        return sessionState;
    }
}
