/*
 * Turns an accounts XML stream into an AccountDocument by walking one shared pull parser with a
 * method per element level. parseXML finds each account and parseAccount reads its fields.
 * getAccountDetail then descends through details into metadata properties and annotated services.
 * Each method below parseXML begins with require on the START_TAG it expects and loops on next()
 * until its matching END_TAG, so it leaves the parser on its own end tag for the caller's loop to
 * step past. Unknown elements are passed over whole with skip, and Service elements are handed to
 * ServiceTagParser on the same parser. The finished document sits in mDocument and is handed out
 * by generate once parse has run.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.Account;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses account documents into objects of the {@link AccountDocument} class
 */

public class AccountsDocumentParser extends BaseParser implements CParser<AccountDocument> {
    private static final String ACCOUNTS_TAG = "accounts";
    private static final String ACCOUNT_TAG = "account";
    private static final String ACCOUNT_ID = "id";
    private static final String ACCOUNT_NAME = "name";
    private static final String ACCOUNT_DESC = "description";
    private static final String ACCOUNT_DETAILS = "details";
    private static final String ACCOUNT_HASH = "contentHash";
    private static final String ACCOUNT_UPDATETYPE = "updaterType";
    private static final String ACCOUNT_METADATA = "metadata";
    private static final String ACCOUNT_PUBLISHED = "published";
    private static final String ACCOUNT_ANNOTATEDSERVICES = "annotatedServices";
    private static final String ACCOUNT_ANNOTATEDSERVICE = "annotatedService";
    /**
     * Compared with equalsIgnoreCase, so service or SERVICE are matched as well.
     */
    private static final String ACCOUNT_SERVICE = "Service";
    private static final String ACCOUNT_METADATA_PROPERTIES = "properties";

    /**
     * The property key comes from the name attribute, so this holds the same string as
     * ACCOUNT_NAME, which matches an element instead.
     */
    private static final String ACCOUNT_METADATA_PROPERTY_KEY = "name";
    private static final String ACCOUNT_METADATA_PROPERTY = "property";
    private static final String ACCOUNT_METADATA_PROPERTY_VALUE = "value";
    private static final String TRUE = "true";
    /**
     * Stays null until parseXML runs; each parse replaces it with a fresh document.
     */
    private AccountDocument mDocument;

    public AccountsDocumentParser(XmlPullParser parser) {
        super(parser);
        mDocument = null;
    }

    @NonNull
    @Override
    public AccountDocument generate() {
        // Returns the document built by the last parseXML, or null if parse has not reached
        // parseXML yet.
        return mDocument;
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        // BaseParser.parse has already moved onto the root start tag with nextTag, so this throws
        // unless the root is accounts; ns is null, so no namespace is checked.
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNTS_TAG);
        mDocument = new AccountDocument();
        // Runs to END_DOCUMENT rather than to the root's END_TAG, so that end tag is simply
        // another non-start event ignored by the check below.
        while (mParser.next() != XmlPullParser.END_DOCUMENT) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Starts by looking for the account tag
            if (mParser.getName().equalsIgnoreCase(ACCOUNT_TAG)) {
                Account account = parseAccount();
                mDocument.addService(account);
            } else {
                skip();
            }
        }
    }

    /**
     * Reads one account element. nextText, skip and getAccountDetail each leave the parser on the
     * END_TAG of the child they read, so the loop condition only stops on the account's own
     * END_TAG.
     */
    private Account parseAccount() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_TAG);
        Account account = new Account();
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            // Starts by looking for the entry tag
            switch (name) {
                case ACCOUNT_ID:
                    account.setId(mParser.nextText());
                    break;
                case ACCOUNT_NAME:
                    account.setName(mParser.nextText());
                    break;
                case ACCOUNT_DESC:
                    account.setDescription(mParser.nextText());
                    break;
                case ACCOUNT_PUBLISHED:
                    String published = mParser.nextText();
                    // Only the text true, in any case, sets the flag: TRUE gives true, while yes,
                    // 1 or an empty element give false.
                    if (published.equalsIgnoreCase(TRUE)) {
                        account.setPublished(true);
                    } else {
                        account.setPublished(false);
                    }
                    break;
                case ACCOUNT_HASH:
                    String hash = mParser.nextText();
                    account.setContentHash(hash);
                    break;
                // details holds nested elements rather than text, so it is read by descending
                // instead of with nextText.
                case ACCOUNT_DETAILS:
                    getAccountDetail(account);
                    break;
                default:
                    skip();
                    break;
            }
        }
        return account;
    }

    /**
     * Routes metadata to account properties, updaterType text to the update type, and
     * annotatedServices to the account's services; names are matched exactly, as in parseAccount.
     */
    private void getAccountDetail(Account account) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_DETAILS);
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            // Starts by looking for the entry tag
            switch (name) {
                case ACCOUNT_METADATA:
                    getAccountMetaData(account);
                    break;
                case ACCOUNT_UPDATETYPE:
                    String updaterType = mParser.nextText();
                    account.setUpdateType(updaterType);
                    break;
                case ACCOUNT_ANNOTATEDSERVICES:
                    getAnnotatedServices(account);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Only properties children of the account metadata are read; any other child is skipped
     * together with its subtree.
     */
    private void getAccountMetaData(Account account) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_METADATA);
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            // Starts by looking for the entry tag
            if (name.equalsIgnoreCase(ACCOUNT_METADATA_PROPERTIES)) {
                getAccountProperties(account);
            } else {
                skip();
            }
        }
    }

    /**
     * Reads each property from its name and value attributes rather than from element text.
     */
    private void getAccountProperties(Account account) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_METADATA_PROPERTIES);
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            // Expect property tag
            if (name.equalsIgnoreCase(ACCOUNT_METADATA_PROPERTY)) {
                String key = mParser.getAttributeValue(ns, ACCOUNT_METADATA_PROPERTY_KEY);
                String value = mParser.getAttributeValue(ns, ACCOUNT_METADATA_PROPERTY_VALUE);
                Boolean bValue = false;
                // Account properties are normalised to a flag: value True becomes the string true,
                // while value 1 or off becomes false.
                if (value.equalsIgnoreCase(TRUE)) {
                    bValue = true;
                }
                // Property elements are read as if they have no content. The next() below moves
                // onto the property's END_TAG; without it the loop's own next() would return that
                // END_TAG and end the whole properties loop after the first property.
                account.putProperty(key, bValue.toString());
                // Consume the end of the property tag
                mParser.next();
            } else {
                skip();
            }
        }
    }


    /**
     * Same walk as getAccountMetaData, but the properties are stored on the given annotated
     * service.
     */
    private void getAccountServiceMetaData(Account account, AnnotatedService service)
            throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_METADATA);
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            // Starts by looking for the entry tag
            if (name.equalsIgnoreCase(ACCOUNT_METADATA_PROPERTIES)) {
                getAccountServiceProperties(service);
            } else {
                skip();
            }
        }
    }

    private void getAccountServiceProperties(AnnotatedService service) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_METADATA_PROPERTIES);
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            // Expect property tag
            if (name.equalsIgnoreCase(ACCOUNT_METADATA_PROPERTY)) {
                String key = mParser.getAttributeValue(ns, ACCOUNT_METADATA_PROPERTY_KEY);
                String value = mParser.getAttributeValue(ns, ACCOUNT_METADATA_PROPERTY_VALUE);
                // Unlike account properties, service property values are stored exactly as given,
                // so value 5 stays the string 5.
                service.putProperty(key, value);
                // Consume the end of the property tag
                mParser.next();
            } else {
                skip();
            }
        }
    }

    /**
     * Each annotatedService child is read by getAnnotatedService, which adds its services straight
     * to the account.
     */
    private void getAnnotatedServices(Account account) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_ANNOTATEDSERVICES);
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            // Expecting the annotated service
            if (name.equalsIgnoreCase(ACCOUNT_ANNOTATEDSERVICE)) {
                getAnnotatedService(account);
            } else {
                skip();
            }
        }
    }

    /**
     * Children are read in document order. A metadata element applies to the Service read most
     * recently inside this annotatedService, so metadata that comes before any Service stores no
     * service properties.
     */
    private void getAnnotatedService(Account account) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_ANNOTATEDSERVICE);
        AnnotatedService service = null;
        while (mParser.next() != XmlPullParser.END_TAG) {
            if (mParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = mParser.getName();
            if (name.equalsIgnoreCase(ACCOUNT_SERVICE)) {
                // ServiceTagParser shares this parser and starts on the Service start tag. The
                // service it returns is added to the account and kept for any metadata element
                // that follows.
                ServiceTagParser serviceTagParser = new ServiceTagParser(mParser);
                service = serviceTagParser.getService();
                account.addService(service);
            } else if (name.equalsIgnoreCase(ACCOUNT_METADATA)) {
                if (service != null) {
                    getAccountServiceMetaData(account, service);
                }
            } else {
                skip();
            }
        }
    }
}
