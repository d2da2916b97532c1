/*
 * Turns a PNAgent_Configuration XML document into one PNAConfig, read through an XmlPullParser
 * that must already sit on the root start tag. parseXML walks the document once, top down. Each
 * recognised element has a get method that requires its own start tag, loops until its matching
 * end tag, and hands unrecognised children to skip(). Leaf text is read with nextText, which also
 * consumes the leaf's end tag. So, as long as skip() likewise consumes whole subtrees, each loop's
 * END_TAG test sees only its own element's close. The result lives in mConfig, which generate
 * returns once parsing has run.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PNAConfigParser extends BaseParser implements CParser<PNAConfig> {
    /**
     * Element names are matched exactly by the switch statements and require checks, except Width
     * and Height in getDimension, which are compared ignoring case.
     */
    private static final String PNAGENT_CONFIG_TAG = "PNAgent_Configuration";
    private static final String CONFIG_FILE_TAG = "ConfigurationFile";
    private static final String REQUEST_TAG = "Request";
    private static final String ICA_OPTIONS = "ICA_Options";
    private static final String LOGON = "Logon";
    private static final String ENUMERATION = "Enumeration";
    private static final String RESOURCE = "Resource";
    private static final String RECONNECT = "Reconnect";
    private static final String CHANGE_PASSWORD = "Change_Password";
    private static final String MACHINE_CONTROL = "MachineControl";
    private static final String LOCATION = "Location";
    /**
     * These attribute names are read from the start tags of Location, Smartcard_Location and
     * Integrated_Location by getLocation; each flag becomes true only when its value equals TRUE.
     */
    private static final String MODIFIABLE = "modifiable";
    private static final String FORCE_DEFAULT = "forcedefault";
    private static final String REPLACE_SERVER_LOCATION = "replaceServerLocation";
    private static final String REDIRECT_NOW = "RedirectNow";
    private static final String SMARTCARD_LOCATION = "Smartcard_Location";
    private static final String INTEGRATED_LOCATION = "Integrated_Location";
    private static final String DISPLAY_SIZE = "DisplaySize";
    private static final String OPTIONS = "Options";
    private static final String DIMENSION = "Dimension";
    private static final String HEIGHT = "Height";
    private static final String WIDTH = "Width";
    private static final String COLOR_DEPTH = "ColorDepth";
    private static final String AUDIO = "Audio";
    private static final String ENABLED = "Enabled";
    private static final String TRANSPARENT_KEY_PASSTHROUGH = "TransparentKeyPassthrough";
    private static final String SPECIAL_FOLDER_REDIRECTION = "SpecialFolderRedirection";
    private static final String LOGON_METHOD = "LogonMethod";
    private static final String DISPLAY_MODE = "Mode";
    /**
     * Compared with equalsIgnoreCase, so "TRUE" and "True" also count; any other value, an empty
     * value or an absent attribute counts as false.
     */
    private static final String TRUE = "true";

    /**
     * Null until parseXML runs; each parseXML call creates a new PNAConfig here, so generate
     * returns the result of the latest parse.
     */
    private PNAConfig mConfig;

    public PNAConfigParser(XmlPullParser parser) {
        super(parser);
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        // Precondition: the parser is on the root start tag; otherwise require throws
        // XmlPullParserException before mConfig is touched, leaving it as it was.
        mParser.require(XmlPullParser.START_TAG, ns, PNAGENT_CONFIG_TAG);
        mConfig = new PNAConfig();

        // Runs to END_DOCUMENT rather than to the root's END_TAG; the root's end tag simply passes
        // through, because only START_TAG events are acted on.
        for (; mParser.next() != XmlPullParser.END_DOCUMENT; ) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                // Only these four sections are parsed; every other child goes to skip() so that
                // its contents are not read as top-level sections.
                switch (mParser.getName()) {
                    case CONFIG_FILE_TAG:
                        getConfigFile(mConfig);
                        break;

                    case REQUEST_TAG:
                        getRequest(mConfig);
                        break;

                    case LOGON:
                        getLogon(mConfig);
                        break;

                    case ICA_OPTIONS:
                        getICAOptions(mConfig);
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * Builds a fresh IcaOptions from the subtree and attaches it to config only after the loop, so
     * an exception partway through leaves config without a partial IcaOptions; a repeated
     * ICA_Options element calls setIcaOptions again with a new object.
     */
    private void getICAOptions(@NonNull PNAConfig config) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, ICA_OPTIONS);
        PNAConfig.IcaOptions icaOptions = new PNAConfig.IcaOptions();

        for (; mParser.next() != XmlPullParser.END_TAG; ) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case DISPLAY_SIZE:
                        getDisplaySizes(icaOptions);
                        break;

                    case COLOR_DEPTH:
                        getColorDepth(icaOptions);
                        break;

                    case AUDIO:
                        getAudioOptions(icaOptions);
                        break;

                    case TRANSPARENT_KEY_PASSTHROUGH:
                        getKeyPass(icaOptions);
                        break;

                    case SPECIAL_FOLDER_REDIRECTION:
                        getFolderRedirection(icaOptions);
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }

        config.setIcaOptions(icaOptions);
    }

    /**
     * Each Enabled child calls setSpecialFolderRedirection in document order; only text equal to
     * "true" in any case gives true, so "1", "yes" or an empty element give false.
     */
    private void getFolderRedirection(@NonNull PNAConfig.IcaOptions icaOptions) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, SPECIAL_FOLDER_REDIRECTION);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case ENABLED:
                        // nextText returns the element's text and leaves the parser on Enabled's
                        // end tag, which keeps the loop's END_TAG test aligned; it throws
                        // XmlPullParserException if Enabled holds child elements.
                        String enable = mParser.nextText();
                        if (enable != null && enable.equalsIgnoreCase(TRUE)) {
                            icaOptions.setSpecialFolderRedirection(true);
                        } else {
                            icaOptions.setSpecialFolderRedirection(false);
                        }
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * Calls addKeyPassthrough once per Options child, in document order, passing the text
     * unchanged without trimming or checking it.
     */
    private void getKeyPass(@NonNull PNAConfig.IcaOptions icaOptions) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, TRANSPARENT_KEY_PASSTHROUGH);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case OPTIONS:
                        String option = mParser.nextText();
                        if (option != null) {
                            icaOptions.addKeyPassthrough(option);
                        }
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * Same shape as getKeyPass: one addAudioOption call per Options child, text passed unchanged.
     */
    private void getAudioOptions(@NonNull PNAConfig.IcaOptions icaOptions) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, AUDIO);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case OPTIONS:
                        String option = mParser.nextText();
                        if (option != null) {
                            icaOptions.addAudioOption(option);
                        }
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    private void getColorDepth(@NonNull PNAConfig.IcaOptions icaOptions) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, COLOR_DEPTH);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case OPTIONS:
                        String depth = mParser.nextText();
                        if (depth != null) {
                            // The text must be a plain decimal integer: "24" becomes
                            // ColorDepth(24), while "24bit" or surrounding spaces make
                            // Integer.parseInt throw NumberFormatException, which is unchecked and
                            // escapes parseXML undeclared.
                            icaOptions.addColorDepth(new PNAConfig.ColorDepth(Integer.parseInt(depth)));
                        }
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * Display sizes sit two levels down, DisplaySize > Options > Mode or Dimension; this level
     * only finds Options children and delegates each one to getDisplaySizeOptions, which writes
     * straight into icaOptions.
     */
    private void getDisplaySizes(@NonNull PNAConfig.IcaOptions icaOptions) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, DISPLAY_SIZE);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case OPTIONS:
                        getDisplaySizeOptions(icaOptions);
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * Within one Options element, Mode texts and Dimension pairs are added independently in
     * document order; nothing ties a Mode to a Dimension beyond that order.
     */
    private void getDisplaySizeOptions(@NonNull PNAConfig.IcaOptions icaOptions) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, OPTIONS);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case DISPLAY_MODE:
                        String mode = mParser.nextText();
                        if (mode != null) {
                            icaOptions.addDisplaySizeMode(mode);
                        }
                        break;

                    case DIMENSION:
                        icaOptions.addDimension(getDimension());
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * Width and Height default to 0 when absent, so <Dimension><Width>1024</Width></Dimension>
     * yields Dimension(1024, 0). A repeated Width overwrites the earlier one, and non-numeric text
     * throws NumberFormatException.
     */
    private PNAConfig.Dimension getDimension() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, DIMENSION);
        int width = 0;
        int height = 0;

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                String name = mParser.getName();
                if (name.equalsIgnoreCase(WIDTH)) {
                    String w = mParser.nextText();
                    if (w != null) {
                        width = Integer.parseInt(w);
                    }
                } else if (name.equalsIgnoreCase(HEIGHT)) {
                    String h = mParser.nextText();
                    if (h != null) {
                        height = Integer.parseInt(h);
                    }
                } else {
                    skip();
                }
            }
        }

        return new PNAConfig.Dimension(width, height);
    }

    /**
     * Adds every LogonMethod text to a fresh LogonConfig in document order and sets it on config
     * after the loop; a Logon with no LogonMethod children still sets a LogonConfig with no
     * methods added.
     */
    private void getLogon(@NonNull PNAConfig config) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, LOGON);
        PNAConfig.LogonConfig logon = new PNAConfig.LogonConfig();

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case LOGON_METHOD:
                        String method = mParser.nextText();
                        if (method != null) {
                            logon.addLogonMethod(method);
                        }
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }

        config.setLogon(logon);
    }

    /**
     * Maps each known request child to its RequestTagType and stores the parsed element under that
     * type. The tag name is passed on so that getRequestElement's require check matches the
     * element being read. Two Enumeration elements, for example, call setRequestElement twice for
     * the same type.
     */
    private void getRequest(@NonNull PNAConfig config) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, REQUEST_TAG);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case ENUMERATION:
                        config.setRequestElement(PNAConfig.RequestTagType.ENUMERATION,
                                getRequestElement(ENUMERATION));
                        break;

                    case RESOURCE:
                        config.setRequestElement(PNAConfig.RequestTagType.RESOURCE,
                                getRequestElement(RESOURCE));
                        break;

                    case RECONNECT:
                        config.setRequestElement(PNAConfig.RequestTagType.RECONNECT,
                                getRequestElement(RECONNECT));
                        break;

                    case CHANGE_PASSWORD:
                        config.setRequestElement(PNAConfig.RequestTagType.CHANGE_PASSWORD,
                                getRequestElement(CHANGE_PASSWORD));
                        break;

                    case MACHINE_CONTROL:
                        config.setRequestElement(PNAConfig.RequestTagType.MACHINE_CONTROL,
                                getRequestElement(MACHINE_CONTROL));
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * setConfigFile runs once per Location child, in document order, each time with a
     * LOCATION-typed ConfigLocation.
     */
    private void getConfigFile(@NonNull PNAConfig config) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, CONFIG_FILE_TAG);

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case LOCATION:
                        config.setConfigFile(getLocation(PNAConfig.LocationType.LOCATION, LOCATION));
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }
    }

    /**
     * One request element may list several locations of the three kinds, each added with its own
     * LocationType in document order; a Resource element holding a Location and a
     * Smartcard_Location yields two ConfigLocation entries.
     */
    private PNAConfig.RequestElement getRequestElement(String tag) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, tag);
        PNAConfig.RequestElement requestElement = new PNAConfig.RequestElement();

        for (; mParser.next() != XmlPullParser.END_TAG;) {
            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                switch (mParser.getName()) {
                    case LOCATION:
                        requestElement.addLocation(getLocation(PNAConfig.LocationType.LOCATION, LOCATION));
                        break;

                    case SMARTCARD_LOCATION:
                        requestElement.addLocation(getLocation(PNAConfig.LocationType.SMARTCARD_LOCATION,
                                SMARTCARD_LOCATION));
                        break;

                    case INTEGRATED_LOCATION:
                        requestElement.addLocation(getLocation(PNAConfig.LocationType.INTEGRATED_LOCATION,
                                INTEGRATED_LOCATION));
                        break;

                    default:
                        skip();
                        break;
                }
            }
        }

        return requestElement;
    }

    /**
     * The four flag attributes are read first because attributes are reachable only while the
     * parser is on the start tag, and nextText later moves it to the end tag. The type argument
     * records which kind of location element the URL came from.
     */
    private PNAConfig.ConfigLocation getLocation(PNAConfig.LocationType type, String tag) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, tag);

        // Every flag starts false and turns true only for "true" in any case: modifiable="True"
        // forcedefault="no" gives DefaultAttrib(true, false, false, false).
        boolean modifiable = false, forcedefault = false, replaceServerLocation = false, redirectNow = false;

        String mod = mParser.getAttributeValue(ns, MODIFIABLE);
        if (mod != null && mod.equalsIgnoreCase(TRUE)) {
            modifiable = true;
        }

        String fd = mParser.getAttributeValue(ns, FORCE_DEFAULT);
        if (fd != null && fd.equalsIgnoreCase(TRUE)) {
            forcedefault = true;
        }

        String rsl = mParser.getAttributeValue(ns, REPLACE_SERVER_LOCATION);
        if (rsl != null && rsl.equalsIgnoreCase(TRUE)) {
            replaceServerLocation = true;
        }

        String rdn = mParser.getAttributeValue(ns, REDIRECT_NOW);
        if (rdn != null && rdn.equalsIgnoreCase(TRUE)) {
            redirectNow = true;
        }

        // The element's text is the location itself and goes to UrlUtil.toUrl as read; a location
        // element with child elements makes nextText throw XmlPullParserException.
        String loc = mParser.nextText();
        URL url = UrlUtil.toUrl(loc);
        PNAConfig.DefaultAttrib attrib = new PNAConfig.DefaultAttrib(modifiable, forcedefault,
                replaceServerLocation, redirectNow);

        return new PNAConfig.ConfigLocation(type, attrib, url);
    }

    /**
     * Must be called after parsing, since mConfig is assigned only in parseXML.
     */
    @NonNull
    @Override
    public PNAConfig generate() {
        return mConfig;
    }
}
