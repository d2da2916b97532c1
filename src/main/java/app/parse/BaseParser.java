/*
 * Holds the XmlPullParser that each concrete document parser shares. parse(InputStream) configures
 * that parser, moves it to the root start tag and hands control to the subclass's parseDocument,
 * wrapping IOException and XmlPullParserException in ParserException. skipElement lets the
 * subclass loops step over elements they do not recognise.
 */
package app.parse;

import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseParser {

    /**
     * Passing null as the namespace to require means the namespace is not checked, so element
     * names match whatever namespace they are in.
     */
    static final String namespace = null;

    final XmlPullParser parser;

    BaseParser(XmlPullParser parser) {
        this.parser = parser;
    }

    /**
     * Namespace processing is switched on before input is set. A null encoding lets the parser
     * work out the encoding itself.
     */
    public void parse(InputStream is) throws ParserException {
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(is, null);
        } catch (XmlPullParserException ex) {
            AppLogger.info("BParser", AppLogger.stackTraceOf(ex));
            throw new ParserException("Unable to set Input", ex);
        }
        try {
            // nextTag skips leading whitespace to reach the root start tag, which each
            // parseDocument checks with require.
            parser.nextTag();
            parseDocument();
        } catch (IOException ex) {
            AppLogger.info("BParser", AppLogger.stackTraceOf(ex));
            throw new ParserException("Parsing IO Exception", ex);
        } catch (XmlPullParserException ex) {
            throw new ParserException("Parsing Pullparser exception", ex);
        }
    }

    protected abstract void parseDocument() throws IOException, XmlPullParserException;

    // Skips the current element together with all of its nested children.
    void skipElement() throws IOException, XmlPullParserException {

        // The parser must be on a start tag; the depth count below assumes the current element is
        // already open.
        if(parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("Illegal XML Event Type:"+parser.getEventType());
        }
        // For <a><b/></a>, starting on a, the count goes: b start to 2, b end to 1, a end to 0.
        // That leaves the parser on a's end tag.
        int count = 1;
        while(count != 0){
            switch (parser.next()){
                case XmlPullParser.END_TAG:
                    count--;
                    break;
                case XmlPullParser.START_TAG:
                    count++;
                    break;
                default:
                    break;
            }
        }
    }


}
