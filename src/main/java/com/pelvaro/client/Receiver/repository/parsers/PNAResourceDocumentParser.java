/*
 * Walks an NFuseProtocol reply from its root start tag down through ResponseAppData and AppDataSet
 * to each AppData element, appending the resulting PnaResource to the PNAResourceDocument in
 * mDocument, which generate returns. Inside AppData the InName child must come first. It creates
 * the resource, and every other recognised child checks that one exists, so input in the wrong
 * order fails with XmlPullParserException. Helpers for Settings, ContentSettings, IconInfo and the
 * default Icon all write into that same resource. The outer levels and Details match names
 * ignoring case, while AppData's children are matched exactly.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAResourceDocument;
import com.pelvaro.client.Receiver.util.PnaIconUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a PNAResourceDocument from an NFuseProtocol application list, one PnaResource per AppData
 * element.
 */
public class PNAResourceDocumentParser extends BaseParser implements CParser<PNAResourceDocument> {
    private static final String RESPONSE_DATA_TAG = "ResponseAppData";
    private static final String NFUSE_PROTOCOL_TAG = "NFuseProtocol";
    private static final String APP_DATA_TAG = "AppData";
    private static final String APP_DATA_TYPE = "type";
    private static final String APP_IN_NAME = "InName";
    private static final String APP_F_NAME = "FName";
    private static final String APP_CONTENT_ADDRESS = "ContentAddress";
    private static final String APP_DATA_SET_TAG = "AppDataSet";
    private static final String APP_DETAILS = "Details";
    private static final String APP_CONTENT_SETTINGS = "ContentSettings";
    private static final String APP_DETAILS_SETTINGS = "Settings";
    private static final String APP_DESC = "Description";
    private static final String APP_SETTINGS_APP_DISABLED = "appdisabled";
    private static final String APP_SETTINGS_APP_IS_DESKTOP = "appisdesktop";
    private static final String APP_DETAILS_ICON = "Icon";
    private static final String APP_DETAILS_ICON_INFO = "IconInfo";
    private static final String APP_DETAILS_ICON_TYPE = "IconType";
    private static final String APP_DETAILS_ICON_DATA = "IconData";
    private static final String APP_DETAILS_ICON_SIZE = "size";
    private static final String APP_CLIENT_TYPE = "ClientType";

    /**
     * Replaced with a new document on each parseXML call and not assigned before parsing runs, so
     * generate must come after parsing.
     */
    @NonNull
    private PNAResourceDocument mDocument;

    public PNAResourceDocumentParser(XmlPullParser parser) {
        super(parser);
    }

    @NonNull
    @Override
    public PNAResourceDocument generate() {
        return mDocument;
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        // The parser must already sit on the NFuseProtocol start tag; the loop then runs to
        // END_DOCUMENT, acting only on start tags.
        mParser.require(XmlPullParser.START_TAG, ns, NFUSE_PROTOCOL_TAG);

        mDocument = new PNAResourceDocument();

        for (; mParser.next() != XmlPullParser.END_DOCUMENT;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                // Every ResponseAppData found at this level is read into the same document, so
                // resources from several such elements accumulate.
                if (mParser.getName().equalsIgnoreCase(RESPONSE_DATA_TAG)) {
                    getResponseData(mDocument);
                } else {
                    skip();
                }
            }
        }
    }

    private void getResponseData(@NonNull PNAResourceDocument document) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, RESPONSE_DATA_TAG);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                if (mParser.getName().equalsIgnoreCase(APP_DATA_SET_TAG)) {
                    getAppDataSet(document);
                } else {
                    skip();
                }
            }
        }
    }

    private void getAppDataSet(@NonNull PNAResourceDocument document) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, APP_DATA_SET_TAG);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                // Each AppData adds one entry; an AppData with neither InName nor any other
                // recognised child returns null, and that null is passed to addResource as is.
                if (mParser.getName().equalsIgnoreCase(APP_DATA_TAG)) {
                    document.addResource(getAppData());
                } else {
                    skip();
                }
            }
        }
    }

    private PnaResource getAppData() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, APP_DATA_TAG);
        PnaResource resource = null;

        // The type attribute is read before the loop because attributes are reachable only on
        // AppData's start tag; it is applied once InName has created the resource.
        String type = mParser.getAttributeValue(ns, APP_DATA_TYPE);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case APP_IN_NAME:
                        // A second InName in the same AppData throws, so one AppData can never
                        // yield two resources or replace the first.
                        checkResourceNull(resource);
                        String id = mParser.nextText();
                        resource = new PnaResource(id);
                        if (type != null) {
                            resource.setResourceType(type);
                        }
                        break;

                    case APP_F_NAME:
                        checkResourceNonNull(resource);
                        String title = getNextString(resource);
                        if (title != null) {
                            resource.setTitle(title);
                        }
                        break;

                    case APP_DETAILS:
                        checkResourceNonNull(resource);
                        getDetails(resource);
                        break;

                    case APP_DETAILS_ICON_DATA:
                        checkResourceNonNull(resource);
                        // size is read before getNextString because nextText moves the parser off
                        // the start tag. It is recorded by addImageSize even when decoding yields
                        // no bitmap, and it is null if the attribute is missing.
                        String size = mParser.getAttributeValue(ns, APP_DETAILS_ICON_SIZE);
                        resource.addImageSize(size);
                        String icondata = getNextString(resource);
                        // Only a non-null bitmap is stored, keyed by the same size string that was
                        // recorded above.
                        Bitmap bitmap = PnaIconUtils.decodeSizedIcon(icondata, size);
                        if (bitmap != null) {
                            resource.putIcon(size, bitmap);
                        }
                        break;

                    case APP_CLIENT_TYPE:
                        checkResourceNonNull(resource);
                        String clientType = getNextString(resource);
                        if (clientType != null) {
                            resource.addClientType(clientType);
                        }
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }

        return resource;
    }

    /**
     * Settings, ContentSettings and IconInfo have their own helpers, while Icon holds the default
     * icon as text, decoded by decodeCompressedIcon and kept only when that returns a bitmap.
     */
    private void getDetails(@NonNull PnaResource res) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, APP_DETAILS);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                String name = mParser.getName();
                if (name.equalsIgnoreCase(APP_DETAILS_SETTINGS)) {
                    getSettings(res);
                } else if (name.equalsIgnoreCase(APP_CONTENT_SETTINGS)) {
                    getContentSettings(res);
                } else if (name.equalsIgnoreCase(APP_DETAILS_ICON_INFO)) {
                    getIconTypes(res);
                } else if (name.equalsIgnoreCase(APP_DETAILS_ICON)) {
                    String icon = getNextString(res);
                    Bitmap defaultIcon = PnaIconUtils.decodeCompressedIcon(icon);
                    if (defaultIcon != null) {
                        res.setDefaultIcon(defaultIcon);
                    }
                } else {
                    skip();
                }
            }
        }
    }

    /**
     * Attributes come from the Settings start tag, before the loop. appdisabled="true" in any case
     * disables the resource, while an absent or other value enables it, overwriting any earlier
     * setEnabled. appisdesktop="true" replaces the type taken from AppData's type attribute with
     * DESKTOP, since Details can only follow InName.
     */
    private void getSettings(@NonNull Resource res) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, APP_DETAILS_SETTINGS);

        String disabled = mParser.getAttributeValue(ns, APP_SETTINGS_APP_DISABLED);
        String isDesktop = mParser.getAttributeValue(ns, APP_SETTINGS_APP_IS_DESKTOP);

        if (disabled != null && disabled.equalsIgnoreCase("true")) {
            res.setEnabled(false);
        } else {
            res.setEnabled(true);
        }

        if (isDesktop != null && isDesktop.equalsIgnoreCase("true")) {
            res.setResourceType(Resource.ResourceType.DESKTOP.name());
        }

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                if (mParser.getName().equalsIgnoreCase(APP_DESC)) {
                    String summary = getNextString(res);
                    if (summary != null) {
                        res.setSummary(summary);
                    }
                } else {
                    skip();
                }
            }
        }
    }

    /**
     * Always marks the resource as DOCUMENT and sets enabled from appdisabled, as getSettings
     * does. If both Settings and ContentSettings appear, the later one decides the enabled state.
     * A later Settings with appisdesktop="true" turns DOCUMENT back into DESKTOP.
     */
    private void getContentSettings(@NonNull Resource res) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, APP_CONTENT_SETTINGS);

        String disabled = mParser.getAttributeValue(ns, APP_SETTINGS_APP_DISABLED);

        if (disabled != null && disabled.equalsIgnoreCase("true")) {
            res.setEnabled(false);
        } else {
            res.setEnabled(true);
        }

        res.setResourceType(Resource.ResourceType.DOCUMENT.name());

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                if (mParser.getName().equalsIgnoreCase(APP_CONTENT_ADDRESS)) {
                    // Each ContentAddress child calls setContentLocation again, in document order.
                    String location = getNextString(res);
                    if (location != null) {
                        res.setContentLocation(location);
                    }
                } else {
                    skip();
                }
            }
        }
    }

    private void getIconTypes(@NonNull Resource res) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, APP_DETAILS_ICON_INFO);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                if (mParser.getName().equalsIgnoreCase(APP_DETAILS_ICON_TYPE)) {
                    String size = mParser.getAttributeValue(ns, APP_DETAILS_ICON_SIZE);
                    if (size != null) {
                        res.addImageSize(size);
                    }

                    // nextTag moves from IconType's start tag to its end tag, so the loop's next
                    // END_TAG test sees IconInfo's close; this assumes IconType is empty or holds
                    // only whitespace, since nextTag throws on other text.
                    mParser.nextTag();
                } else {
                    skip();
                }
            }
        }
    }

    /**
     * Guards InName: throws if this AppData has already created a resource.
     */
    private void checkResourceNull(@Nullable Resource res) throws XmlPullParserException {
        if (res != null) {
            throw new XmlPullParserException("Resource is not null");
        }
    }

    /**
     * Throws when a child other than InName arrives before InName has created the resource.
     */
    private void checkResourceNonNull(@Nullable Resource res) throws XmlPullParserException {
        if (res == null) {
            throw new XmlPullParserException("Resource is null");
        }
    }

    /**
     * Checks again that a resource exists before reading text; nextText then leaves the parser on
     * the element's end tag.
     */
    @Nullable
    private String getNextString(@Nullable Resource resource) throws IOException, XmlPullParserException {
        checkResourceNonNull(resource);
        return mParser.nextText();
    }
}
