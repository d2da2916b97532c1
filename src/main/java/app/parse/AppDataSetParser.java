/*
 * Turns an NFuseProtocol XML response into a PnaResourceDocument that holds one PnaResource per
 * AppData element. parseDocument walks the tree from the top down. It hands ResponseAppData to
 * parseResponseAppData, AppDataSet to parseAppDataSet and each AppData to parseAppData, which
 * passes Details and its Settings, ContentSettings and IconInfo children to their own methods.
 * Every method shares the one pull parser: it is entered on its element's start tag and returns
 * with the parser on the matching end tag, so the caller's loop resumes at the next sibling.
 * Unknown elements go to skipElement, and generate returns the document once parseDocument has
 * run.
 */
package app.parse;

import android.graphics.Bitmap;

import app.cache.PnaResourceDocument;

import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.PnaIconUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppDataSetParser extends BaseParser implements DocumentParser {

    /**
     * Built by parseDocument and returned by generate; it stays null until parseDocument runs, and
     * each new parse replaces it.
     */
    private PnaResourceDocument appDataSet;

    public AppDataSetParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Guards every AppData child except InName, because those children can only be applied once
     * InName has created the resource; an AppData whose first handled child is, say, FName fails
     * the whole parse.
     */
    private void checkNotNull(Resource obj) throws XmlPullParserException {
        if (obj == null) {
            throw new XmlPullParserException("Resource is null");
        }
    }

    /**
     * Guards InName so that a second InName inside the same AppData throws instead of replacing
     * the resource built so far.
     */
    private void checkNull(Resource obj) throws XmlPullParserException {
        if (obj != null) {
            throw new XmlPullParserException("Resource is not null");
        }
    }

    /**
     * Builds one resource from an AppData element. The type attribute is read while the parser is
     * still on the start tag, since attributes are only available there, and it is applied as soon
     * as InName creates the resource.
     */
    private PnaResource parseAppData() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "AppData");
        String resourceType = parser.getAttributeValue(namespace, "type");
        PnaResource appData = null;
        // Each handled child leaves the parser on its own end tag, so the next END_TAG seen here
        // belongs to AppData itself.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                switch (tagName) {

                    case "InName":
                        checkNull(appData);
                        // nextText returns the element text and leaves the parser on the InName
                        // end tag, ready for the loop's next call.
                        String id = parser.nextText();
                        appData = new PnaResource(id);
                        if (resourceType != null) {
                            appData.setResourceType(resourceType);
                        }
                        break;
                    case "FName":
                        checkNotNull(appData);
                        String name = readText(appData);
                        if (name != null) {
                            appData.setTitle(name);
                        }
                        break;
                    case "ClientType":
                        checkNotNull(appData);
                        String clientTypes = readText(appData);
                        // Each ClientType element adds one entry, so several ClientType siblings
                        // accumulate.
                        if (clientTypes != null) {
                            appData.addClientType(clientTypes);
                        }
                        break;
                    case "IconData":
                        checkNotNull(appData);
                        // The size attribute must be read before readText moves the parser off the
                        // start tag; the size is recorded as available even when the icon data
                        // later fails to decode.
                        String size = parser.getAttributeValue(namespace, "size");
                        appData.addImageSize(size);
                        String data = readText(appData);
                        // A null bitmap from the decoder leaves the icon map unchanged for this
                        // size.
                        Bitmap bitmap = PnaIconUtils.decodeSizedIcon(data, size);
                        if (bitmap != null) {
                            appData.putIcon(size, bitmap);
                        }
                        break;
                    case "Details":
                        checkNotNull(appData);
                        parseDetails(appData);
                        break;
                    default:
                        skipElement();
                }
            }
        }
        // Null when the AppData had no InName child, for example an empty AppData element.
        return appData;
    }

    private void parseAppDataSet(PnaResourceDocument pnaResourceDocument) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "AppDataSet");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("AppData")) {
                    pnaResourceDocument.addResource(parseAppData());
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * Marks the resource as DOCUMENT whatever type the AppData attribute gave. It also recomputes
     * enabled from its own appdisabled attribute, so if Settings also appears, whichever of the
     * two comes later decides enabled.
     */
    private void parseContentSettings(Resource appData) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "ContentSettings");
        String enabled = parser.getAttributeValue(namespace, "appdisabled");
        // Only a case-insensitive "true" disables: appdisabled="TRUE" gives enabled false, while a
        // missing attribute or "no" gives enabled true.
        appData.setEnabled(enabled == null || !enabled.equalsIgnoreCase("true"));
        appData.setResourceType(Resource.ResourceType.DOCUMENT.name());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("ContentAddress")) {
                    String tagContent = readText(appData);
                    if (tagContent != null) {
                        appData.setContentLocation(tagContent);
                    }
                } else {
                    skipElement();
                }
            }
        }

    }

    /**
     * Dispatches each Details child to its handler; Icon is decoded inline as the default icon and
     * is dropped if decoding yields null.
     */
    private void parseDetails(PnaResource appData) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Details");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("Settings")) {
                    parseSettings(appData);
                } else if (tagName.equalsIgnoreCase("ContentSettings")) {
                    parseContentSettings(appData);
                } else if (tagName.equalsIgnoreCase("IconInfo")) {
                    parseIconInfo(appData);
                } else if (tagName.equalsIgnoreCase("Icon")) {
                    String data = readText(appData);
                    Bitmap bitmap = PnaIconUtils.decodeCompressedIcon(data);
                    if (bitmap != null) {
                        appData.setDefaultIcon(bitmap);
                    }
                } else {
                    skipElement();
                }
            }
        }
    }


    /**
     * Collects the size attribute of each IconType child; an IconType without size is ignored.
     */
    private void parseIconInfo(Resource appData) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "IconInfo");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("IconType")) {
                    String size = parser.getAttributeValue(namespace, "size");
                    if (size != null) {
                        appData.addImageSize(size);
                    }
                    // nextTag moves to the IconType end tag and throws if the element holds
                    // non-whitespace text.
                    parser.nextTag(); //we don't have a content for this tag...
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * Confirms a resource exists, then returns the element text. nextText throws if the element
     * has child elements and gives an empty string for an empty element, which callers store
     * unchanged.
     */
    private String readText(Resource appData) throws IOException, XmlPullParserException {
        checkNotNull(appData);
        String result = parser.nextText();
        return result;
    }

    /**
     * Forwards each AppDataSet child into the same document, so several sets merge into one list
     * of resources.
     */
    private void parseResponseAppData(PnaResourceDocument pnaResourceDocument) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "ResponseAppData");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("AppDataSet")) {
                    parseAppDataSet(pnaResourceDocument);
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * Recomputes enabled from appdisabled and switches the type to DESKTOP only when appisdesktop
     * is a case-insensitive "true". Otherwise the type from the AppData attribute or from an
     * earlier ContentSettings stays.
     */
    private void parseSettings(Resource appData) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Settings");
        String isDisabled = parser.getAttributeValue(namespace, "appdisabled");
        String isDesktop = parser.getAttributeValue(namespace, "appisdesktop");
        appData.setEnabled(isDisabled == null || !isDisabled.equalsIgnoreCase("true"));
        if (isDesktop != null && isDesktop.equalsIgnoreCase("true")) {
            appData.setResourceType(Resource.ResourceType.DESKTOP.name());
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("Description")) {
                    String summary = readText(appData);
                    if (summary != null) {
                        appData.setSummary(summary);
                    }
                } else {
                    skipElement();
                }
            }
        }
    }


    /**
     * Requires the parser to be on the NFuseProtocol start tag, otherwise require throws. The loop
     * runs to END_DOCUMENT rather than END_TAG, so the root's own end tag passes through as an
     * ignored event.
     */
    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "NFuseProtocol");
        appDataSet = new PnaResourceDocument();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int eventType = parser.getEventType();
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            } else {
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("ResponseAppData")) {
                    parseResponseAppData(appDataSet);
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * Returns the document from the last parseDocument call, or null if none has run.
     */
    @Override
    public PnaResourceDocument generate() {
        return appDataSet;
    }

}
