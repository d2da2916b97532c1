/*
 * Parses a launch response into an SFICADocument. parseDocument creates the document from the
 * launch element's required status attribute. parseResult then sets the result type and, depending
 * on its children, stores the ICA content, a retry reason and URL, or error codes. Each handler
 * starts on its element's start tag, stops on the matching end tag and shares the one parser, and
 * generate returns the document afterwards.
 */
package app.parse;

import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LaunchResponseParser extends BaseParser implements DocumentParser {

    private SFICADocument document;

    public LaunchResponseParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * A result without a type attribute is treated as type "error". The result and status types
     * are read once before the loop, so the ica check below compares what setResultType made of
     * the attribute with what the constructor got from status.
     */
    private void parseResult(SFICADocument document) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "result");
        String resultType = parser.getAttributeValue(namespace, "type");
        if (resultType != null) {
            document.setResultType(resultType);
        } else {
            document.setResultType("error");
        }
        SFICADocument.ResultType parsedResultType = document.getResultType();
        SFICADocument.StatusType parsedStatusType = document.getStatusType();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName().toLowerCase();
                switch (tagName) {
                    case "ica":
                        // ICA content is accepted only for an ICA result on a SUCCESS launch; an
                        // ica element in any other combination aborts the whole parse with an
                        // exception.
                        if (parsedResultType == SFICADocument.ResultType.ICA && parsedStatusType == SFICADocument.StatusType.SUCCESS) {
                            String ica = parser.nextText();
                            // An empty ica body is ignored and leaves the ICA unset.
                            if (ica != null && !ica.isEmpty()) {
                                this.document.setIca(ica);
                            }
                            parser.next();
                        } else {
                            throw new XmlPullParserException("Invalid ICA TAG");
                        }
                        break;
                    case "retry":
                        parseRetry(document);
                        break;
                    case "error":
                        parseError(document);
                        break;
                    default:
                        skipElement();
                }
            }
        }
    }

    /**
     * Reads retry details: reason is passed to setErrorFromCode and url text to setMessage, and
     * empty values change nothing.
     */
    private void parseRetry(SFICADocument document) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "retry");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("reason")) {
                    String error = parser.nextText();
                    if (error != null && !error.isEmpty()) {
                        document.setErrorFromCode(error);
                    }
                    parser.next();
                } else if (tagName.equalsIgnoreCase("url")) {
                    String message = parser.nextText();
                    if (message != null && !message.isEmpty()) {
                        document.setMessage(message);
                    }

                } else {
                    skipElement();
                }
            }
        }

    }

    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {
        // The status attribute is required; without it no document is created and parsing stops
        // with an exception.
        parser.require(XmlPullParser.START_TAG, namespace, "launch");
        String statusType = parser.getAttributeValue(namespace, "status");
        if (statusType == null) {
            throw new XmlPullParserException("cannot get status type");
        }
        document = new SFICADocument(SFICADocument.StatusType.fromString(statusType));
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("result")) {
                    parseResult(document);
                } else { //NO VALUE FOR US
                    skipElement();
                }
            }
        }
    }

    @Override
    public SFICADocument generate() {
        return document;
    }

    /**
     * Reads error details: id goes through setErrorFromCode and extendedId through
     * setExtendedError, each ignored when empty. A retry reason and an error id share
     * setErrorFromCode, so whichever is parsed later is the last value passed.
     */
    public void parseError(SFICADocument document) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "error");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("id")) {
                    String id = parser.nextText();
                    if (id != null && !id.isEmpty()) {
                        document.setErrorFromCode(id);
                    }
                } else if (tagName.equalsIgnoreCase("extendedId")) {
                    String extendedId = parser.nextText();
                    if (extendedId != null && !extendedId.isEmpty()) {
                        document.setExtendedError(extendedId);
                    }
                } else {
                    skipElement();
                }
            }
        }
    }

}
