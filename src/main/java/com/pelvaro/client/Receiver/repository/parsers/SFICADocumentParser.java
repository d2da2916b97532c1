/*
 * Turns a launch response into an SFICADocument. parseXML expects the cursor on the launch root
 * and builds the document from its status attribute. It then hands every result element to
 * addResult, which sends error, retry and ica children to setError, setRetryError or the inline
 * ica branch. Every helper shares the one mParser cursor and starts with require, so each must be
 * entered on its own start tag, and it returns with the cursor on that tag's end tag. generate
 * returns the document built by the last parseXML call.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * parser class responsible for transforming ICAService Records XML to SFICADocument
 * which provides a simplified wrapper around IcaService Records XML.
 */
public class SFICADocumentParser extends BaseParser implements CParser<SFICADocument> {
    private static final String LAUNCH_TAG = "launch";
    private static final String LAUNCH_STATUS = "status";

    private static final String RESULT_TAG = "result";
    private static final String RESULT_TYPE = "type";
    private static final String RESULT_ERROR = "error";
    private static final String RESULT_ERROR_ID = "id";
    private static final String RESULT_RETRY = "retry";
    private static final String RESULT_RETRY_REASON = "reason";
    private static final String RESULT_ICA = "ica";

    /**
     * Null until parseXML runs, so generate must follow a completed parse; each parse replaces the
     * previous document.
     */
    @NonNull
    private SFICADocument mDocument;

    public  SFICADocumentParser( XmlPullParser pullParser) {
        super(pullParser);
    }

    @NonNull
    @Override
    public SFICADocument generate() {
        return mDocument;
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, LAUNCH_TAG);

        // The status attribute is mandatory: a launch element without it ends the parse with an
        // exception instead of producing a document with no status.
        String error = mParser.getAttributeValue(ns, LAUNCH_STATUS);

        if(error == null) {
            throw new XmlPullParserException("cannot get status type");
        }
        mDocument = new SFICADocument(SFICADocument.StatusType.fromString(error));


        // Scans to END_DOCUMENT rather than to the launch end tag, so the closing launch tag is
        // passed over as a non-start event. Any element not named result, in any letter case, goes
        // to skip().
        while(mParser.next() != XmlPullParser.END_DOCUMENT){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String tagType = mParser.getName();
            if(tagType.equalsIgnoreCase(RESULT_TAG)){
                this.addResult(mDocument);
            }
            else{
                skip();
            }

        }

    }

    private void addResult(@NonNull SFICADocument document) throws IOException, XmlPullParserException {
        String tagName;
        SFICADocument.ResultType type;
        // Status is taken from the launch element before any children are read, so the ica check
        // below compares against the launch status, not against anything inside the result.
        SFICADocument.StatusType status = document.getStatusType();

        mParser.require(XmlPullParser.START_TAG, ns, RESULT_TAG);

        String resultType = mParser.getAttributeValue(ns, RESULT_TYPE);

        // A result with no type attribute is treated as an error result by passing the literal
        // error string to setResultType.
        if(resultType != null){
            document.setResultType(resultType);
        }
        else {
            document.setResultType(RESULT_ERROR);
        }
        type = document.getResultType();
        // Ends at the END_TAG at this level, which is the result's own end tag, because each
        // branch consumes its child up to that child's end tag.
        while( mParser.next() != XmlPullParser.END_TAG){
            tagName = mParser.getName();
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            // Names are lower-cased before the switch, so the case labels must stay lowercase;
            // ERROR and error reach the same branch.
            switch(tagName.toLowerCase()){
                case RESULT_ERROR:
                    setError(document);
                    break;

                case RESULT_RETRY:
                    setRetryError(document);
                    skip();
                    break;

                case RESULT_ICA:
                    // An ica payload is accepted only when the result type resolved to
                    // ResultType.ICA and the launch status to StatusType.SUCCESS. For example, an
                    // ica child in a result whose type attribute was missing, and so was set from
                    // error, throws instead of being stored.
                    if(type != SFICADocument.ResultType.ICA || status != SFICADocument.StatusType.SUCCESS) {
                        throw new XmlPullParserException("Invalid ICA TAG");
                    }

                    String icaValue = mParser.nextText();
                    // An empty ica element makes no setIca call.
                    if(icaValue != null && !icaValue.isEmpty()) {
                        mDocument.setIca(icaValue);
                    }

                    mParser.next();
                    break;

                default:
                    skip();
            }
        }
    }

    public void setError(@NonNull  SFICADocument document) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns,RESULT_ERROR);

        // Walks the children of error up to its end tag. Only id children carry data, and each
        // non-empty id is passed to setErrorFromCode in document order.
        while(mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String tagName = mParser.getName();

            if(tagName.equalsIgnoreCase(RESULT_ERROR_ID)){
                String arg = mParser.nextText();
                if(arg != null && !arg.isEmpty()) {
                    document.setErrorFromCode(arg);

                }

                mParser.next();
            }
            else{
                skip();
            }
        }
    }

    private void setRetryError(@NonNull SFICADocument document) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns,RESULT_RETRY);

        // Same walk as setError, but over reason children. Retry reasons go through the same
        // setErrorFromCode call that error ids use.
        while(mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String tagName = mParser.getName();

            if(tagName.equalsIgnoreCase(RESULT_RETRY_REASON)){
                String arg = mParser.nextText();
                if(arg != null && !arg.isEmpty()) {
                    document.setErrorFromCode(arg);

                }
                mParser.next();
            }
            else{
                skip();
            }
        }
    }
}
