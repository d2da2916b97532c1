/*
 * Holds an app's management policies as a map from policy name to string value. The map is first
 * filled from a fixed table of defaults, then overwritten by policies parsed from XML, copied from
 * a map, or restored from JSON. Every parse call on an object feeds one shared SAX handler, which
 * stores each element found inside a Policies element as a name/value pair, so later parses add to
 * and overwrite earlier ones. Typed getters read values back as ints, longs or booleans, and the
 * acquisition timestamp plus the offline period gives the expiry time. The map can be written back
 * out as XML text or as JSON with the timestamp, and the static creator rebuilds an instance from
 * those JSON bytes.
 */
package com.pelvaro.sdk.apputils.model;

import android.text.TextUtils;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reference implementation of a policy object to represent and store the client's policies.
 */
public class Policies implements ExtJsonObject.IObjectWriter {
	

    
    /**
     * Each POLICY_ constant is both a map key and the element name expected inside the Policies
     * XML element. This one has the same string as POLICY_WORKMAIL_BACKGROUND_SERVICES, so both
     * constants read and write the same entry.
     */
    public static final String POLICY_BACKGROUND_SERVICES_LIST="BackgroundServices";
    public static final String POLICY_NETWORKACCESSMODE = "PreferredVpnMode";
    
    public static final String POLICY_EDP_CRITERIA="EDPAppComplianceCriteria";
    public static final String POLICY_EDP_DISABLE_MIGRATION="EDPDisableMigration";
    public static final String POLICY_EDP_ENCRYPTION_RESPONSIBILITY="EDPEncryptionRespEnum";
    public static final String POLICY_EDP_NON_COMPLIANCE_ACTION="EDPAppComplianceEnum";
    public static final String POLICY_EDP_ROOTED_BINARIES_CRITERIA="EDPRootedBinariesCriteria";
    public static final String POLICY_EDP_ROOTED_DEVICE_CRITERIA="EDPRootedDeviceCriteria";
    public static final String POLICY_EDP_ROOTED_PACKAGES_CRITERIA="EDPRootedPackagesCriteria";
    public static final String POLICY_MAM_SDK_MVPN_NETWORK_ACCESS="MamSdkMvpnNetworkAccess";
    public static final String POLICY_MVPN_CLIENT_ID="MvpnClientId";
    public static final String POLICY_MVPN_DISABLE_TCP_REDIRECT="MvpnDisableTcpRedirect";
    public static final String POLICY_MVPN_EXCLUDE_DOMAINS="MvpnExcludeDomains";
    public static final String POLICY_MVPN_GATEWAY_ADDRESS="MvpnGatewayAddress";
    public static final String POLICY_MVPN_NETWORK_ACCESS="MvpnNetworkAccess";
    public static final String POLICY_MVPN_REDIRECT_WEB_TRAFFIC_WITH_SSO="MvpnRedirectWebTrafficWithSSO";
    public static final String POLICY_MVPN_RESOURCE="MvpnResource";
    public static final String POLICY_MVPN_SESSION_REQUIRED="MvpnSessionRequired";
    public static final String POLICY_NETWORK_ACCESS="NetworkAccess";
    public static final String POLICY_ONLINE_SESSION_REQUIRED="OnlineSessionRequired";
    public static final String POLICY_PAC_FILE_URL = "PACFileURL";

    /**
     * These default criteria values are single strings with entries separated by semicolons. They
     * are stored in the map as-is, and this class never splits them.
     */
    public static final String VALUE_EDP_CRITRIA ="Android SDK 24;DebuggerAccess;RootedDevices;DeviceLock;DeviceEncrypted";
    public static final String VALUE_EDP_ROOTED_BINARIES_CRITERIA ="su;sukernel;supolicy;daemonsu;sush;busybox;.su;su-backup;mu";
    public static final String VALUE_EDP_ROOTED_DEVICE_CRITERIA ="TestKeys;RootedPackages;RootedBinaries;OtaCerts";
    /**
     * Entries here mix literal package names with regular-expression style patterns such as
     * .*.busybox. This class only stores the string and never matches anything against it.
     */
    public static final String VALUE_EDP_ROOTED_PACKAGES_CRITERIA ="eu.chainfire.*;com.noshufou.android.su;.*.superuser;com.zachspong.temprootremovejb;com.ramdroid.appquarantine;.*.superuserandrootchecker;.*.rootsuperuser;.*.hideroot;com.roottricksashens.app;.*.busybox;.*.busyboxonrails;.*.busybox.installer";        
    public static final String VALUE_NETWORK_ACCESS_BLOCKED = "NetworkAccessBlocked";
    public static final String VALUE_NETWORK_ACCESS_TUNNELED = "NetworkAccessTunneled";
    public static final String VALUE_NETWORK_ACCESS_TUNNELED_WEB_SSO = "MvpnNetworkAccessTunneledWebSSO";
    public static final String VALUE_NETWORK_ACCESS_UNRESTRICTED = "MvpnNetworkAccessUnrestricted";
    public static final String VALUE_ANALYTICS_DETAIL_ANONYMOUS = "AnalyticsDetailAnonymous";
    public static final String VALUE_ANALYTICS_DETAIL_COMPLETE = "AnalyticsDetailComplete";
    public static final String VALUE_ANALYTICS_DISABLED = "AnalyticsDetail_Disabled_";
    
    /**
     * File-encryption version values as stored in the map. ENCRYPTION_VERSION1 and
     * ENCRYPTION_VERSION2 below hold the same numbers as ints.
     */
    public static final String VALUE_FILE_ENCRYPTION_VERSION1 = "1";
    public static final String VALUE_FILE_ENCRYPTION_VERSION2 = "2";

    public static final String POLICY_AUTHSUPPORT="EnableVPNModeSwitch";
    public static final String POLICY_AUTH_AGFQDN="StepupAuthAddress";


    public static final String POLICY_ACTIVE_POLL_PERIOD = "ActivePollPeriod";
    public static final String POLICY_ADAL_AUTHORITY = "ADALAuthority";
    public static final String POLICY_ADAL_REDIRECT_URI="ADALRedirectUri";
    public static final String POLICY_ADAL_SKIP_BROKER = "ADALSkipBroker";
    public static final String POLICY_ALLOWED_WIFI_NETWORK="AllowedWifiNetworks";
    public static final String POLICY_ANALYTICS_DETAIL = "AnalyticsDetail";
    public static final String POLICY_APPLICATION_PASSCODE_REQUIRED="AppPasscode";	
    public static final String POLICY_AUTH_FAILURES_BEFORE_LOCK="AuthFailuresBeforeLock";
    public static final String POLICY_BLOCK_DEBUGGER_ACCESS="BlockDebuggerAccess";
    public static final String POLICY_BLOCK_ROOTED_DEVICES = "BlockRootedDevices";
    public static final String POLICY_CERTIFICATE_LABEL="CertificateLabel";
    public static final String POLICY_CUT_AND_COPY = "CutAndCopy";
    public static final String POLICY_DEFAULT_LOG_FILE_COUNT = "MaxLogFiles";
    public static final String POLICY_DEFAULT_LOG_FILE_SIZE = "MaxLogFileSize";
    public static final String POLICY_DEFAULT_LOG_LEVEL = "DefaultLoggerLevel";
    public static final String POLICY_DEFAULT_LOG_TARGET = "DefaultLoggerOutput";
    public static final String POLICY_DISABLE_CAMERA = "DisableCamera";
    public static final String POLICY_DISABLE_GALLERY = "DisableGallery";
    public static final String POLICY_DISABLE_LOCALHOST_CONNECTIONS="DisableLocalhostConnections";
    public static final String POLICY_DISABLE_LOCATION = "DisableLocation";
    public static final String POLICY_DISABLE_LOGGING = "BlockLogs";
    public static final String POLICY_DISABLE_MICROPHONE = "DisableMicrophone";
    public static final String POLICY_DISABLE_NETWORK_ACCESS="DisableNetworkAccess";
    public static final String POLICY_DISABLE_NFC = "DisableNFC";
    public static final String POLICY_DISABLE_PRINTING = "DisablePrinting";
    public static final String POLICY_DISABLE_REQUIRED_UPGRADE = "DisableRequiredUpgrade";
    public static final String POLICY_DISABLE_SCREEN_CAPTURE = "DisableScreenCapture";
    public static final String POLICY_DISABLE_SENSOR = "DisableSensor";
    public static final String POLICY_DISABLE_SMS = "DisableSms";    
    public static final String POLICY_DOCUMENT_EXCHANGE = "DocumentExchange";
    public static final String POLICY_ENABLE_GOOGLE_ANALYTICS = "EnableGoogleAnalytics";
    public static final String POLICY_ENCRYPTION_KEYS = "EncryptionKeys";
    public static final String POLICY_ENCRYPT_LOGS="EncryptLogs";
    public static final String POLICY_FILE_ENCRYPTION_ACCESS_LIMITS = "PublicFileAccessLimitsList";
    public static final String POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE = "PrivateFileEncryptionEnum";
    public static final String POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC = "PublicFileEncryptionEnum";
    public static final String POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST = "PrivateFileEncryptionExcludeList";
    public static final String POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST = "PublicFileEncryptionExcludeList";
    public static final String POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION = "PublicFileEncryptionMigrationEnum";
    public static final String POLICY_FILE_ENCRYPTION_VERSION = "EncryptionVersionEnum";
    public static final String POLICY_GEOFENCE_CENTER_LATITUDE = "GeofenceLatitude";
    public static final String POLICY_GEOFENCE_CENTER_LONGITUDE = "GeofenceLongitude";
    public static final String POLICY_GEOFENCE_RADIUS = "GeofenceRadius";
    public static final String POLICY_INBOUND_DOCUMENT_EXCHANGE = "InboundDocumentExchange";
    public static final String POLICY_INBOUND_DOCUMENT_EXCHANGE_WHITELIST = "InboundDocumentExchangeWhitelist";
    public static final String POLICY_INTERNAL_WIFI_NETWORK="InternalWifiNetworks";
    public static final String POLICY_MAX_OFFLINE_PERIOD="MaxOfflinePeriod";
    public static final String POLICY_OPENIN_EXCLUSION_LIST = "OpenInExclusionList";
    public static final String POLICY_PASTE = "Paste";
    public static final String POLICY_REAUTHENTICATION_PERIOD="ReauthenticationPeriod";
    public static final String POLICY_REQUIRE_DEVICE_ENCRYPTION="RequireDeviceEncryption";
    public static final String POLICY_REQUIRE_DEVICE_LOCK="RequireDeviceLock";    
    public static final String POLICY_REQUIRE_INTERNAL_NETWORK="RequireInternalNetwork";
    public static final String POLICY_RESOURCE_EXPIRATION = "ResourceExpiration";
    public static final String POLICY_SDK_MODE_CONTROL="SDKModeControl";
    public static final String POLICY_SECURE_WEB_DOMAINS = "SecureWebDomains";
    public static final String POLICY_SECURITY_GROUP="SecurityGroup";
    public static final String POLICY_SPLIT_TUNNEL_REVERSE_EXCLUSION_LIST="SplitTunnelReverseExclusionList";
    public static final String POLICY_SYSTEM_LOG_REDIRECT="RedirectSystemLogs";    	
    public static final String POLICY_UPGRADE_GRACE_PERIOD = "UpgradeGracePeriod";
    public static final String POLICY_URL_EXCLUSION_LIST = "UrlExclusionList";    
    public static final String POLICY_USE_DEBUG_TIME_UNITS = "UseDebugTimeUnits";
    public static final String POLICY_WIFI_ONLY="WifiOnly";
    public static final String POLICY_WIPE_DATA_ON_APP_LOCK="WipeDataOnAppLock";

    // List of policies that are used by the Work Mail App
    public static final String POLICY_WORKMAIL_EXCHANGE_SERVER = "ExchangeServer";
    public static final String POLICY_WORXNOTES_SERVER = "WorxNotesAccount";
    public static final String POLICY_WORKMAIL_MAIL_DOMAIN = "MailDomain";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES = "BackgroundServices";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION = "BackgroundServicesExpiration";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY = "BackgroundServicesGateway";    
    
    // List of policy values
    public static final String VALUE_ALLOW="Allow";    
    public static final String VALUE_BLOCK="Block";
    public static final String VALUE_BLOCKED="Blocked";
    public static final String VALUE_DISABLED="Disabled";
    /**
     * getPolicyValueAsBoolean(name, default) treats an empty value as unset and returns the
     * supplied default for it.
     */
    public static final String VALUE_EMPTY = "";
    public static final String VALUE_ENABLED = "Enabled";
    public static final String VALUE_ENTERPRISE_LOGON_REQUIRED = "EnterpriseLogonRequired";
    public static final String VALUE_FILE_ENCRYPTION_APPLICATION = "Application";
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_ANY = "Any";
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE = "Write";
    public static final String VALUE_LOG_TARGET_CONSOLE = "console";
    public static final String VALUE_LOG_TARGET_FILE = "file";
    public static final String VALUE_NOT_REQUIRED = "NotRequired";    
    public static final String VALUE_OFF="Off";
    public static final String VALUE_OFFLINE = "Offline";
    public static final String VALUE_OFFLINE_ACCESS_ONLY = "OfflineAccessOnly";
    public static final String VALUE_OFFLINE_ACCESS_PERMITTED = "OfflineAccessPermitted";    
    public static final String VALUE_ONLINE = "Online";       
    public static final String VALUE_PATTERN_LOCK = "PatternScreenLock";
    public static final String VALUE_PIN_OR_PASSCODE = "PinOrPasscode";
    public static final String VALUE_PRIVATE = "Private";
    public static final String VALUE_SECUREBROWSE = "SecureBrowse";
    public static final String VALUE_SECURITY_GROUP = "SecurityGroup";
    /**
     * The one-argument boolean getter treats only "false" and "no" (in any case) as false, so any
     * other string reads as true.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_UNRESTRICTED = "Unrestricted";             
    public static final String VALUE_WARN = "Warn";
    
    public static final String VALUE_0 = "0";
    
    
    // Default values for policies
    public static final String VALUE_ACTIVE_POLL_PERIOD_DEFAULT="60";;    
    /**
     * getResourceExpiration reads this as days. The default 14 means 14 days, or 14 minutes when
     * debug time units are on.
     */
    public static final int VALUE_DEFAULT_EXPIRATION_DAYS=14;
    public static final int VALUE_DEFAULT_LOG_FILE_COUNT = 4;
    public static final int VALUE_DEFAULT_LOG_FILE_SIZE = 2;    
    public static final int VALUE_DEFAULT_LOG_LEVEL = 4;    
    public static final String VALUE_DEFAULT_LOG_TARGET = VALUE_LOG_TARGET_FILE;    
    public static final String VALUE_DEFAULT_REAUTHENTICATION_PERIOD = "8";         
    /**
     * Comma-separated prefixes, each anchored with ^, that form the default public file encryption
     * exclusion list.
     */
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT = 
        "^Alarms/,^DCIM,^Download/,^Movies/,^Music/,^Notifications/,^Pictures/,^Playlists/,^Podcasts/,^Ringtones/";        
    public static final String VALUE_OPENIN_EXCLUSION_DEFAULT = "";
    // Encryption Version, 1 - Version 1, 2 is Version 2
    public static final int ENCRYPTION_VERSION1 = 1;
    public static final int ENCRYPTION_VERSION2 = 2;
    /**
     * Same text as the root element name that the XML handler looks for and that buildPoliciesXml
     * writes.
     */
    public static final String KEY_POLICIES="Policies";
    
    public static final String VALUE_MANAGEMENT_MODE_LEGACY_WRAPPING = "LegacyWrapping";
    public static final String VALUE_MANAGEMENT_MODE_SDK_APP = "SDKApp";
    public static final String VALUE_VPN="FullTunnel";
    public static final String VALUE_XENMOBILE="XenMobile";
    public static final String VALUE_PLATFORM="Platform";
    
    private static final Logger logger = Logger.getLogger("Policies");
    /**
     * Rebuilds an instance from the JSON bytes produced by toJSONObject; see createFromJson.
     */
    public static final ExtJsonObject.IObjectCreator<Policies> CREATOR = json -> createFromJson(json);

    /**
     * Decodes the bytes with the platform default charset and passes the text to the JSON
     * constructor. A JSONException leaves unchecked through sneakyThrow, so callers of CREATOR get
     * it without a throws clause.
     */
    private static Policies createFromJson(byte[] json) {
        try {
            return new Policies(new String(json));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the cast is erased and the
        // original checked exception is thrown unchanged. The RuntimeException return type only
        // lets callers write throw sneakyThrow(e); the method never returns.
        throw (T) thrown;
    }

    
    // Pairs of policy name and default value
    private String[] defaultPolicies = {
            
            POLICY_MAX_OFFLINE_PERIOD, "72",
            POLICY_REAUTHENTICATION_PERIOD, VALUE_DEFAULT_REAUTHENTICATION_PERIOD, 
            POLICY_BLOCK_ROOTED_DEVICES, VALUE_TRUE,
            POLICY_WIFI_ONLY, VALUE_FALSE,
            POLICY_REQUIRE_INTERNAL_NETWORK, VALUE_FALSE,
            POLICY_REQUIRE_DEVICE_ENCRYPTION, VALUE_FALSE,
            POLICY_REQUIRE_DEVICE_LOCK, VALUE_OFF,
            POLICY_INTERNAL_WIFI_NETWORK, VALUE_EMPTY,
            POLICY_ALLOWED_WIFI_NETWORK, VALUE_EMPTY,
            POLICY_UPGRADE_GRACE_PERIOD, "168",
            POLICY_DISABLE_REQUIRED_UPGRADE, VALUE_TRUE,
            POLICY_AUTH_FAILURES_BEFORE_LOCK, "5",
            POLICY_WIPE_DATA_ON_APP_LOCK, VALUE_FALSE,    
            POLICY_ACTIVE_POLL_PERIOD, VALUE_ACTIVE_POLL_PERIOD_DEFAULT,
            POLICY_ENCRYPTION_KEYS, VALUE_OFFLINE,
            POLICY_FILE_ENCRYPTION_VERSION, VALUE_FILE_ENCRYPTION_VERSION2,
            POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE, VALUE_DISABLED,
            POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST, VALUE_EMPTY,
            POLICY_FILE_ENCRYPTION_ACCESS_LIMITS, VALUE_EMPTY,
            POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC, VALUE_DISABLED,
            POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST, VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT,
            POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION, VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE,
            POLICY_ENCRYPT_LOGS, VALUE_FALSE,                       
            POLICY_SECURITY_GROUP, VALUE_EMPTY,
            POLICY_CUT_AND_COPY, VALUE_UNRESTRICTED,
            POLICY_PASTE, VALUE_UNRESTRICTED,
            POLICY_SECURE_WEB_DOMAINS, VALUE_EMPTY,
            POLICY_DOCUMENT_EXCHANGE, VALUE_UNRESTRICTED,
            POLICY_OPENIN_EXCLUSION_LIST, VALUE_OPENIN_EXCLUSION_DEFAULT,
            POLICY_INBOUND_DOCUMENT_EXCHANGE, VALUE_UNRESTRICTED,
            POLICY_INBOUND_DOCUMENT_EXCHANGE_WHITELIST, VALUE_EMPTY,
            POLICY_NETWORK_ACCESS, VALUE_UNRESTRICTED,
            POLICY_MVPN_NETWORK_ACCESS, "MvpnNetworkAccessUsePreviousSettings",
            POLICY_DISABLE_LOCALHOST_CONNECTIONS, VALUE_FALSE,
            POLICY_DISABLE_CAMERA, VALUE_TRUE, 
            POLICY_DISABLE_MICROPHONE, VALUE_TRUE,
            POLICY_DISABLE_LOCATION, VALUE_TRUE,
            POLICY_DISABLE_SMS, VALUE_TRUE,
            POLICY_DISABLE_SCREEN_CAPTURE, VALUE_TRUE,
            POLICY_DISABLE_SENSOR, VALUE_TRUE,
            POLICY_DISABLE_NFC, VALUE_TRUE,
            POLICY_DISABLE_LOGGING, VALUE_FALSE,
            POLICY_DISABLE_PRINTING, VALUE_TRUE,
            POLICY_CERTIFICATE_LABEL, VALUE_EMPTY,
            POLICY_ONLINE_SESSION_REQUIRED, VALUE_FALSE,
            POLICY_MVPN_SESSION_REQUIRED, "MvpnSessionRequiredUsePreviousSettings",
            POLICY_APPLICATION_PASSCODE_REQUIRED, VALUE_TRUE,
            POLICY_GEOFENCE_CENTER_LATITUDE, "0",
            POLICY_GEOFENCE_CENTER_LONGITUDE, "0",
            POLICY_GEOFENCE_RADIUS, "0",
            POLICY_SPLIT_TUNNEL_REVERSE_EXCLUSION_LIST, VALUE_EMPTY,
            POLICY_MVPN_REDIRECT_WEB_TRAFFIC_WITH_SSO, Policies.VALUE_TRUE,
            POLICY_MVPN_DISABLE_TCP_REDIRECT, Policies.VALUE_TRUE,  // This evaluates true unless somebody sets it to "false"
            POLICY_MVPN_SESSION_REQUIRED, Policies.VALUE_FALSE,
            POLICY_MVPN_EXCLUDE_DOMAINS, VALUE_EMPTY,
            POLICY_MVPN_GATEWAY_ADDRESS, VALUE_EMPTY,
            POLICY_URL_EXCLUSION_LIST, VALUE_EMPTY,       
            POLICY_USE_DEBUG_TIME_UNITS, VALUE_FALSE,
            POLICY_ENABLE_GOOGLE_ANALYTICS, VALUE_TRUE,
            POLICY_DISABLE_GALLERY, VALUE_FALSE,         
            POLICY_BLOCK_DEBUGGER_ACCESS, VALUE_TRUE,          
            POLICY_WORKMAIL_EXCHANGE_SERVER, VALUE_EMPTY,
            POLICY_WORKMAIL_MAIL_DOMAIN, VALUE_EMPTY,
            POLICY_WORKMAIL_BACKGROUND_SERVICES, VALUE_EMPTY,
            POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION, "168",
            POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY, VALUE_EMPTY,
            POLICY_DEFAULT_LOG_LEVEL, Integer.toString(5),
            POLICY_DEFAULT_LOG_TARGET, VALUE_DEFAULT_LOG_TARGET,	
            POLICY_DEFAULT_LOG_FILE_SIZE, Integer.toString(VALUE_DEFAULT_LOG_FILE_SIZE),
            POLICY_DEFAULT_LOG_FILE_COUNT, Integer.toString(VALUE_DEFAULT_LOG_FILE_COUNT),
            POLICY_SYSTEM_LOG_REDIRECT, VALUE_FALSE,
            POLICY_EDP_ENCRYPTION_RESPONSIBILITY, VALUE_XENMOBILE, 
            POLICY_EDP_CRITERIA, VALUE_EDP_CRITRIA, 
            POLICY_EDP_NON_COMPLIANCE_ACTION, VALUE_BLOCK,
            POLICY_EDP_ROOTED_DEVICE_CRITERIA, VALUE_EDP_ROOTED_DEVICE_CRITERIA,
            POLICY_EDP_ROOTED_BINARIES_CRITERIA, VALUE_EDP_ROOTED_BINARIES_CRITERIA,
            POLICY_EDP_ROOTED_PACKAGES_CRITERIA, VALUE_EDP_ROOTED_PACKAGES_CRITERIA,
            Policies.POLICY_SDK_MODE_CONTROL, Policies.VALUE_MANAGEMENT_MODE_SDK_APP,
            POLICY_RESOURCE_EXPIRATION, Integer.toString(VALUE_DEFAULT_EXPIRATION_DAYS)
       };
    
    /**
     * Raw map from policy name to string value. initWithDefaults fills it first, then parsing,
     * putAll or the JSON constructor overwrite entries, and every getter casts values back to
     * String.
     */
    private HashMap policies = new HashMap();
    /**
     * Wall-clock time in milliseconds when the policies were obtained. The expiry time is this
     * value plus the offline period.
     */
    private long acquired=0;
    
    
    /**
     * Cached XML form of the map. Only buildPoliciesXml and the JSON constructor write it, so it
     * matches the map as of the last rebuild.
     */
    private byte[] policiesXml;
    
	 /** SAX handler that stores every element found inside the Policies element as a policy */
    private DefaultHandler xmlHandler = new DefaultHandler()
    {
        // Resets the text buffer at every start tag, so whitespace between elements never ends up
        // in a value. The Policies tag is checked only after elementName is set, so it never
        // becomes a policy name. For <Policies><WifiOnly>true</WifiOnly></Policies>, the first
        // call only sets inPolicies and the second records WifiOnly as the element name.
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {    
        	text="";  // clear any existing text        	
        	if (inPolicies)
        		elementName = qName;
        	 if (qName.equalsIgnoreCase("Policies"))
             {
        		 inPolicies = true;
             }                                
         }
        
        // inPolicies is cleared before the check below, so the closing Policies tag itself is
        // never stored. Any other closing tag inside Policies stores the last element name with
        // the text gathered since the last start tag, replacing a default or an earlier parsed
        // value.
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {        
            if (qName.equalsIgnoreCase("Policies"))
            {
                inPolicies = false;
            }            
            
            if (inPolicies) {
            	logger.debug10("Added policy: " + elementName + " = " + text);            	
                policies.put(elementName, text);                
            }
        }
        
        // These fields belong to the handler instance, which every parse call on this object
        // shares. Concurrent parses on one object would therefore share and overwrite this state.
        boolean inPolicies;
        String text;
        String elementName;
        	 
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        public void characters(char ch[], int start, int length) throws SAXException
        {
            text += new String(ch, start, length);
        }

        // External entities are never loaded; they resolve to empty content
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return new InputSource(new StringReader(""));
        }
        
    };
    
	 /**
     * Initializes a Policy Object using a set of byte data passed in which represents policy xml.
     *
     * @param policiesXML - Bytearray representation of the raw policy xml.
     *
     *
     */	    
    public Policies(byte[] policiesXML)
    {
    	// The timestamp is taken before parsing. Defaults go in first so the parsed XML can
    	// overwrite them.
    	acquired = System.currentTimeMillis();
    	initWithDefaults();
        parse(policiesXML);
    }	

	 /**
     * Initializes a Policy Object using an input stream of policy xml.
     *
     * @param inputStream - InputStream of the raw policy xml.
     *
     *
     */	    
    public Policies(InputStream inputStream)
    {    	
    	acquired = System.currentTimeMillis();
    	initWithDefaults();
        // Same order as the byte-array constructor: timestamp, defaults, then parsed values on
        // top. A parse failure is only logged and leaves the defaults plus whatever was read
        // before the error.
        parse((inputStream));
    }	
    
    /**
     * The given map's entries are copied over the defaults. A name it contains replaces the
     * default value; names it lacks keep their defaults.
     */
    public Policies(Map<String, String> policies)
    {
    	acquired = System.currentTimeMillis();
    	initWithDefaults();
    	this.policies.putAll(policies);
    }
    
    /**
     * The result holds only the default table, with the current time as the acquisition time.
     */
    public Policies() {    	
    	super();
    	acquired = System.currentTimeMillis();
    	initWithDefaults();
    }

    /**
     * Parse the PoliciesXml in a string and update stored policies.
     *
     * @param policiesXML - String representation of the raw policy xml.
     * @return True if processed successfully, false if otherwise or if the string is empty
     */
    public boolean parse(String policiesXML)
    {
        // A null or empty string returns false without touching the stored policies.
        if (TextUtils.isEmpty(policiesXML)) {
            return false;
        }
        // The string is encoded with the platform default charset before parsing.
        return parse(policiesXML.getBytes());
    }
    
    /**
     * Parse the PoliciesXml and update stored policies.
     *
     * @param policiesXML - Bytearray representation of the raw policy xml.
     * @return True if processed successfully, false if otherwise
     *
     *
     */
    public boolean parse(byte[] policiesXML)
    {
        return parse(new ByteArrayInputStream(policiesXML));
    }

    /**
     * Parse the PoliciesXml in an input stream and update stored policies.
     *
     * @param inputStream - InputStream of raw policy xml.
     * @return True if processed successfully, false if otherwise
     *
     *
     */
    public boolean parse(InputStream inputStream)
    {
        // Each call makes a new factory and parser, but they all feed the shared xmlHandler, which
        // writes into the map as each element closes. On a SAX, configuration or I/O error the
        // method logs and returns false, and values stored before the error stay in the map.
        boolean parseSuccessful = true;                
        SAXParserFactory factory = SAXParserFactory.newInstance();
        
       try
        {
            SAXParser parser = factory.newSAXParser();          
            parser.parse(inputStream, xmlHandler);          
        }
        catch (SAXException errSAX)
        {
            parseSuccessful = false;
            logger.error(" Error while parsing PoliciesXML", errSAX);
        }
        catch (ParserConfigurationException errConfig)
        {
            parseSuccessful = false;
            logger.error(" Error while parsing PoliciesXML", errConfig);
        }
        catch (IOException errIO)
        {
            parseSuccessful = false;
            logger.error(" Error while parsing PoliciesXML", errIO);
        }        
        
        return parseSuccessful;
    }
    
    /**
     * Writes every map entry as <name>value</name> inside one Policies element, in HashMap
     * iteration order, so element order is not fixed. A null value produces an empty element. For
     * a map holding only WifiOnly=false, the result is
     * <Policies><WifiOnly>false</WifiOnly></Policies>, encoded with the platform default charset.
     */
    private void buildPoliciesXml() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<Policies>");
        for (Object mapEntryObj : policies.entrySet()) {
            Map.Entry<String, String> mapEntry = (Map.Entry<String, String>) mapEntryObj;            
            
            sb.append('<');
            sb.append(mapEntry.getKey());
            sb.append('>');
            if (mapEntry.getValue() != null)
            	sb.append(mapEntry.getValue());
            sb.append("</");
            sb.append(mapEntry.getKey());
            sb.append('>');                     
        }        
        sb.append("</Policies>");
        policiesXml = sb.toString().getBytes();    	
    }
    
    /**
     * Compares only the policy maps, so two objects with the same entries are equal whatever their
     * acquisition times.
     */
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Policies)) {
            return false;
        }
        Policies p = (Policies) object;
        if (!policies.equals(p.policies))
        	return false;
        else
        	return true;
    }

    
    /**
     * Reads MaxOfflinePeriod as hours, or as minutes when UseDebugTimeUnits is set. The default 72
     * gives 259,200,000 ms normally and 4,320,000 ms in debug units. A missing or non-numeric
     * value parses as 0, which gives a period of 0.
     */
    long getOfflinePeriod()
    {
        int MaxOfflinePeriod = getPolicyValueAsInt(Policies.POLICY_MAX_OFFLINE_PERIOD);
        return getPolicyValueAsBoolean(Policies.POLICY_USE_DEBUG_TIME_UNITS, false) ? TimeUnit.MINUTES.toMillis(MaxOfflinePeriod) : TimeUnit.HOURS.toMillis(MaxOfflinePeriod);
    }  
    
    /**
     * Same pattern with days. The default 14 gives 1,209,600,000 ms, or 840,000 ms with debug time
     * units.
     */
    long getResourceExpiration()
    {
        int expirationDays = getPolicyValueAsInt(POLICY_RESOURCE_EXPIRATION);
        return getPolicyValueAsBoolean(POLICY_USE_DEBUG_TIME_UNITS, false) ? TimeUnit.MINUTES.toMillis(expirationDays) : TimeUnit.DAYS.toMillis(expirationDays);
    }
	
	public long getAcquired()
	{
		return acquired;
	}

	/**
	 * With the default 72-hour offline period, policies acquired at time t expire at t +
	 * 259,200,000 ms. The value is recomputed from the current map on each call.
	 */
	public long getExpiration()
	{
		return acquired + getOfflinePeriod();
	}

	/**
	 * Returns the live map itself, not a copy. Changes made through it change this object's
	 * policies, its XML output and its equality.
	 */
	public HashMap<String, String> getPoliciesHashMap()
	{
		return policies;
	}

	/**
	 * Because this refreshes the cached field, a later toJSONObject call writes XML that matches
	 * the current map.
	 */
	public byte[] getPoliciesXml() {

        // We always build the policies xml on-the-fly
        buildPoliciesXml();
        
		return policiesXml;
	}


	/**
	 * Returns null for a name that has neither a default nor a parsed or set value.
	 */
	public String getPolicyValue(String name)
	{
		return (String)policies.get(name);
	}


	/**
	 * A missing name leads to Integer.parseInt(null), which throws NumberFormatException just as
	 * non-numeric text does, so both cases return 0. For example, "5" gives 5 and "5h" gives 0.
	 */
	public int getPolicyValueAsInt(String name)
	{		
		String value = (String)policies.get(name);
		int parsed=0;
		try {
			parsed = Integer.parseInt(value);
		} catch (NumberFormatException nfEx) {			
		}
		return parsed;
	}

	/**
	 * Falls back to 0 for missing or non-numeric values, the same way as the int getter.
	 */
	public long getPolicyValueAsLong(String name)
	{		
		String value = (String)policies.get(name);
		long parsed=0;
		try {
			parsed = Long.parseLong(value);
		} catch (NumberFormatException nfEx) {			
		}
		return parsed;
	}

    /**
     * Only "false" or "no", in any case, give false. Every other value gives true, including a
     * missing name, an empty string or "0".
     */
    public boolean getPolicyValueAsBoolean(String name) {
        String val = (String) policies.get(name);
        if ("false".equalsIgnoreCase(val) || "no".equalsIgnoreCase(val))
        	return false;
        else
        	return true;
    }
    
    /**
     * A missing or empty value returns the given default. Any other value goes through the
     * one-argument getter, so "0" still reads as true.
     */
    public boolean getPolicyValueAsBoolean(String name,boolean defaultValue) {
    	String val = (String) policies.get(name);
    	if (!TextUtils.isEmpty(val)) {
    		return getPolicyValueAsBoolean(name);  			
    	} else
    		return defaultValue;
    }				

	/**
	 * True only once the current time is strictly later than getExpiration.
	 */
	public boolean hasExpired()
	{
		return System.currentTimeMillis() > getExpiration();
	}
	
	/**
	 * downloadTime is a millisecond timestamp. With default settings, a resource downloaded at
	 * time d counts as expired after d + 1,209,600,000 ms.
	 */
	public boolean hasResourceExpired(long downloadTime) {
	    return System.currentTimeMillis() > downloadTime + getResourceExpiration();
	}

	public int hashCode()
	{
		return Objects.hash(acquired, policies);
	}
    
    /**
     * Copies the defaults table two entries at a time, name then value, using put. When a name
     * appears twice, the later pair wins, so MvpnSessionRequired ends up as "false". Calling this
     * again resets every listed name to its default and leaves other names alone.
     */
    public void initWithDefaults() {
        for (int x=0; x < defaultPolicies.length; x+=2) {
            policies.put(defaultPolicies[x], defaultPolicies[x+1]);
        }
    }
	
	public void setAcquired(long acquired)
	{
		this.acquired = acquired;
	}

	/**
	 * Stores the inverse of getExpiration, so the result depends on the offline period in the map
	 * at call time. With the default 72 hours, an expiration e sets acquired to e - 259,200,000.
	 */
	public void setExpiration(long expiration)
	{
		this.acquired = expiration - getOfflinePeriod();
	}

	/**
	 * Replaces the whole map with the caller's instance. No defaults are added, and later changes
	 * to that map show through.
	 */
	public void setPoliciesHashMap(HashMap<String, String> policies)
	{
		this.policies = policies;
	}	   	

    /**
     * Adds or replaces one entry. A null value is accepted, becomes an empty element in the XML
     * output and reads as 0 from the numeric getters.
     */
    public void setPolicyValue(String name, String value)
    {
        policies.put(name, value);
    }

    /**
     * Writes the timestamp, the cached XML bytes as last built, and the policy map; the JSON
     * constructor reads these same three keys.
     */
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject json = new ExtJsonObject();
        json.put("acquired", acquired);
        json.put("policiesXml", policiesXml);
        json.putHashMapStringString("policiesHashMap", policies);
        return json;
    }

    /**
     * Lists each entry as name=value followed by a comma and a space, in map iteration order.
     */
    public String toString()
	{
    	StringBuilder sb = new StringBuilder();    	
    	
    	sb.append("Policies: [");    	

    	Set<String> keys;
    	keys = policies != null ? policies.keySet() : null;    	
    	if (keys != null) {
    		Iterator<String> iter = keys.iterator();
	    	while (iter.hasNext()) {
	    		String key = iter.next();
	    		sb.append(key);
	    		sb.append("=");    	   	
	    		sb.append((String) policies.get(key));    	    		
	    		sb.append(", ");    	 
	    	}
    	}
		return sb.toString();		    	
	}
    
    /**
     * Restores an instance written by toJSONObject. The field initializer has already created the
     * map; defaults are put in next and the stored map is copied over them, so names it lacks get
     * their default values. A missing stored map is logged and leaves only the defaults. The XML
     * read from JSON is then rebuilt from the merged map.
     */
    public Policies(String json) throws JSONException {
		ExtJsonObject policiesJson = new ExtJsonObject(json);
		acquired = policiesJson.optLong("acquired");
		policiesXml = policiesJson.optByteArray("policiesXml");
		HashMap<String, String> componentHashMap = policiesJson.optHashMapStringString("policiesHashMap");
		 if (componentHashMap == null) {
			 logger.warning("Policies JSON did not contain policies HashMap");
			 componentHashMap = new HashMap<String, String>();
		 }
		 if (policies == null) {
			 policies = new HashMap();
		 }
		 initWithDefaults();
		 policies.putAll(componentHashMap);
		 buildPoliciesXml();
		 logger.debug10("Policies = " + policiesJson.toString());
	}
}
