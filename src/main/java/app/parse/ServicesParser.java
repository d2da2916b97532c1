/*
 * Reads a document rooted at Services into an AccountDocument, wrapping each Service element in
 * its own Account that holds that one service. parseDocument must run before generate, which
 * otherwise returns null.
 */
package app.parse;

import com.pelvaro.client.Receiver.repository.stores.documents.Account;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a document with <Services /> as the root
 * and returns a {@link AccountDocument} object
 */

public class ServicesParser extends BaseParser implements DocumentParser {
    private AccountDocument document = null;

    public ServicesParser(XmlPullParser parser) {
        super(parser);
    }

    private void readService(Account doc) throws IOException, XmlPullParserException{
        if(!parser.getName().equalsIgnoreCase("Service"))
            throw new XmlPullParserException("Invalid Service Record document specified");

        ServiceParser service_parser = new ServiceParser(parser);
        doc.addService(service_parser.parseService());
    }

    /**
     * Creates a fresh Account per Service, so two services give two accounts in the document.
     */
    private Account parseService() throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, namespace, "Service");
        Account account = new Account();
        readService(account);
        return account;
    }

    @Override
    protected void parseDocument() throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, namespace, "Services");

        document = new AccountDocument();

        // The loop runs to END_DOCUMENT rather than to the Services end tag, so end tags are
        // simply passed over. ServiceParser parses each Service child fully, and any other element
        // is skipped whole.
        while(parser.next()!=XmlPullParser.END_DOCUMENT){
            if(parser.getEventType()!= XmlPullParser.START_TAG)
                continue;

            if(parser.getName().equalsIgnoreCase("Service")){
                document.addService(parseService());
            } else{
                skipElement();
            }
        }
    }


    @Override
    public AccountDocument generate() {
        return document;
    }
}
