/*
 * Builds an AccountDocument from a Services document, with one Account for each Service element
 * found. parseXML requires the cursor on the Services root and scans to END_DOCUMENT. Each Service
 * start tag goes through parseService, which creates the Account, and getAnnotatedService, which
 * passes the same mParser to a ServiceTagParser and adds the AnnotatedService it returns. Where
 * ServiceTagParser leaves the shared cursor decides where the outer loop resumes.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.Account;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceRecordParser extends BaseParser implements CParser<AccountDocument> {

    private static final String SERVICES_TAG = "Services";
    private static final String SERVICE_TAG = "Service";

    /**
     * Null until parseXML runs; generate returns the document from the last parse.
     */
    private AccountDocument mDocument = null;

    public ServiceRecordParser(XmlPullParser xmlPullParser){
        super(xmlPullParser);
    }

    @NonNull
    @Override
    public AccountDocument generate() {
        return mDocument;
    }

    //Parse XML Service Records to an AccountDocument
    @Override
    protected void parseXML() throws IOException, XmlPullParserException {

        //read start tag
        mParser.require(XmlPullParser.START_TAG, ns, SERVICES_TAG);

        mDocument = new AccountDocument();

        while(mParser.next() != XmlPullParser.END_DOCUMENT){
            if(mParser.getEventType() != XmlPullParser.START_TAG) continue;

            if (mParser.getName().equalsIgnoreCase(SERVICE_TAG)) {
                mDocument.addService((parseService()));
            }
            else{
                skip();
            }
        }
    }

    private Account parseService() throws IOException, XmlPullParserException {

        //read start tag
        mParser.require(XmlPullParser.START_TAG, ns, SERVICE_TAG);

        Account account = new Account();

        //parse everything inside a Service record
        getAnnotatedService(account);

        return account;
    }

    private void getAnnotatedService(Account account) throws IOException, XmlPullParserException{
        // Throws if the cursor is not on a Service element, comparing the name without regard to
        // case.
        if(!mParser.getName().equalsIgnoreCase(SERVICE_TAG)){
            throw new XmlPullParserException("Invalid Service Record document specified");
        }

        // ServiceTagParser is given the same parser object, so it reads the Service element's
        // content straight from mParser's current position.
        ServiceTagParser stp = new ServiceTagParser(mParser);
        AnnotatedService service = stp.getService();

        account.addService(service);
    }
}
