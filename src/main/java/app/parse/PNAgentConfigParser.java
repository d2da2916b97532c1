/*
 * Parses a "PNAgent_Configuration" XML document into a PNAConfig, using one private method per
 * element family. Request children produce RequestElements made of ConfigLocations. Logon produces
 * a LogonConfig of logon methods. ICA_Options produces an IcaOptions from audio, colour depth,
 * display size, folder redirection and key passthrough settings, and ConfigurationFile produces
 * one location. Each nested method requires its own start tag, loops over child start tags until
 * its end tag and skips unknown children. LogonConfig and IcaOptions are filled completely before
 * being set on the config.
 */
package app.parse;

import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.DefaultAttrib;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.IcaOptions;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.LocationType;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.LogonConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.RequestElement;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.RequestTagType;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PNAgentConfigParser extends BaseParser implements DocumentParser {

    /**
     * Null until parseDocument runs; generate returns it unchanged.
     */
    private PNAConfig config;

    public PNAgentConfigParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Each Options child adds one audio option string, so several Options children give one call
     * each, in document order.
     */
    private void parseAudio(IcaOptions options) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Audio");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("Options")) {
                String value = parser.nextText();
                if (value != null) {
                    options.addAudioOption(value);
                }
            } else {
                skipElement();
            }
        }
    }

    private void parseColorDepth(IcaOptions options) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "ColorDepth");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("Options")) {
                String value = parser.nextText();
                if (value != null) {
                    // Integer.parseInt throws NumberFormatException for text such as "high" or "
                    // 24". BaseParser.parse catches only IOException and XmlPullParserException,
                    // so this exception leaves parse unwrapped.
                    options.addColorDepth(new PNAConfig.ColorDepth(Integer.parseInt(value)));
                }
            } else {
                skipElement();
            }
        }
    }

    /**
     * Each Location child is read as a LOCATION-type ConfigLocation and passed to setConfigFile,
     * one call per child.
     */
    private void parseConfigurationFile(PNAConfig config) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "ConfigurationFile");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("Location")) {
                config.setConfigFile(parseLocation(LocationType.LOCATION, "Location"));
            } else {
                skipElement();
            }
        }
    }

    /**
     * Width and Height are matched in any case and default to 0 when absent. For example,
     * <Dimension><Width>1024</Width></Dimension> gives a Dimension of 1024 by 0. Non-numeric text
     * throws NumberFormatException, just as in parseColorDepth.
     */
    private PNAConfig.Dimension parseDimension() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Dimension");

        int width = 0, height = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equalsIgnoreCase("Width")) {
                String value = parser.nextText();
                if (value != null) {
                    width = Integer.parseInt(value);
                }
            } else if (tag.equalsIgnoreCase("Height")) {
                String value = parser.nextText();
                if (value != null) {
                    height = Integer.parseInt(value);
                }
            } else {
                skipElement();
            }
        }
        return new PNAConfig.Dimension(width, height);
    }

    /**
     * Reached from parseDisplaySize. Each Dimension child and each Mode text is added to the same
     * IcaOptions.
     */
    private void parseOptions(IcaOptions options) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Options");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            switch (tag) {
                case "Dimension":
                    options.addDimension(parseDimension());
                    break;
                case "Mode":
                    String value = parser.nextText();
                    if (value != null) {
                        options.addDisplaySizeMode(value);
                    }
                    break;
                default:
                    skipElement();
                    break;
            }
        }
    }

    private void parseDisplaySize(IcaOptions options) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "DisplaySize");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("Options")) {
                parseOptions(options);
            } else {
                skipElement();
            }
        }
    }


    /**
     * Each Enabled child sets the flag: true only for "true" in any case, false for anything else.
     * With several Enabled children, the last one decides.
     */
    private void parseSpecialFolderRedirection(IcaOptions config) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "SpecialFolderRedirection");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("Enabled")) {
                String value = parser.nextText();
                if (value != null && value.equalsIgnoreCase("true")) {
                    config.setSpecialFolderRedirection(true);
                } else {
                    config.setSpecialFolderRedirection(false);
                }
            } else {
                skipElement();
            }
        }
    }

    /**
     * A new IcaOptions is filled from the children and handed to setIcaOptions only once the end
     * tag is reached. An exception partway through therefore passes no partial options to the
     * config.
     */
    private void parseIcaOptions(PNAConfig config) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "ICA_Options");
        IcaOptions options = new IcaOptions();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            switch (tag) {
                case "Audio":
                    parseAudio(options);
                    break;
                case "ColorDepth":
                    parseColorDepth(options);
                    break;
                case "DisplaySize":
                    parseDisplaySize(options);
                    break;
                case "SpecialFolderRedirection":
                    parseSpecialFolderRedirection(options);
                    break;
                case "TransparentKeyPassthrough":
                    parseTransparentKeyPassthrough(options);
                    break;
                default:
                    skipElement();
                    break;
            }
        }
        config.setIcaOptions(options);
    }

    /**
     * Each Options text is added as one key-passthrough entry.
     */
    private void parseTransparentKeyPassthrough(IcaOptions config) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "TransparentKeyPassthrough");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("Options")) {
                String value = parser.nextText();
                if (value != null) {
                    config.addKeyPassthrough(value);
                }
            } else {
                skipElement();
            }
        }
    }

    /**
     * The four attributes are read first, because they are only available while the parser is on
     * the start tag; nextText then moves to the end tag. Each flag is true only for "true" in any
     * case and false when the attribute is missing. Attribute names are matched exactly as written
     * here, such as "forcedefault" and "RedirectNow". The element text becomes the URL.
     */
    private PNAConfig.ConfigLocation parseLocation(LocationType type, String start) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, start);

        String modifiable = parser.getAttributeValue(namespace, "modifiable");
        boolean val = modifiable != null && modifiable.equalsIgnoreCase("true");

        String forceDefault = parser.getAttributeValue(namespace, "forcedefault");
        boolean forceDefaultVal = forceDefault != null && forceDefault.equalsIgnoreCase("true");

        String replaceServerLocation = parser.getAttributeValue(namespace, "replaceServerLocation");
        boolean replaceServerLocationVal = replaceServerLocation != null && replaceServerLocation.equalsIgnoreCase("true");

        String redirectNow = parser.getAttributeValue(namespace, "RedirectNow");
        boolean redirectNowVal = redirectNow != null && redirectNow.equalsIgnoreCase("true");

        URL url = UrlUtil.toUrl(parser.nextText());
        DefaultAttrib attr = new DefaultAttrib(val, forceDefaultVal, replaceServerLocationVal, redirectNowVal);
        return new PNAConfig.ConfigLocation(type, attr, url);

    }

    /**
     * Collects the text of every LogonMethod into a new LogonConfig, then sets that on the config
     * at the end tag.
     */
    private void parseLogon(PNAConfig config) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Logon");
        LogonConfig logonConfig = new LogonConfig();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("LogonMethod")) {
                String str = parser.nextText();
                if(str != null) {
                    logonConfig.addLogonMethod(str);
                }
            } else {
                skipElement();
            }
        }
        config.setLogon(logonConfig);
    }

    /**
     * Five child tag names map to RequestTagType values. Each name is also passed to
     * parseRequestTag, so its require checks the element just dispatched on.
     */
    private void parseRequest(PNAConfig config) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Request");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            switch (tag) {
                case "Enumeration":
                    config.setRequestElement(RequestTagType.ENUMERATION, parseRequestTag("Enumeration"));
                    break;
                case "Change_Password":
                    config.setRequestElement(RequestTagType.CHANGE_PASSWORD, parseRequestTag("Change_Password"));
                    break;
                case "MachineControl":
                    config.setRequestElement(RequestTagType.MACHINE_CONTROL, parseRequestTag("MachineControl"));
                    break;
                case "Reconnect":
                    config.setRequestElement(RequestTagType.RECONNECT, parseRequestTag("Reconnect"));
                    break;
                case "Resource":
                    config.setRequestElement(RequestTagType.RESOURCE, parseRequestTag("Resource"));
                    break;
                default:
                    skipElement();
                    break;
            }
        }
    }

    /**
     * Gathers Integrated_Location, Smartcard_Location and Location children in document order,
     * each tagged with its matching LocationType.
     */
    private PNAConfig.RequestElement parseRequestTag(String start) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, start);

        RequestElement element = new RequestElement();
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            switch (tag) {
                case "Integrated_Location":
                    element.addLocation(parseLocation(LocationType.INTEGRATED_LOCATION, "Integrated_Location"));
                    break;
                case "Smartcard_Location":
                    element.addLocation(parseLocation(LocationType.SMARTCARD_LOCATION, "Smartcard_Location"));
                    break;
                case "Location":
                    element.addLocation(parseLocation(LocationType.LOCATION, "Location"));
                    break;
                default:
                    skipElement();
                    break;
            }
        }
        return element;
    }

    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {

        // The top-level switch below is case-sensitive, and the loop runs until END_DOCUMENT
        // rather than until the root's end tag.
        parser.require(XmlPullParser.START_TAG, namespace, "PNAgent_Configuration");

        config = new PNAConfig();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "Request":
                    parseRequest(config);
                    break;
                case "Logon":
                    parseLogon(config);
                    break;
                case "ICA_Options":
                    parseIcaOptions(config);
                    break;
                case "ConfigurationFile":
                    parseConfigurationFile(config);
                    break;
                default:
                    skipElement();
                    break;
            }
        }
    }

    @Override
    public PNAConfig generate() {
        return config;
    }
}
