/*
 * Builds a map of named policy strings, starting from built-in defaults and then overlaying the
 * child elements of a Policies element parsed from an XML string with SAX. One constructor also
 * lets values already stored in SharedPreferences win over the defaults, and writes the merged
 * result back when XML was given. The class is its own SAX handler: parseDocument drives
 * startElement, characters and endElement, which share tempName, tempValue and policiesNodeFound
 * to record each element's text into the map. Parsing happens inside the constructors, so callers
 * read through the typed getters afterwards or add more entries with addWrappedPolicies.
 */
package com.pelvaro.mdx.lib;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PolicyParser extends DefaultHandler {

	/**
	 * Recognized policy values; several of them are the defaults listed in policyDefaults.
	 */
	public final static String VALUE_BLOCKED ="Blocked";
	public final static String VALUE_DISABLED = "Disabled";
	public final static String VALUE_ENABLED = "Enabled";
	public final static String VALUE_FALSE = "false";
	public final static String VALUE_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS = "/mnt/extSdCard/";
	public final static String VALUE_FILE_ENCRYPTION_APPLICATION = "Application";
	public final static String VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT = "^Alarms/, ^DCIM, ^Download/, ^Movies/, ^Music/, ^Notifications/, ^Pictures/, ^Playlists/, ^Podcasts/, ^Ringtones/";
	public final static String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_ANY = "Any";
	public final static String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE = "Write";
	public final static String VALUE_NETWORK_ACCESS_BLOCKED = "NetworkAccessBlocked";
	public final static String VALUE_NETWORK_ACCESS_TUNNELED = "NetworkAccessTunneled";
	public final static String VALUE_NOT_REQUIRED = "NotRequired";
	public final static String VALUE_OFFLINE = "Offline";
	public final static String VALUE_OFFLINE_ACCESS_ONLY = "OfflineAccessOnly";
	public final static String VALUE_OFFLINE_ACCESS_PERMITTED = "OfflineAccessPermitted";
	public final static String VALUE_ONLINE = "Online";
	public final static String VALUE_PRIVATE = "Private";
	public final static String VALUE_DEFAULT_REAUTHENTICATION_PERIOD = "8";
	public final static String VALUE_SECURITY_GROUP = "SecurityGroup";
	public final static String VALUE_TRUE = "true";
	public final static String VALUE_UNRESTRICTED = "Unrestricted";
	public final static String VALUE_ENTERPRISE_LOGON_REQUIRED = "EnterpriseLogonRequired";

	/**
	 * Policy names, used as map keys, as SharedPreferences keys and as the element names matched
	 * in the XML.
	 */
	public final static String POLICY_ACTIVE_POLL_PERIOD = "ActivePollPeriod";
	public final static String POLICY_AUTHENTICATION = "Authentication";
	public final static String POLICY_AUTH_FAILURES_BEFORE_LOCK = "AuthFailuresBeforeLock";
	public final static String POLICY_BLOCK_ROOTED_DEVICES = "BlockRootedDevices";
	public final static String POLICY_CUT_AND_COPY = "CutAndCopy";
	public final static String POLICY_DISABLE_CAMERA 		= "DisableCamera";
	public final static String POLICY_DISABLE_MICROPHONE 	= "DisableMicrophone";
	public final static String POLICY_DISABLE_LOCATION 		= "DisableLocation";
	public final static String POLICY_DISABLE_SMS	 		= "DisableSms";
	public final static String POLICY_DISABLE_SCREEN_CAPTURE= "DisableScreenCapture";
	public final static String POLICY_DISABLE_SENSOR 		= "DisableSensor";
	public final static String POLICY_DISABLE_NETWORK_ACCESS = "DisableNetworkAccess";
	public final static String POLICY_DISABLE_LOGGING        = "DisableLogging";   
	public final static String POLICY_DOCUMENT_EXCHANGE = "DocumentExchange";
	public final static String POLICY_ENCRYPTION_KEYS = "EncryptionKeys";
	public final static String POLICY_INTERNAL_WIFI_NETWORK = "InternalWifiNetworks";
	public final static String POLICY_MAX_OFFLINE_PERIOD = "MaxOfflinePeriod";
	public final static String POLICY_NETWORK_ACCESS = "NetworkAccess";
	public final static String POLICY_REAUTHENTICATION_PERIOD = "ReauthenticationPeriod";
	public final static String POLICY_REQUIRE_INTERNAL_NETWORK = "RequireInternalNetwork";
	public final static String POLICY_REQUIRE_DEVICE_ENCRYPTION = "RequireDeviceEncryption";
	public final static String POLICY_REQUIRE_DEVICE_PIN_OR_PASSWORD = "RequireDevicePinOrPassword";
	public final static String POLICY_REQUIRE_DEVICE_PATTERN = "RequireDevicePattern";
	public final static String POLICY_SECURITY_GROUP = "SecurityGroup";
	public final static String POLICY_UPGRADE_GRACE_PERIOD = "UpgradeGracePeriod";
	public final static String POLICY_WIFI_ONLY = "WifiOnly";
	public final static String POLICY_WIPE_DATA_ON_APP_LOCK = "WipeDataOnAppLock";
	public final static String POLICY_FILE_ENCRYPTION_ACCESS_LIMITS = "PublicFileAccessLimitsList";
	public final static String POLICY_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS = "AdditionalPublicStoragePathsList";
	public final static String POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE = "PrivateFileEncryptionEnum";
	public final static String POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC = "PublicFileEncryptionEnum";
	public final static String POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION = "PublicFileEncryptionMigrationEnum";
	public final static String POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST = "PublicFileEncryptionExcludeList";
	public final static String POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST = "PrivateFileEncryptionExcludeList";

	// Workmail policies
	public final static String POLICY_WORKMAIL_MAIL_DOMAIN = "MailDomain";
	public final static String POLICY_WORKMAIL_EXCHANGE_SERVER = "ExchangeServer";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES = "BackgroundServices";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY = "BackgroundServicesGateway";
    public final static String POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION
                                                                = "BackgroundServicesExpiration";

	/**
	 * Both separators go to String.split, so they are read as regular expressions.
	 */
	private static final String POLICY_DELIM = ";";
	private static final String POLICY_KEYVALUE_DELIM = "=";
	private static final String TAG = "PolicyParser";

	/**
	 * True only between the start and end of a Policies element; endElement writes to the map only
	 * while it is set.
	 */
	private boolean policiesNodeFound = false;
	private HashMap<String, String> mPolicyStringHash;
	private String mPolicyXML;
	/**
	 * Text gathered since the latest startElement; characters appends to it because one text node
	 * can arrive in several calls.
	 */
	private String tempValue = "";
	/**
	 * Name of the latest element started inside Policies, used by endElement as the map key.
	 */
	private String tempName = "";

	// Note: if a policy has no default value, then use an empty string.
	private String[] policyDefaults = {
			POLICY_AUTHENTICATION, VALUE_OFFLINE_ACCESS_PERMITTED,
			POLICY_MAX_OFFLINE_PERIOD, "72",
			POLICY_REAUTHENTICATION_PERIOD, "8", 
			POLICY_BLOCK_ROOTED_DEVICES, "true",
			POLICY_WIFI_ONLY, VALUE_FALSE,
			POLICY_REQUIRE_INTERNAL_NETWORK, VALUE_FALSE,
			POLICY_REQUIRE_DEVICE_ENCRYPTION, VALUE_FALSE, 
			POLICY_REQUIRE_DEVICE_PIN_OR_PASSWORD, VALUE_FALSE, 
			POLICY_REQUIRE_DEVICE_PATTERN, VALUE_FALSE, 
			POLICY_INTERNAL_WIFI_NETWORK, "",
			POLICY_UPGRADE_GRACE_PERIOD, "168", 
			POLICY_AUTH_FAILURES_BEFORE_LOCK, "5",
			POLICY_WIPE_DATA_ON_APP_LOCK, VALUE_FALSE,
			POLICY_ACTIVE_POLL_PERIOD, "60", 
			POLICY_ENCRYPTION_KEYS, VALUE_OFFLINE,
			POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE, VALUE_FILE_ENCRYPTION_APPLICATION,
			POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST, "",
			POLICY_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS, VALUE_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS,
			POLICY_FILE_ENCRYPTION_ACCESS_LIMITS, "",
			POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC, VALUE_SECURITY_GROUP,
			POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST, VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT,
			POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION, VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE,
			POLICY_SECURITY_GROUP, "",
			POLICY_CUT_AND_COPY, VALUE_SECURITY_GROUP,
			POLICY_DOCUMENT_EXCHANGE,VALUE_SECURITY_GROUP,
			POLICY_NETWORK_ACCESS, VALUE_NETWORK_ACCESS_BLOCKED,

			//*** DISABLE HARDWARE FEATURES - DEFAULT IS ALL DISABLED (BLOCKED) ***
			POLICY_DISABLE_CAMERA, VALUE_TRUE,
			POLICY_DISABLE_MICROPHONE, VALUE_TRUE,
			POLICY_DISABLE_LOCATION, VALUE_TRUE,
            POLICY_DISABLE_SMS, VALUE_TRUE,
            POLICY_DISABLE_SCREEN_CAPTURE, VALUE_TRUE,
            POLICY_DISABLE_SENSOR, VALUE_TRUE,

            //***** Logging *****
            POLICY_DISABLE_LOGGING, VALUE_FALSE,
            
            // Disable workmail by default
            POLICY_WORKMAIL_EXCHANGE_SERVER, "",
            POLICY_WORKMAIL_MAIL_DOMAIN, "",
            POLICY_WORKMAIL_BACKGROUND_SERVICES, "", // Default: no "stealth" background services
            POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION, "168", // Default: one week
            POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY, "" // Default: empty string
	};

	/**
	 * Seeds the map with each default name, preferring a stored preference value, then overlays
	 * the XML. Example: with WifiOnly=true in prefs and MaxOfflinePeriod=24 in the XML, the map
	 * ends with WifiOnly true, MaxOfflinePeriod 24 and every other default.
	 */
	public PolicyParser(SharedPreferences pref, String policy_xml) {
        mPolicyXML = policy_xml;
        mPolicyStringHash = new HashMap<String,String>();

        // Load defaults
		for (int i = 0; i < policyDefaults.length; i += 2) {
            String policy_name = policyDefaults[i];
            String currentSetValue = null;

            // A stored value overrides the built-in default, so values persisted by an earlier
            // parse carry over when this call gets empty XML.
            if (pref.contains(policy_name)) {
                currentSetValue = pref.getString(policy_name,VALUE_FALSE);
            }
            if (currentSetValue == null) {
                // policyDefaults alternates name and default value, so its length must stay even
                // or this index runs past the end.
                String default_value = policyDefaults[i+1];
                currentSetValue = default_value;
            }

            // put new policy into our policy map
            mPolicyStringHash.put(policy_name, currentSetValue);
        }

		// Prefs are written back only when XML was given; with null or empty XML the map holds
		// stored values and defaults but nothing is persisted.
		if (!TextUtils.isEmpty(mPolicyXML)) {
			parseDocument();

			// Persist it all to shared pref if we actually got xml
			SharedPreferences.Editor editor = pref.edit();
			// Every map entry is written, including names that came only from the XML and defaults
			// that were never stored before; apply commits in the background.
			for (String policy_name: mPolicyStringHash.keySet()) {
				editor.putString(policy_name,mPolicyStringHash.get(policy_name));
			}
			editor.apply();
		}
	}

	/**
	 * Like the other constructor but ignores stored preferences and persists nothing: the map is
	 * the defaults overlaid by the XML.
	 */
	public PolicyParser(String policy_xml) {
        mPolicyXML = policy_xml;
        mPolicyStringHash = new HashMap<String,String>();

        // Load defaults
		for (int i = 0; i < policyDefaults.length; i += 2) {
            String policy_name = policyDefaults[i];
			String default_value = policyDefaults[i+1];
            mPolicyStringHash.put(policy_name, default_value);
        }

		if (!TextUtils.isEmpty(mPolicyXML)) {
			parseDocument();
		}
	}

	/**
	 * Lists only the names in policyDefaults, in array order; names added from the XML or by
	 * addWrappedPolicies are not included.
	 */
	public ArrayList<String> getPolicyNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < policyDefaults.length; i += 2) {
			String policy_name = policyDefaults[i];
			names.add(policy_name);
		}
		return names;
	}

	/**
	 * Parses text like "WifiOnly=true;MaxOfflinePeriod=24" and puts each pair into the map,
	 * replacing earlier values. A segment is skipped unless splitting it on = gives exactly two
	 * parts, so "a", "a=" and "a=b=c" are all ignored.
	 */
	public void addWrappedPolicies(String policies)
	{
		String[] list = policies.split(POLICY_DELIM);
		if(list.length > 0) {
			for (String x : list) {
				String[] args = x.split(POLICY_KEYVALUE_DELIM);
				if (args.length == 2) {
					mPolicyStringHash.put(args[0], args[1]);
				}
			}
		}
	}

	/**
	 * Returns the live map, so changes the caller makes are seen by the getters.
	 */
	public HashMap<String, String> getHashMap() {
		return mPolicyStringHash;
	}

	public String getXML() {
		return mPolicyXML;
	}

	/**
	 * Runs the SAX parse with this object as handler. A parse or I/O error is printed and
	 * swallowed, leaving the defaults plus whatever entries were stored before the failure.
	 */
	private void parseDocument() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			// The string is encoded with the platform default charset before the parser reads it.
			InputStream xmlIn = new ByteArrayInputStream(mPolicyXML.getBytes());
			sp.parse(xmlIn, this);
		} 
		catch (SAXException se) {
			se.printStackTrace();
		} 
		catch (ParserConfigurationException pe) {
			pe.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	// External entities and DTDs resolve to empty content instead of being loaded.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	public void printPolicies() {
		Log.v(TAG, "Policies found "+mPolicyStringHash.size()+".");
		for (String key : mPolicyStringHash.keySet()) {
			Log.v(TAG, key+", "+mPolicyStringHash.get(key));
		}
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		// Clearing here drops whitespace gathered after the previous end tag, so it does not leak
		// into the next element's value.
		tempValue = ""; // Always initialize

		if (policiesNodeFound) {
			tempName = qName;
			tempValue = "";
		}

		// The flag is set after the check above, so the Policies element itself never becomes
		// tempName.
		if (qName.equalsIgnoreCase("Policies")) {
			policiesNodeFound = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
		throws SAXException {
        // Concatenates because a single text node may be delivered across several calls.
        tempValue += new String(ch, start, length);	
    }

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

        // Clearing the flag before the store below keeps the closing Policies tag from writing
        // tempName again. Example: <Policies><WifiOnly>true</WifiOnly></Policies> stores
        // WifiOnly=true once, at </WifiOnly>.
        if (qName.equalsIgnoreCase("Policies")) {
            policiesNodeFound = false;
        }

		if (policiesNodeFound) {
			mPolicyStringHash.put(tempName, tempValue);
		}
    }
	
	/**
	 * A missing key and a value Integer.valueOf rejects both give 0: "72" yields 72, while "abc"
	 * or " 72" yields 0 and logs an error.
	 */
	public int getInt(String key){
		String value = mPolicyStringHash.get(key);
		int ival = 0;
		if (value != null) {
			try {
				ival = Integer.valueOf(value);
			}
			catch (NumberFormatException ne) {
				Log.e(TAG,"ERROR : trying to read " + key + " as an integer, value = " + value);
			}
		}
		return ival;
	}

	public String getString(String key) {
		return mPolicyStringHash.get(key);
	}

	/**
	 * Only the text false, in any letter case, gives false; any other value, including true, empty
	 * text or a missing key, gives true.
	 */
	public boolean getBoolean(String key){
		return !VALUE_FALSE.equalsIgnoreCase(mPolicyStringHash.get(key));
	}

	/**
	 * Returns null rather than an empty array when the key is missing or its value is empty. The
	 * delimiter is a regular expression and the pieces are not trimmed: splitting the default
	 * public exclusion list on "," gives "^Alarms/", " ^DCIM" and so on.
	 */
	public String[] getList(String key, String string_delimiter) {
		String tmp = mPolicyStringHash.get(key);
		String[] toReturn = null;

		if (tmp != null) {
			if (tmp.length() > 0) {
				toReturn = tmp.split(string_delimiter);
			}
		}
		return toReturn;
	}
}
