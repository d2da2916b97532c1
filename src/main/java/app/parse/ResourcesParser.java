/*
 * Parses a resources XML document into an SFResourceDocument, turning each resource element into
 * an SfResource. parseDocument reads the optional enumeration attribute and hands each resource
 * child to parseResource. parseResource switches on the lowercased child name and passes nested
 * structures to helpers for booleans, string lists, wrapped URLs, file types, lease metadata,
 * images, properties, subscription data and access SSO data. All helpers share the one pull
 * parser: each is entered on its element's start tag and leaves the parser on that element's end
 * tag, which lets the calling loop continue with the next sibling. Unrecognised elements are
 * consumed by skipElement.
 */
package app.parse;

import app.cache.ClientLeaseMetadata;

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

public class ResourcesParser extends BaseParser implements DocumentParser {

    /**
     * Created by parseDocument and returned by generate; null before the first parse.
     */
    private SFResourceDocument resourceDocument;

    public ResourcesParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Ensures that id has already created the resource before any other child is applied;
     * otherwise the parse fails.
     */
    private void checkNotNull(Resource obj) throws XmlPullParserException {
        if (obj == null) {
            throw new XmlPullParserException("Resource is null");
        }
    }

    /**
     * Rejects a second id element inside one resource.
     */
    private void checkNull(Resource obj) throws XmlPullParserException {
        if (obj != null) {
            throw new XmlPullParserException("Resource is not null");
        }
    }

    /**
     * Fills the access SSO fields from url, target and ssodata children. target carries its values
     * in type and name attributes, each possibly null, and nextTag then moves to its end tag,
     * throwing if target holds text.
     */
    private void parseAccessSsoData(SfResource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "accessssodata");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String name = parser.getName();
                if (name.equalsIgnoreCase("url")) {
                    // The url text goes through UrlUtil.toUrl before it is stored.
                    String url = readText(resource);
                    if (url != null) {
                        resource.setAccessSSODataUrl(UrlUtil.toUrl(url));
                    }
                } else if (parser.getName().equalsIgnoreCase("target")) {
                    resource.setAccessSSOTargetType(parser.getAttributeValue(namespace, "type"));
                    resource.setAccessSSOTargetName(parser.getAttributeValue(namespace, "name")); //there is no data
                    parser.nextTag();
                } else if (parser.getName().equalsIgnoreCase("ssodata")) {
                    // ssodata text is stored as read, even when empty.
                    resource.setAccessSSOData(readText(resource));
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * Returns true only for a case-insensitive "true", so "TRUE" gives true while "1", "yes" or an
     * empty element give false; nextText throws if the element has children.
     */
    private boolean parseBooleanElement(String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        String result = parser.nextText();
        if (result.equalsIgnoreCase(Boolean.TRUE.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Builds lease metadata only when all five of resourcekey, leasesupported, leasetype,
     * launchpreference and leaseversion are present; if any one is missing it returns null, and a
     * repeated child keeps its last value.
     */
    private ClientLeaseMetadata parseLeaseInfo(String name)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, name);

        String resourceKey = null, leaseType = null, launchPreference = null,
                leaseVersion = null;
        Boolean isLeaseSupported = null;

        // Whitespace and other non-start events are passed over, and the loop ends on the lease
        // element's own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equalsIgnoreCase("resourcekey")) {
                resourceKey = parser.nextText();
            } else if (parser.getName().equalsIgnoreCase("leasesupported")) {
                // Boolean.parseBoolean never throws: "True" gives true and any other text, such as
                // "yes", gives false, but the field is then non-null and counts as present.
                isLeaseSupported = Boolean.parseBoolean(parser.nextText());
            } else if (parser.getName().equalsIgnoreCase("leasetype")) {
                leaseType = parser.nextText();
            } else if (parser.getName().equalsIgnoreCase("launchpreference")) {
                launchPreference = parser.nextText();
            } else if (parser.getName().equalsIgnoreCase("leaseversion")) {
                leaseVersion = parser.nextText();
            } else {
                skipElement();
            }
        }

        if (resourceKey != null && isLeaseSupported != null && leaseType != null
                && launchPreference != null && leaseVersion != null) {
            return new ClientLeaseMetadata(launchPreference, isLeaseSupported, leaseType, leaseVersion, resourceKey);
        } else {
            return null;
        }
    }

    /**
     * Records the size attribute of each image child; image elements carry no text, and nextTag
     * moves to their end tag.
     */
    private void parseImages(Resource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "images");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("image")) {
                String size = parser.getAttributeValue(namespace, "size");
                resource.addImageSize(size);
                parser.nextTag();
            } else {
                skipElement();
            }

        }
    }

    /**
     * Appends each mimetype text to the caller's list, in document order.
     */
    private void parseMimeTypes(List list) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "mimetypes");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("mimetype")) {
                String result = parser.nextText();
                if (result != null) {
                    list.add(result);
                }
            } else {
                skipElement();
            }
        }
    }

    /**
     * Sends the mimetypes children of a filetype into the same list, so the grouping by file type
     * is flattened.
     */
    private void parseFileTypes(List list) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "filetype");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("mimetypes")) {
                parseMimeTypes(list);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Collects every mimetype found under playsfiletypes, filetype and mimetypes into one list;
     * for example, two filetype entries with one and two mimetype children give a list of three.
     */
    private List parsePlaysFileTypes(Resource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "playsfiletypes");
        List result = new ArrayList();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("filetype")) {
                parseFileTypes(result);
            } else {
                skipElement();
            }

        }

        return result;
    }

    /**
     * Checks that a resource exists, then returns the element text and leaves the parser on its
     * end tag.
     */
    private String readText(Resource resource) throws IOException, XmlPullParserException {
        checkNotNull(resource);
        String result = parser.nextText();
        return result;
    }

    /**
     * Maps the propertyId attribute of each property to the list of its value children.
     */
    private void parseProperties(SfResource resource)
            throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "properties");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("property")) {
                String id = parser.getAttributeValue(namespace, "propertyId");
                if (id == null) {
                    continue;
                }
                // parseStringList requires the parser on the property start tag, which holds here
                // because the attribute was just read there.
                resource.putProperty(id, parseStringList("property", "value", resource));
            } else {
                skipElement();
            }
        }
    }

    /**
     * Builds one SfResource from a resource element. id must be the first recognised child, since
     * it creates the resource that every other case writes into.
     */
    private Resource parseResource() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "resource");
        SfResource resource = null;
        String name;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                // Lowercasing lets the switch match names such as Title or TITLE.
                name = parser.getName().toLowerCase();
                switch (name) {
                    case "id":
                        checkNull(resource);
                        String id = parser.nextText();
                        resource = new SfResource(id);
                        break;
                    case "title":
                        checkNotNull(resource);
                        String title = readText(resource);
                        if (title != null) {
                            resource.setTitle(title);
                        }
                        break;
                    case "summary":
                        checkNotNull(resource);
                        String summary = readText(resource);
                        // Empty summary and path texts are ignored, while an empty title or
                        // content location is stored as is.
                        if (summary != null && !summary.isEmpty()) {
                            resource.setSummary(summary);
                        }
                        break;
                    // enabled, featured, mandatory and supportsinspectconnection all go through
                    // parseBooleanElement, so any text other than a case-insensitive true stores
                    // false.
                    case "enabled":
                        checkNotNull(resource);
                        resource.setEnabled(parseBooleanElement("enabled"));
                        break;
                    // Client types and keywords are lists that parseStringList builds from their
                    // singular children.
                    case "clienttypes":
                        checkNotNull(resource);
                        List clientTypes = parseStringList("clienttypes", "clienttype", resource);
                        resource.addClientTypes(clientTypes);
                        break;
                    case "keywords":
                        checkNotNull(resource);
                        List keywords = parseStringList("keywords", "keyword", resource);
                        resource.addKeyWords(keywords);
                        break;
                    case "path":
                        checkNotNull(resource);
                        String path = readText(resource);
                        if (path != null && !path.isEmpty()) {
                            resource.setPath(path);
                        }
                        break;
                    case "contentlocation":
                        checkNotNull(resource);
                        String contentLocation = readText(resource);
                        if (contentLocation != null) {
                            resource.setContentLocation(contentLocation);
                        }
                        break;
                    case "resourcetype":
                        checkNotNull(resource);
                        String resourceType = readText(resource);
                        if (resourceType != null) {
                            resource.setResourceType(resourceType);
                        }

                        break;
                    case "subscriptionactions": //this name is with "s" at end
                        checkNotNull(resource);
                        URL subscriptionActionsUrl = parseUrl("subscriptionactions");
                        if (subscriptionActionsUrl != null) {
                            resource.setSubscriptionUrl(subscriptionActionsUrl);
                        }
                        break;
                    // Both subscriptionactions and subscriptionquestionurl write the subscription
                    // URL, so when both appear the later one in the document wins.
                    case "subscriptionquestionurl":
                        checkNotNull(resource);
                        URL subscriptionUrl = parseUrl("subscriptionquestionurl");
                        if (subscriptionUrl != null) {
                            resource.setSubscriptionUrl(subscriptionUrl);
                        }
                        break;
                    case "subscriptiondata":
                        checkNotNull(resource);
                        parseSubscriptionData(resource);
                        break;
                    case "subscriptionid": //identifier
                        checkNotNull(resource);
                        String idData = readText(resource);
                        if (idData != null) {
                            resource.setSubscriptionIdentifier(idData);
                        }
                        break;
                    // Either name for the reason text fills the same subscription label, and the
                    // later one wins.
                    case "subscriptionreasontext":
                    case "subscriptionresponsereason":
                        checkNotNull(resource);
                        String reason = readText(resource);
                        if (reason != null) {
                            resource.setSubscriptionLabel(reason);
                        }
                        break;
                    case "subscriptionstatus": {
                        checkNotNull(resource);
                        String status = readText(resource);
                        if (status != null) {
                            resource.setSubscriptionState(status);
                        }
                        break;
                    }
                    case "featured":
                        checkNotNull(resource);
                        resource.setFeatured(parseBooleanElement("featured"));
                        break;
                    case "mandatory":
                        checkNotNull(resource);
                        resource.setMandatory(parseBooleanElement("mandatory"));
                        break;
                    case "supportsinspectconnection":
                        checkNotNull(resource);
                        resource.setCalraNiaSupported(parseBooleanElement("supportsinspectconnection"));
                        break;
                    // Here image is a wrapper with a url child, read by parseUrl, unlike the image
                    // children inside images, which carry a size attribute.
                    case "image":
                        checkNotNull(resource);
                        URL imageUrl = parseUrl("image");
                        if (imageUrl != null) {
                            resource.setImageUrl(imageUrl);
                        }
                        break;
                    case "link":
                        checkNotNull(resource);
                        URL linkUrl = parseUrl("link");
                        if (linkUrl != null) {
                            resource.setLinkUrl(linkUrl);
                        }
                        break;
                    case "launchica":
                        checkNotNull(resource);
                        URL launchICAUrl = parseUrl("launchica");
                        if (launchICAUrl != null) {
                            resource.setLaunchICAUrl(launchICAUrl);
                        }
                        break;
                    case "accessonetimeticket":
                        checkNotNull(resource);
                        URL accessOneTimeTicketUrl = parseUrl("accessonetimeticket");
                        if (accessOneTimeTicketUrl != null) {
                            resource.setAccessOneTimeTicketUrl(accessOneTimeTicketUrl);
                        }
                        break;
                    case "recordlaunch":
                        checkNotNull(resource);
                        URL recordLaunchUrl = parseUrl("recordlaunch");
                        if (recordLaunchUrl != null) {
                            resource.setRecordLaunchUrl(recordLaunchUrl);
                        }
                        break;
                    // An empty mime type list is not passed to the resource.
                    case "playsfiletypes":
                        checkNotNull(resource);
                        List mimeTypes = parsePlaysFileTypes(resource);
                        if (!mimeTypes.isEmpty()) {
                            resource.addMimeTypes(mimeTypes);
                        }
                        break;
                    case "clmetadata":
                        checkNotNull(resource);
                        // Incomplete lease metadata comes back null and leaves both fields
                        // untouched; complete metadata is stored as both current and origin, the
                        // same object in each.
                        ClientLeaseMetadata metadata = parseLeaseInfo("clmetadata");
                        if (metadata != null) {
                            resource.setCLMetadata(metadata);
                            resource.setOriginCLMetadata(metadata);
                        }
                        break;
                    case "machinepoweroff":
                        checkNotNull(resource);
                        URL powerOffUrl = parseUrl("machinepoweroff");
                        if (powerOffUrl != null) {
                            resource.setPowerOffUrl(powerOffUrl);
                        }
                        break;
                    case "accessssodata":
                        checkNotNull(resource);
                        parseAccessSsoData(resource);
                        break;
                    case "images":
                        checkNotNull(resource);
                        parseImages(resource);
                        break;
                    case "properties":
                        checkNotNull(resource);
                        parseProperties(resource);
                        break;
                    default:
                        skipElement();
                }
            }
        }
        // A resource element with no id child throws here rather than returning null.
        checkNotNull(resource);
        return resource;
    }

    /**
     * Collects the text of each elementName child of listName; for example, clienttypes with two
     * clienttype children gives a two-item list. The resource must already exist because readText
     * checks it.
     */
    private List parseStringList(String listName, String elementName, Resource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, listName);
        List result = new ArrayList();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase(elementName)) {
                String value = readText(resource);
                if (value != null) {
                    result.add(value);
                }
            } else {
                skipElement();
            }
        }
        return result;
    }

    /**
     * Maps the key attribute of each property to the list of its value children.
     */
    private void parseSubscriptionData(SfResource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "subscriptiondata");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("property")) {
                String key = parser.getAttributeValue(namespace, "key");
                if (key == null) {
                    continue;
                }
                resource.addSubscriptionProperty(key, parseStringList("property", "value", resource));
            } else {
                skipElement();
            }
        }

    }

    /**
     * Unwraps a named element whose url child holds the address. Returns null when no url child
     * appears, and with several url children the last one wins.
     */
    private URL parseUrl(String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        URL url = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if (parser.getName().equalsIgnoreCase("url")) {
                String result = parser.nextText();
                if (result != null) {
                    url = UrlUtil.toUrl(result);
                }
            } else {
                skipElement();
            }
        }
        return url;

    }

    /**
     * Requires the parser on the resources start tag. The enumeration attribute is set only when
     * present, and the loop runs to END_DOCUMENT, so the root end tag passes as an ignored event.
     */
    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "resources");
        resourceDocument = new SFResourceDocument();

        String type = parser.getAttributeValue(namespace, "enumeration"); // could be not exists
        if (type != null) {
            resourceDocument.setEnumerationType(type);
        }
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("resource")) {
                    // parseResource either returns a resource or throws, so a null never reaches
                    // addResource from here.
                    Resource resource = parseResource();
                    resourceDocument.addResource(resource);
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * Returns the document from the last parse, or null if parseDocument has not run.
     */
    @Override
    public SFResourceDocument generate() {
        return resourceDocument;

    }
}
