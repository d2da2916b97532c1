/*
 * Builds an AccountDocument from an XML stream whose root element is "accounts", descending
 * through account, details, annotated services and metadata with one private method per element.
 * Each nested method first calls require on its own start tag. It then loops over child start tags
 * until next() returns an end tag, passing known children to a deeper method or a setter and
 * unknown ones to skipElement. Parsed values flow into the Account object passed down the chain.
 * parseDocument fills the document field, which generate later returns.
 */
package app.parse;

import com.pelvaro.client.Receiver.repository.stores.documents.Account;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccountDocumentParser extends BaseParser implements DocumentParser {

    /**
     * Stays null until parseDocument runs, so generate returns null if called before a parse.
     */
    private AccountDocument document = null;

    public AccountDocumentParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Matching here uses a switch, so it is case-sensitive, unlike the equalsIgnoreCase checks in
     * the deeper methods. The updaterType text is stored through setUpdateType.
     */
    private void parseDetails(Account a) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "details");

        // Each child is consumed through its own end tag by nextText, a deeper method or
        // skipElement, so the END_TAG seen here is the one that closes details.
        while(parser.next() != XmlPullParser.END_TAG) {

            // Text and whitespace between child elements are stepped over.
            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            switch(tag) {
                case "annotatedServices":
                    parseAnnotatedServices(a);
                    break;
                case "updaterType":
                    a.setUpdateType(parser.nextText());
                    break;
                case "metadata":
                    parseMetadata(a);
                    break;
                default:
                    skipElement();
            }
        }
    }
    
    /**
     * Only a properties child, matched in any case, is read into the account; any other child is
     * skipped.
     */
    private void parseMetadata(Account account) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "metadata");

        while (parser.next() != XmlPullParser.END_TAG )  {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if(tag.equalsIgnoreCase("properties")) {
                parseProperties(account);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Each property child gives its name and value attributes to putProperty. getAttributeValue
     * returns null for a missing attribute, and that null is passed on as is.
     */
    private void parseProperties(Account account) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "properties");

        while(parser.next() != XmlPullParser.END_TAG) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if(tag.equalsIgnoreCase("property")) {
                String name = parser.getAttributeValue(namespace, "name");
                String value = parser.getAttributeValue(namespace, "value");
                account.putProperty(name, value);
                // nextTag moves from the property start tag to its end tag, skipping whitespace
                // only. Any other content inside property makes it throw XmlPullParserException.
                parser.nextTag();
            } else {
                skipElement();
            }
        }
    }

    /**
     * Has the same shape as parseMetadata, but the properties it finds are written to the given
     * AnnotatedService rather than to the account.
     */
    private void parseServiceMetadata(AnnotatedService service) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "metadata");

        while (parser.next() != XmlPullParser.END_TAG )  {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if(tag.equalsIgnoreCase("properties")) {
                parseServiceProperties(service);
            } else {
                skipElement();
            }
        }
    }

    private void parseServiceProperties(AnnotatedService service) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "properties");

        while(parser.next() != XmlPullParser.END_TAG) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if(tag.equalsIgnoreCase("property")) {
                String name = parser.getAttributeValue(namespace, "name");
                String value = parser.getAttributeValue(namespace, "value");
                service.putProperty(name, value);
                // Advances one event past the start tag. For an empty element such as <property
                // name="a" value="b"/>, that event is its end tag, so the loop's next() moves on
                // to the following sibling.
                parser.next();
            } else {
                skipElement();
            }
        }
    }

    /**
     * Each Service child is parsed and added to the account straight away. A metadata child
     * applies to the most recently parsed service, so it only takes effect when it follows a
     * Service.
     */
    private void parseAnnotatedService(Account a) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "annotatedService");

        AnnotatedService s = null;

        while(parser.next() != XmlPullParser.END_TAG) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if(tag.equalsIgnoreCase("Service")) {
                // ServiceParser is built over this same pull parser, so whatever it reads advances
                // the position this loop continues from.
                s = new ServiceParser(parser).parseService();
                a.addService(s);
            } else if(tag.equalsIgnoreCase("metadata")) {
                if(s!=null) {
                    parseServiceMetadata(s);
                }
            } else {
                skipElement();
            }
        }
    }
    
    private void parseAnnotatedServices(Account a) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "annotatedServices");

        while(parser.next() != XmlPullParser.END_TAG) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if(tag.equalsIgnoreCase("annotatedService")) {
                parseAnnotatedService(a);
            } else {
                skipElement();
            }

        }
    }
    
    /**
     * A new Account is created for every account element. published becomes true only when its
     * text equals "true" ignoring case, so "TRUE" gives true and "yes" gives false.
     */
    private Account parseAccount() throws IOException, XmlPullParserException {
        // Required
        parser.require(XmlPullParser.START_TAG, namespace, "account");

        Account a = new Account();

        while(parser.next() != XmlPullParser.END_TAG) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            switch (tag) {
                case "details":
                    parseDetails(a);
                    break;
                case "id":
                    a.setId(parser.nextText());
                    break;
                case "name":
                    a.setName(parser.nextText());
                    break;
                case "description":
                    a.setDescription(parser.nextText());
                    break;
                case "contentHash":
                    a.setContentHash(parser.nextText());
                    break;
                case "published":
                    a.setPublished(parser.nextText().equalsIgnoreCase("true"));
                    break;
                default:
                    skipElement();
            }
        }
        return a;
    }
    
    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {

        // The loop below runs until END_DOCUMENT rather than until the root's END_TAG. Top-level
        // end tags, including the one closing accounts, are therefore just stepped over.
        parser.require(XmlPullParser.START_TAG, namespace, "accounts");

        // A new document is created on each parse, so a later parse replaces the earlier result.
        document = new AccountDocument();

        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if(name.equalsIgnoreCase("account")) {
                // Every account element, matched in any case, is handed to addService.
                document.addService(parseAccount());
            } else {
                skipElement();
            }
        }
    }
    
    @Override
    public AccountDocument generate() {
        return  document;
    }
}
