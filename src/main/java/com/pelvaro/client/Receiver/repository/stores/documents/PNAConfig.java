/*
 * Holds a parsed service configuration: the config file location, per-request locations, logon
 * methods and session display and audio options. Each request type maps to a RequestElement, which
 * in turn maps location types to ConfigLocation entries carrying a URL and attribute flags.
 * getEnumerationUrl and getResourceUrl walk that chain and, for the ordinary location when its
 * replace-server flag is set, graft the configured path onto the store's protocol, host and port.
 * The nested enums turn attribute strings into constants case-insensitively, each falling back to
 * a fixed default for unrecognised text. toString expects the config file, logon and ICA options
 * to be set beforehand, as it reads each without a null check.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class PNAConfig {
    /**
     * Location of the config file; getConfigFileKey reads it without a null check, so
     * setConfigFile must run before it.
     */
    private ConfigLocation configFile;
    private LogonConfig logon;
    private IcaOptions icaOptions;
    /**
     * One RequestElement per request type, sized for the five RequestTagType values;
     * setRequestElement overwrites an earlier element of the same type.
     */
    private HashMap requestElements = new HashMap<>(RequestTagType.values().length);



    /**
     * @param origin the configured location URL whose path is kept
     * @param uri    the URL whose protocol, host and port are used
     * @return the rebuilt URL with the protocol, host and port of uri and the path of origin
     * @throws MalformedURLException if the URL cannot be built
     */
    private static URL rebuildUrl(URL origin, URL uri) throws MalformedURLException {
        // getFile returns the path together with any query string, so a query on the configured
        // URL survives the rebuild.
        String path = origin.getFile();
        // Example: an origin on host a, port 80, with file "/svc/list?x=1" and a uri using https
        // on host b with port -1 give an https URL on host b, port -1 (the protocol's default),
        // file "/svc/list?x=1".
        URL rebuildUrl = new URL(uri.getProtocol(), uri.getHost(), uri.getPort(), path);
        return rebuildUrl;
    }

    public void setRequestElement(RequestTagType requestType, RequestElement element) {
        requestElements.put(requestType, element);
    }

    public URL getEnumerationUrl(URL storePortalURL, boolean isSmartCard) {
        // With no ENUMERATION element there is nothing to resolve, so null is returned without
        // consulting storePortalURL.
        RequestElement elem = (RequestElement) requestElements.get(RequestTagType.ENUMERATION);

        if (elem == null) {
            return null;
        }

        ConfigLocation location = null;
        URL enumUrl = null;

        if (isSmartCard) {
            // The smart card location is returned with its configured URL unchanged; the
            // replace-server flag is honoured only for the ordinary location.
            location = elem.getLocation(LocationType.SMARTCARD_LOCATION);
        } else {
            location = elem.getLocation(LocationType.LOCATION);
            if (location != null) {
                try {
                    // When the flag is set, storePortalURL supplies protocol, host and port; when
                    // it is clear, enumUrl stays null and the configured URL is used.
                    if (location.isReplaceServerLocation()) {
                        enumUrl = rebuildUrl(location.getUrl(), storePortalURL);
                    }
                } catch (MalformedURLException e) {
                    // A URL that cannot be built is only logged; enumUrl stays null and the
                    // configured URL below is returned instead.
                    AppLogger.info("PNAConfig", AppLogger.stackTraceOf(e));
                }
            }
        }

        // Order of preference: the rebuilt URL, then the chosen location's configured URL, then
        // null when the element has no location of the requested type.
        return (enumUrl != null) ? enumUrl : ((location == null) ? null : location.getUrl());
    }

    /**
     * @return a key for the config file url, built from the url with its scheme stripped
     */
    public String getConfigFileKey() {
        // Takes the config file URL's external form, passes it through UrlUtil.stripScheme and
        // then UrlUtil.extractHost, and returns the latter's result as the key.
        String configFileKey = UrlUtil.stripScheme(configFile.getUrl().toExternalForm());
        return UrlUtil.extractHost(configFileKey);
    }

    public URL getResourceUrl(URL storePortalURL, boolean isSmartCard) {
        // Resolves the same way as getEnumerationUrl but from the RESOURCE element: the smart card
        // location as configured, otherwise the ordinary location, rebuilt onto storePortalURL
        // when its replace-server flag is set, with null when the element or location is missing.
        RequestElement elem = (RequestElement) requestElements.get(RequestTagType.RESOURCE);

        if (elem == null) {
            return null;
        }

        URL resourceUrl = null;
        ConfigLocation location = null;

        if (isSmartCard) {
            location = elem.getLocation(LocationType.SMARTCARD_LOCATION);
        } else {
            location = elem.getLocation(LocationType.LOCATION);
            if (location != null) {
                try {
                    if (location.isReplaceServerLocation()) {
                        resourceUrl = rebuildUrl(location.getUrl(), storePortalURL);
                    }
                } catch (MalformedURLException e) {
                    AppLogger.info("PNAConfig", AppLogger.stackTraceOf(e));

                }
            }
        }
        return (resourceUrl != null) ? resourceUrl : ((location == null) ? null : location.getUrl());
    }

    public void setConfigFile(ConfigLocation location) {
        configFile = location;
    }

    public void setIcaOptions(IcaOptions icaOptions) {
        this.icaOptions = icaOptions;
    }

    public void setLogon(LogonConfig logon) {
        this.logon = logon;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("PNAConfig{\n");
        str.append("ConfigFile=").append(configFile.toString()).append("\n");
        // Request elements print in HashMap iteration order, not in the order they were set.
        for (Object requestElement : requestElements.keySet()) {
            RequestTagType requestTagType = (RequestTagType) requestElement;
            RequestElement element = (RequestElement) requestElements.get(requestTagType);
            str.append(requestTagType)
                    .append(":").append(element.toString()).append("\n");
        }
        str.append(logon.toString()).append("\n");
        str.append(icaOptions.toString()).append("\n");
        str.append("\n}\n");

        return str.toString();
    }

    /**
     * Keys of requestElements; only ENUMERATION and RESOURCE are read by getters in this class.
     */
    public enum RequestTagType {
        ENUMERATION,
        RESOURCE,
        RECONNECT,
        CHANGE_PASSWORD,
        MACHINE_CONTROL
    }

    /**
     * class to hold the default tag attributes
     */
    public static class DefaultAttrib {
        /**
         * Flags read from a location tag; only replaceServerLocation is exposed, through the
         * static isReplaceServerLocation, and the other three appear only in toString.
         */
        private final boolean modifiable;
        private final boolean forceDefault;
        private final boolean replaceServerLocation;
        private final boolean redirectNow;

        public DefaultAttrib(boolean modifiable, boolean forceDefault, boolean replaceServerLocation, boolean redirectNow) {
            this.modifiable = modifiable;
            this.forceDefault = forceDefault;
            this.replaceServerLocation = replaceServerLocation;
            this.redirectNow = redirectNow;
        }

        /**
         * Static accessor that dereferences attr, so callers pass a non-null value, as
         * ConfigLocation.isReplaceServerLocation does after its own null check.
         */
        static boolean isReplaceServerLocation(DefaultAttrib attr) {
            return attr.replaceServerLocation;
        }

        @Override
        public String toString() {
            final String NL = "\n";
            return "DefaultAttrib{" + NL +
                    "mModifiable=" + modifiable + ", mForceDefault=" + forceDefault + ", mReplaceServerLocation=" + replaceServerLocation + ", mRedirectNow=" + redirectNow + NL + "}" + NL;
        }
    }

    /**
     * holds default tag params: attributes and url
     */
    public static class DefaultTagParams {
        private final DefaultAttrib attributes;
        /**
         * Package-visible, unlike attributes, so code in this package can read or replace the URL
         * directly.
         */
        URL url;

        public DefaultTagParams(DefaultAttrib attributes, URL url) {
            this.attributes = attributes;
            this.url = url;
        }

        public URL getUrl() {
            return url;
        }

        @Override
        public String toString() {
            final String NL = "\n";
            return "DefaultTagParams{" + NL +
                    attributes.toString() + ", mUrl=" + url + NL + "}" + NL;
        }
    }

    public static class ConfigLocation extends DefaultTagParams {
        private final PNAConfig.LocationType locationType;
        /**
         * The same DefaultAttrib handed to the superclass, kept here because the superclass field
         * is private; it may be null, which isReplaceServerLocation treats as false.
         */
        private final DefaultAttrib attributes2;

        public ConfigLocation(PNAConfig.LocationType type, DefaultAttrib attr, URL url) {
            super(attr, url);
            locationType = type;
            attributes2 = attr;
        }

        public LocationType getLocationType() {
            return locationType;
        }

        public boolean isReplaceServerLocation() {
            // False also covers null attributes, so the URL getters then use the configured URL
            // unchanged.
            return attributes2 != null && DefaultAttrib.isReplaceServerLocation(attributes2);
        }

        @Override
        public String toString() {
            final String NL = "\n";
            return "Location{" + NL +
                    super.toString() +
                    "mType=" + locationType + NL + "}" + NL;
        }
    }

    /**
     * Keys of RequestElement.locations; the URL getters in this class look up LOCATION and
     * SMARTCARD_LOCATION only.
     */
    public enum LocationType {
        LOCATION,
        SMARTCARD_LOCATION,
        INTEGRATED_LOCATION
    }

    public static class RequestElement {
        /**
         * At most one location per LocationType; addLocation keys by the location's own type, so a
         * second location of the same type replaces the first.
         */
        private final HashMap locations = new HashMap<>(LocationType.values().length);

        public void addLocation(ConfigLocation location) {
            locations.put(location.getLocationType(), location);
        }

        /**
         * Get the requested location element based on the location type
         *
         * @param type The location type requested
         * @return null if none exist
         */
        public ConfigLocation getLocation(LocationType type) {
            return (ConfigLocation) locations.get(type);
        }

        @Override
        public String toString() {
            final String NL = "\n";
            StringBuilder str = new StringBuilder("RequestElement{").append(NL);
            Collection callocations = locations.values();
            Iterator it = callocations.iterator();
            // Locations print in HashMap order, one per line.
            while (it.hasNext()) {
                ConfigLocation locations = (ConfigLocation) it.next();
                str.append(locations.toString()).append(NL);
            }
            str.append(NL).append('}').append(NL);
            return str.toString();
        }
    }

    public static class IcaOptions {
        /**
         * Each list stays null until its first add call, so toString, which loops over all five
         * lists, needs at least one entry in each.
         */
        private ArrayList<Dimension> dimensions;
        private ArrayList<DisplaySizeMode> displaySizeModes;
        private ArrayList<ColorDepth> colorDepths;
        private ArrayList<AudioOption> audioOptions;
        private ArrayList<TransparentKeyPassthrough> keyPassthroughs;
        private boolean specialFolderRedirection;

        public void addAudioOption(String audioOption) {
            // Parsing happens before the list exists, so an unrecognised string still adds an
            // entry, falling back to LOW; a null string throws from toLowerCase before anything is
            // added.
            final AudioOption option = PNAConfig.AudioOption.fromString(audioOption);
            if (audioOptions == null) {
                audioOptions = new ArrayList<>();
            }

            audioOptions.add(option);
        }

        public void addColorDepth(ColorDepth colorDepth) {
            if (colorDepths == null) {
                colorDepths = new ArrayList<>();
            }

            colorDepths.add(colorDepth);
        }

        public void addDisplaySizeMode(String displaySizeMode) {
            // Unrecognised text becomes SEAMLESS, so every call grows the list by exactly one
            // entry.
            final DisplaySizeMode mode = PNAConfig.DisplaySizeMode.fromString(displaySizeMode);
            if (displaySizeModes == null) {
                displaySizeModes = new ArrayList<>();
            }

            displaySizeModes.add(mode);
        }

        public void addDimension(Dimension dimension) {
            if (dimensions == null) {
                dimensions = new ArrayList<>();
            }

            dimensions.add(dimension);
        }

        public void addKeyPassthrough(String keyPassthrough) {
            // Unrecognised text becomes LOCAL; duplicates are kept, since the list is not searched
            // before adding.
            final TransparentKeyPassthrough transparentKeyPassthrough = PNAConfig.TransparentKeyPassthrough.fromString(keyPassthrough);
            if (keyPassthroughs == null) {
                keyPassthroughs = new ArrayList<>();
            }

            keyPassthroughs.add(transparentKeyPassthrough);
        }

        public void setSpecialFolderRedirection(boolean i) {
            specialFolderRedirection = i;
        }

        @Override
        public String toString() {
            final String NL = "\n";
            StringBuilder b = new StringBuilder("ICAOptions{").append(NL);
            for (Dimension dimension : dimensions) {
                b.append(dimension.toString()).append(NL);
            }
            b.append("Display Mode:").append(NL);
            for (DisplaySizeMode displaySizeMode : displaySizeModes) {
                b.append(displaySizeMode).append(NL);
            }
            b.append("Color Depths:").append(NL);
            for (ColorDepth colorDepth : colorDepths) {
                b.append(colorDepth.toString()).append(NL);
            }
            b.append("Audio Options:").append(NL);
            for (AudioOption audioOption : audioOptions) {
                b.append(audioOption).append(NL);
            }
            b.append("Key Pass:").append(NL);
            for (TransparentKeyPassthrough keyPassthrough : keyPassthroughs) {
                b.append(keyPassthrough).append(NL);
            }

            b.append(", mSpecialFolderRedirection=").append(specialFolderRedirection).append(NL);
            b.append('}').append(NL);
            return b.toString();
        }
    }

    /**
     * Plain width and height pair shown only through toString; no range is checked, so zero or
     * negative values are stored as given.
     */
    public static class Dimension {
        private final int width;
        private final int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Dimension{" +
                    "mWidth=" + width +
                    ", mHeight=" + height +
                    '}';
        }
    }

    public enum DisplaySizeMode {
        SEAMLESS,
        FULLSCREEN;

        /**
         * @param mode the literal value to be parsed
         * @return the actual enum if one matches the given input or fall back to SEAMLESS if none match.
         */
        static DisplaySizeMode fromString(String mode) {
            return parse(mode);
        }

        private static DisplaySizeMode parse(String mode) {
            DisplaySizeMode displaySizeMode = SEAMLESS;
            // Lower-casing makes the match case-insensitive, e.g. "FullScreen" becomes
            // "fullscreen" and maps to FULLSCREEN; null input throws NullPointerException here.
            String internalValue = mode.toLowerCase();
            switch (internalValue) {
                case "fullscreen":
                    displaySizeMode = FULLSCREEN;
                    break;
                case "seamless":
                // "seamless" shares the default branch, so it and any unknown text both give
                // SEAMLESS.
                default:
                    displaySizeMode = SEAMLESS;
                    break;
            }
            return displaySizeMode;
        }
    }

    /**
     * Holds one depth number as given, with no check on its value.
     */
    public static class ColorDepth {
        private final int depth;

        public ColorDepth(int depth) {
            this.depth = depth;
        }

        @Override
        public String toString() {
            return "ColorDepth{" +
                    "mDepth=" + depth +
                    '}';
        }
    }

    public enum AudioOption {
        HIGH,
        MEDIUM,
        LOW,
        OFF;

        /**
         * @param option the literal value to be parsed
         * @return the actual enum if one matches the given input or fall back to LOW if none match.
         */
        public static AudioOption fromString(String option) {
            AudioOption audioOption = LOW;
            // Example: "Medium" lower-cases to "medium" and yields MEDIUM, while "none" matches no
            // case and yields LOW rather than OFF.
            String internalValue = option.toLowerCase();
            switch (internalValue) {
                case "high":
                    audioOption = HIGH;
                    break;
                case "medium":
                    audioOption = MEDIUM;
                    break;
                case "low":
                    audioOption = LOW;
                    break;
                case "off":
                    audioOption = OFF;
                    break;
                default:
                    audioOption = LOW;
                    break;

            }
            return audioOption;
        }
    }

    public enum TransparentKeyPassthrough {
        LOCAL,
        REMOTE,
        FULLSCREEN;
// remote||local||fullscreen

        public static TransparentKeyPassthrough fromString(String option) {
            // LOCAL is both the starting value and the default, so only "remote" and "fullscreen",
            // in any letter case, change it.
            TransparentKeyPassthrough tkp = LOCAL;
            String internalValue = option.toLowerCase();
            switch (internalValue) {
                case "remote":
                    tkp = REMOTE;
                    break;
                case "local":
                    tkp = LOCAL;
                    break;
                case "fullscreen":
                    tkp = FULLSCREEN;
                    break;
                default:
                    tkp = LOCAL;
                    break;

            }
            return tkp;
        }
    }

    public static class LogonConfig {
        /**
         * Methods are kept in the order added, duplicates included; the list is created up front,
         * so toString works even when none were added.
         */
        private final ArrayList<LogonMethod> logonMethods = new ArrayList<>();

        public void addLogonMethod(String logonMethods) {
            // Each string is parsed before storing, so an unknown method name is stored as PROMPT.
            this.logonMethods.add(LogonMethod.fromString(logonMethods));
        }

        @Override
        public String toString() {
            final String NL = "\n";
            StringBuilder b = new StringBuilder("Logon{").append(NL);
            for (LogonMethod logonMethod : logonMethods) {
                b.append(logonMethod).append(NL);
            }
            b.append(NL).append('}').append(NL);
            return b.toString();
        }
    }

    public enum LogonMethod {
        ANON,
        PROMPT,
        SSON,
        NT_SSON,
        SMARTCARD_PROMPT,
        SMARTCARD_SSON;

        public static LogonMethod fromString(String logonMethod) {
            LogonMethod trueLogonMethod = PROMPT;
            String internalValue = logonMethod.toLowerCase();
            switch (internalValue) {
                // The attribute text is "anonymous" while the constant is ANON; the text "anon"
                // falls to the default and gives PROMPT.
                case "anonymous":
                    trueLogonMethod = ANON;
                    break;
                case "prompt":
                    trueLogonMethod = PROMPT;
                    break;
                case "smartcard_sson":
                    trueLogonMethod = SMARTCARD_SSON;
                    break;
                case "sson":
                    trueLogonMethod = SSON;
                    break;
                case "nt_sson":
                    trueLogonMethod = NT_SSON;
                    break;
                case "smartcard_prompt":
                    trueLogonMethod = SMARTCARD_PROMPT;
                    break;
                default:
                    trueLogonMethod = PROMPT;
                    break;
            }
            return trueLogonMethod;
        }

    }
}
