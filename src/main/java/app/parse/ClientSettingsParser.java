/*
 * Reads a clientSettings document and keeps only the getUsernameURL attribute of authManager
 * elements, in a ValueHolder that generate returns; every other element is skipped.
 */
package app.parse;

import app.cache.ValueHolder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClientSettingsParser extends BaseParser implements DocumentParser {

    private ValueHolder settings;

    public ClientSettingsParser(XmlPullParser parser) {
        super(parser);
    }

    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "clientSettings");
        settings = new ValueHolder();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("authManager")) {
                parseAuthManager(settings);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Passes the attribute to setValue even when it is absent (null); with several authManager
     * elements, setValue is called once for each, in document order.
     */
    public void parseAuthManager(ValueHolder bundle) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "authManager");
        bundle.setValue(parser.getAttributeValue(namespace, "getUsernameURL"));
        // Advances one event, which for an empty authManager lands on its end tag.
        parser.next();
    }

    @Override
    public ValueHolder generate() {
        return settings;
    }
}
