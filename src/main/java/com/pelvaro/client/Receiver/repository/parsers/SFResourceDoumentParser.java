/*
 * Converts a resources enumeration into an SFResourceDocument, with one resource per resource
 * element. parseXML walks the root and passes each resource element to getResource. getResource
 * switches on the lower-cased child name and hands nested structures to helpers: getUrlElementType
 * for url wrappers, getStringList for repeated text children, getProperties and getSubData for
 * keyed value lists, getImageSizes for sizes, and the three mimetype helpers for file types. Every
 * helper starts with require on its own tag and returns with the shared mParser cursor on that
 * tag's end tag, which lets each caller's next() loop stop at its own closing tag.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SFResourceDoumentParser extends BaseParser implements CParser<SFResourceDocument> {

    private static final String RESOURCE_ENUMERATION_RESULT_TYPE = "enumeration";

    /**
     * These child names are compared after lower-casing in getResource's switch, so they must stay
     * lowercase. propertyId and key are attribute names and are read as written.
     */
    private static final String RESOURCE_TAG = "resource";
    private static final String RESOURCE_ID = "id";
    private static final String RESOURCE_LINK = "link";
    private static final String RESOURCE_TITLE = "title";
    private static final String RESOURCE_SUMMARY = "summary";
    private static final String RESOURCE_LAUNCH_ICA = "launchica";
    private static final String RESOURCE_IMAGE = "image";
    private static final String RESOURCE_PATH = "path";
    private static final String RESOURCE_CONTENT_LOCATION = "contentlocation";
    private static final String RESOURCE_TYPE = "resourcetype";
    private static final String RESOURCE_CLIENT_TYPES = "clienttypes";
    private static final String RESOURCE_CLIENT_TYPE = "clienttype";
    private static final String RESOURCE_KEYWORDS = "keywords";
    private static final String RESOURCE_KEYWORD = "keyword";
    private static final String RESOURCE_PROPERTIES = "properties";
    private static final String RESOURCE_PROPERTY = "property";
    private static final String RESOURCE_PROPERTY_ID = "propertyId";
    private static final String RESOURCE_PROPERTY_VALUE = "value";
    private static final String RESOURCE_ENABLED = "enabled";
    private static final String RESOURCE_FEATURED = "featured";
    private static final String RESOURCE_MANDATORY = "mandatory";
    private static final String RESOURCE_IMAGES = "images";
    private static final String RESOURCE_IMAGE_SIZE = "size";
    private static final String RESOURCE_MACHINE_POWER_OFF = "machinepoweroff";
    private static final String RESOURCE_ACCESS_ONE_TIME_TICKET = "accessonetimeticket";
    private static final String RESOURCE_SUB_ACTION = "subscriptionactions";
    private static final String RESOURCE_SUB_QUESTION_URL = "subscriptionquestionurl";
    private static final String RESOURCE_SUB_STATUS = "subscriptionstatus";
    private static final String RESOURCE_SUB_DATA = "subscriptiondata";
    private static final String RESOURCE_SUB_PROPERTY_ID = "key";
    private static final String RESOURCE_SUB_RESPONSE_REASON_TEXT = "subscriptionresponsereason";
    private static final String RESOURCE_SUB_REASON_TEXT = "subscriptionreasontext";
    private static final String RESOURCE_SUB_ID = "subscriptionid";
    private static final String RESOURCE_MIMETYPES = "mimetypes";
    private static final String RESOURCE_MIMETYPE = "mimetype";
    private static final String RESOURCE_PLAYSFILETYPES = "playsfiletypes";
    private static final String RESOURCE_FILETYPE = "filetype";
    private static final String RESOURCE_URL_TYPE = "url";

    private static final String RESOURCES_TAG = "resources";

    /**
     * Null until parseXML runs; each parse creates a fresh document, and generate returns the one
     * from the last parse.
     */
    private SFResourceDocument mDocument;

    public SFResourceDoumentParser(XmlPullParser pullParser) {
        super(pullParser);
    }

    @NonNull
    @Override
    public SFResourceDocument generate() {
        return mDocument;
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {

        mParser.require(XmlPullParser.START_TAG, ns, RESOURCES_TAG);

        mDocument = new SFResourceDocument();

        // The enumeration attribute is optional; when it is absent, setEnumerationType is not
        // called.
        String resourceEnumerationType = mParser.getAttributeValue(ns, RESOURCE_ENUMERATION_RESULT_TYPE);

        if(resourceEnumerationType != null){
            mDocument.setEnumerationType(resourceEnumerationType);
        }
        // Runs to END_DOCUMENT, so every resource start tag this loop reaches is parsed, and any
        // other element is sent to skip().
        while(mParser.next() != XmlPullParser.END_DOCUMENT) {
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            else if (mParser.getName().equalsIgnoreCase(RESOURCE_TAG)){
                mDocument.addResource(getResource());
            }
            else {
                skip();
            }
        }
    }

    @NonNull
    private Resource getResource() throws IOException, XmlPullParserException {
        // Starts null and is created only by the id child, so id must come before the children
        // below that check for a resource.
        SfResource resource = null;
        String text ;
        mParser.require(XmlPullParser.START_TAG, ns, RESOURCE_TAG);

        while(mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            String resourceElement = mParser.getName();

            switch (resourceElement.toLowerCase()){
                case RESOURCE_ID:
                    // checkResourceNull rejects a second id in the same resource. For example, a
                    // resource with ids A and then B throws "Resource is not null" instead of
                    // replacing A.
                    checkResourceNull(resource);
                    text = mParser.nextText();
                    resource = new SfResource(text);
                    break;

                case RESOURCE_LINK:
                    // URL-valued children wrap the address in a nested url element. When
                    // getUrlElementType returns null, the setter is not called.
                    checkResourceNonNull(resource);
                    URL url = getUrlElementType(RESOURCE_LINK);
                    if(url != null){
                        resource.setLinkUrl(url);
                    }
                    break;

                case RESOURCE_ACCESS_ONE_TIME_TICKET:
                    checkResourceNonNull(resource);
                    url = getUrlElementType(RESOURCE_ACCESS_ONE_TIME_TICKET);
                    if(url != null){
                        resource.setAccessOneTimeTicketUrl(url);
                    }
                    break;

                case RESOURCE_TITLE:
                    // Title, content location, resource type, subscription status, subscription id
                    // and labels accept an empty string; summary and path below are set only when
                    // non-empty.
                    text = getNextString(resource);
                    if (text != null){
                        resource.setTitle(text);
                    }
                    break;

                case RESOURCE_SUMMARY:
                    text = getNextString(resource);
                    if( text != null && !text.isEmpty()){
                        resource.setSummary(text);
                    }
                    break;

                case RESOURCE_PATH:
                    text = getNextString(resource);
                    if( text != null && !text.isEmpty()) {
                        resource.setPath(text);
                    }
                    break;

                case RESOURCE_CONTENT_LOCATION:
                    text = getNextString(resource);
                    if(text != null){
                        resource.setContentLocation(text);
                    }
                    break;

                case RESOURCE_TYPE:
                    text = getNextString(resource);
                    if(text != null){
                        resource.setResourceType(text);
                    }
                    break;

                case RESOURCE_CLIENT_TYPES:
                    // Client types and keywords are collected from repeated clienttype or keyword
                    // children of their wrapper and passed to the resource as one list per
                    // wrapper.
                    List<String> elementList = this.getStringList(RESOURCE_CLIENT_TYPES, RESOURCE_CLIENT_TYPE, resource);
                    resource.addClientTypes(elementList);
                    break;

                case RESOURCE_KEYWORDS:
                    elementList = this.getStringList(RESOURCE_KEYWORDS, RESOURCE_KEYWORD, resource);
                    resource.addKeyWords(elementList);
                    break;
                case RESOURCE_PROPERTIES:
                    getProperties(resource);
                    break;

                case RESOURCE_IMAGES:
                    getImageSizes(resource);
                    break;

                case RESOURCE_ENABLED:
                    // Each flag comes from getBoolean, so only the text true, in any letter case,
                    // sets it.
                    resource.setEnabled(getBoolean(RESOURCE_ENABLED));
                    break;

                case RESOURCE_FEATURED:
                    resource.setFeatured(getBoolean(RESOURCE_FEATURED));
                    break;

                case RESOURCE_MANDATORY:
                    resource.setMandatory(getBoolean(RESOURCE_MANDATORY));
                    break;

                case RESOURCE_LAUNCH_ICA:
                    checkResourceNonNull(resource);
                    url = getUrlElementType(RESOURCE_LAUNCH_ICA);
                    if(url != null){
                        resource.setLaunchICAUrl(url);
                    }
                    break;

                case RESOURCE_IMAGE:
                    checkResourceNonNull(resource);
                    url = getUrlElementType(RESOURCE_IMAGE);
                    if(url != null) {
                        resource.setImageUrl(url);
                    }
                    break;

                case RESOURCE_MACHINE_POWER_OFF:
                    checkResourceNonNull(resource);
                    url = getUrlElementType(RESOURCE_MACHINE_POWER_OFF);
                    if(url != null){
                        resource.setPowerOffUrl(url);
                    }
                    break;

                case RESOURCE_SUB_ACTION:
                    checkResourceNonNull(resource);
                    url = getUrlElementType(RESOURCE_SUB_ACTION);
                    if(url != null) {
                        resource.setSubscriptionUrl(url);
                    }
                    break;

                // Both subscriptionactions and subscriptionquestionurl feed setSubscriptionUrl,
                // which is called once per element in document order.
                case RESOURCE_SUB_QUESTION_URL:
                    checkResourceNonNull(resource);
                    url = getUrlElementType(RESOURCE_SUB_QUESTION_URL);
                    if(url != null){
                        resource.setSubscriptionUrl(url);
                    }
                    break;

                case RESOURCE_SUB_STATUS:
                    text = getNextString(resource);
                    if(text != null){
                        resource.setSubscriptionState(text);
                    }
                    break;

                case RESOURCE_SUB_ID:
                    text = getNextString(resource);
                    if( text != null ){
                        resource.setSubscriptionIdentifier(text);
                    }
                    break;

                case RESOURCE_SUB_DATA:
                    getSubData(resource);
                    break;

                // Both reason element names lead to setSubscriptionLabel.
                case RESOURCE_SUB_RESPONSE_REASON_TEXT:
                case RESOURCE_SUB_REASON_TEXT:
                    text = getNextString(resource);
                    if( text != null){
                        resource.setSubscriptionLabel(text);
                    }
                    break;

                case RESOURCE_PLAYSFILETYPES:
                    // File types arrive flattened: every mimetype under every mimetypes under
                    // every filetype ends up in one list. The list is added only if it is
                    // non-empty.
                    List<String> mimeTypes = getMimetypeStringList(resource);
                    if(!mimeTypes.isEmpty()) {
                        resource.addMimeTypes(mimeTypes);
                    }
                    break;

                default:
                    skip();
            }
        }
        // A resource element with no id child fails here instead of returning null to addResource.
        checkResourceNonNull(resource);
        return resource;
    }

    private List<String> getMimetypeStringList( @NonNull Resource res)
            throws IOException, XmlPullParserException {
        // Walks the playsfiletypes wrapper and passes each filetype child to
        // getMimeTypesFromFileType, which appends to the list created here.
        mParser.require(XmlPullParser.START_TAG, ns, RESOURCE_PLAYSFILETYPES);

        List<String > list = new ArrayList<>();

        while( mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String tagName = mParser.getName();
            if(tagName.equalsIgnoreCase(RESOURCE_FILETYPE)){
                this.getMimeTypesFromFileType(list);

            }
            else{
                skip();
            }
        }

        return list;
    }

    private void getMimeTypesFromFileType( @NonNull List<String> theElements)
        throws IOException, XmlPullParserException {
        String tagName;

        mParser.require(XmlPullParser.START_TAG, ns, RESOURCE_FILETYPE);

        // Each mimetypes child of a filetype is expanded by getMimeTypeFromMimeType into the same
        // list, so the order follows the document.
        while(mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            tagName = mParser.getName();

            if(tagName.equalsIgnoreCase(RESOURCE_MIMETYPES)){
                getMimeTypeFromMimeType(theElements);
            }
            else{
                skip();
            }
        }
    }

    private void getMimeTypeFromMimeType( @NonNull List<String> theElements)
        throws IOException, XmlPullParserException {

        String tagName;

        mParser.require(XmlPullParser.START_TAG, ns, RESOURCE_MIMETYPES);

        while(mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            tagName = mParser.getName();

            if(tagName.equalsIgnoreCase(RESOURCE_MIMETYPE)){
                // nextText leaves the cursor on the mimetype end tag, so the loop's next() moves
                // on to the following sibling.
                String text = mParser.nextText();
                if(text != null){
                    theElements.add(text);
                }

            }
            else {
                skip();
            }
        }
    }

    private void getImageSizes( @NonNull Resource resource) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, RESOURCE_IMAGES);

        String tagName;
        while( mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            tagName = mParser.getName();
            // Inside images, image children carry only a size attribute, unlike the resource-level
            // image child that wraps a url. The attribute value is passed on even when it is
            // absent (null).
            if(tagName.equalsIgnoreCase(RESOURCE_IMAGE)){
                String value = mParser.getAttributeValue(ns, RESOURCE_IMAGE_SIZE);
                resource.addImageSize(value);
                // nextTag moves to the image end tag so the loop continues with the next sibling;
                // text other than whitespace inside the image element makes it throw.
                mParser.nextTag();
            }
            else{
                skip();
            }
        }
    }

    private void getSubData(@NonNull SfResource resource) throws IOException, XmlPullParserException {
        String tagName;
        mParser.require(XmlPullParser.START_TAG, ns, RESOURCE_SUB_DATA);
        while(mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            tagName = mParser.getName();

            // Subscription data properties are keyed by the key attribute, while getProperties
            // uses propertyId; in both, the values come from the property's value children.
            if(tagName.equalsIgnoreCase(RESOURCE_PROPERTY)){
                String id = mParser.getAttributeValue(ns, RESOURCE_SUB_PROPERTY_ID);
                if(id != null) {
                    List<String> propertyList = getStringList(RESOURCE_PROPERTY, RESOURCE_PROPERTY_VALUE, resource);
                    resource.addSubscriptionProperty(id, propertyList);
                }
            }
            else {
                skip();
            }
        }
    }

    private void getProperties( @NonNull SfResource resource) throws IOException, XmlPullParserException {
        String tagName;
        mParser.require(XmlPullParser.START_TAG, ns, RESOURCE_PROPERTIES);
        while(mParser.next() != XmlPullParser.END_TAG){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            tagName = mParser.getName();

            if(tagName.equalsIgnoreCase( RESOURCE_PROPERTY)){
                String id = mParser.getAttributeValue(ns, RESOURCE_PROPERTY_ID);
                // Only properties that carry a propertyId attribute reach putProperty.
                if(id != null) {
                    List<String> propertyList = getStringList(RESOURCE_PROPERTY, RESOURCE_PROPERTY_VALUE, resource);
                    resource.putProperty(id, propertyList);
                }
            }
            else{
                skip();
            }
        }
    }

    private boolean getBoolean(@NonNull String tag) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, tag);
        String booleanString = mParser.nextText();

        // Matches "true" ignoring case. For example, TRUE gives true, while yes, 1 or an empty
        // element all give false.
        return booleanString.equalsIgnoreCase(Boolean.TRUE.toString()) ?
                Boolean.TRUE : Boolean.FALSE;
    }


    /**
     * Collects the text of every stringTag child of tag in order and skips other children. Each
     * item goes through getNextString, so a null resource throws as soon as the first item is met.
     */
    private List<String> getStringList(@NonNull  String tag, @NonNull String stringTag, @NonNull  Resource res) throws IOException, XmlPullParserException {
        String tagName ;
        mParser.require(XmlPullParser.START_TAG, ns, tag);

        List<String > list = new ArrayList<>();

        while(mParser.next() != XmlPullParser.END_TAG) {
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            tagName = mParser.getName();
            if (tagName.equalsIgnoreCase(stringTag)) {
                String type = getNextString(res);
                if (type != null) {
                    list.add(type);
                }
            }
            else{
                skip();
            }
        }

        return list;
    }

    @Nullable
    private String getNextString( @Nullable Resource resource)
            throws IOException, XmlPullParserException {
        // Checks the resource before reading. nextText returns the element's text and leaves the
        // cursor on its end tag, which the caller's loop relies on.
        checkResourceNonNull(resource);
        return mParser.nextText();
    }

    @Nullable
    private URL getUrlElementType( @NonNull String tag) throws IOException, XmlPullParserException {
        URL returnUrl = null;
        mParser.require(XmlPullParser.START_TAG, ns, tag);

        // Looks for url children inside the wrapper; when several appear, the conversion of the
        // last one is what is returned.
        while(mParser.next() != XmlPullParser.END_TAG) {
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            String tagName = mParser.getName();

            if(tagName.equalsIgnoreCase(RESOURCE_URL_TYPE)){
                String urlString = mParser.nextText();
                if(urlString != null) {
                    returnUrl = UrlUtil.toUrl(urlString);
                }
            }
            else{
                skip();
            }
        }
        return returnUrl;
    }

    /**
     * Used only by the id branch, to forbid a second id.
     */
    private void checkResourceNull(@Nullable Resource res) throws XmlPullParserException {
        if(res != null){
            throw new XmlPullParserException("Resource is not null");
        }
    }

    /**
     * Raises a parse error rather than letting a setter run on a missing resource.
     */
    private void checkResourceNonNull(@Nullable Resource res) throws XmlPullParserException {
        if(res == null){
            throw new XmlPullParserException("Resource is null");
        }
    }

}
