package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.exceptions.ParserException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An abstract base parser. Contains the base operations that are common to all the classes that
 * parse XML.
 */

@SuppressWarnings("WeakerAccess")
abstract class BaseParser {
    // No namespace is checked when matching tags
    static final String ns = null;
    /**
     * Tag for log output.
     */
    private static final String TAG = "BParser";

    final XmlPullParser mParser;

    // Package local constructor
    BaseParser(XmlPullParser parser) {
        mParser = parser;
    }

    /**
     * Handles the processing of Xml data.
     *
     * @param inputStream {@link InputStream} to read the data from
     * @throws ParserException Thrown when the data read from the stream is not a valid XML document.
     */
    public void parse(@NonNull InputStream inputStream) throws ParserException {
        try {
            // Namespace processing is on, so getName() gives local names and require() with a null
            // namespace matches any namespace.
            mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            mParser.setInput(inputStream, null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new ParserException("Unable to set Input", e);
        }

        try {
            // Moves to the root start tag, passing any prolog and whitespace, so parseXML() can
            // require() the root element.
            mParser.nextTag();
            parseXML();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ParserException("Parsing IO Exception", e);
        } catch (XmlPullParserException e) {
            throw new ParserException("Parsing Pullparser exception", e);
        }
    }

    /**
     * Override to implement the parsing operation. Called by the super class as part of the parse
     * operation.
     */

    protected abstract void parseXML() throws IOException, XmlPullParserException;

    /**
     * Skips the current element, up to and including its matching end tag
     *
     * @throws XmlPullParserException
     * @throws IOException
     */

    void skip() throws XmlPullParserException, IOException {
        if (mParser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("Illegal XML Event Type:" + mParser.getEventType());
        }
        // Counts nesting from the current start tag; on return the parser sits on the matching end
        // tag, which the caller's next() steps past.
        int depth = 1;
        while (depth != 0) {
            switch (mParser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }
}
