/*
 * Wraps one shared, writable SQLite database holding stores (profiles), a settings row, gateways,
 * beacons, published app and folder lists, data-service accounts with their cached file listings,
 * device-management records and managed-app state, and offers typed reads and writes over it.
 * Callers get the single instance from obtainProfileDatabase and return it through
 * releaseProfileDatabase; a reference count keeps the handle open while anyone holds it, and every
 * other method assumes it is open. Most list reads hand back a Cursor the caller must close, while
 * scalar getters close their own cursor and fall back to -1, 0, null, empty text or false when no
 * row matches. Several writes are upserts (update, then insert when nothing changed), and
 * multi-step file-list changes run in a transaction so a failure rolls the whole step back.
 */
package com.pelvaro.client.profilemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import app.profile.migration.DatabaseHelper;

import com.pelvaro.MAM.Android.ManagedAppHelper.CtxClipboardData;
import com.pelvaro.client.Platform;
import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.Util;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.data.DataAccount;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementEndpoints;
import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.client.deliveryservices.parser.Resource;
import com.pelvaro.client.deliveryservices.servicerecord.parser.GatewayInfo;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.io.net.ip.CtxNetworkInterface;
import com.pelvaro.client.widget.WidgetProvider;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * ProfileDatabase is a class providing low-level access to the user profile/settings database: stores, settings,
 * gateways, beacons, application lists, mobile application management and device management data.
 */
public class ProfileDatabase extends HDXProfileDatabase {

    /**
     * Set from Platform.isTabletDevice each time the database is opened and read by
     * getAppsAndFoldersForPath to decide whether folders sort before or after applications; being
     * static, it reflects the context of the most recent open.
     */
    static boolean m_isTabletDevice;

    // Generic
    private static final String TAG = "ProfileDatabase";

    // Database
    public static final String STORES_TABLE = "UnifiedStoresTable";
    public static final String SETTINGS_TABLE = "UnifiedSettingsTable";
    public static final String APPLIST_TABLE = "AppListTable";
    public static final String GATEWAYS_TABLE = "GatewaysTable";
    public static final String BEACONS_TABLE = "BeaconTable";
    // MAM table
    public static final String MAM_TABLE = "MobileAppManagement";
    public static final String MAM_CLIPBOARD_TABLE = "MobileAppClipboard";
    /**
     * Package-private, unlike most table names here; its rows are keyed by ProfileId and carry the
     * store token, cookies, URL rewriter, network location, random numbers and offline-auth flag
     * that setMAMCookiesColumns and the setters after it write.
     */
    static final String MAM_COOKIES_TABLE = "MobileAppCookies";
    // Installed MAM's signatures
    public static final String MAM_INSTALLED_SIGNATURES_TABLE = "MobileInstalledAppSignatures";
    // Updates MAM's signatures
    public static final String MAM_SIGNATURES_TABLE = "MobileAppSignatures";
    // MAM scheduler table
    public static final String MAM_INSTALLER_TABLE = "maminstallertable";
    /**
     * The offline-keys table declares no key; a vault is found by profileID plus vaultName only
     * through the where clauses below, so a second insert for the same pair adds a second row
     * instead of replacing the first.
     */
    static final String MAM_OFFLINE_KEYS_TABLE = "MobileOfflineKeys";

    /**
     * One row per registered profile, linked to the stores table through its own _id column
     * (COLUMN_PROFILEID), with the device-management id as the primary key.
     */
    public static final String DEVICE_MANAGEMENT_TABLE = "DeviceManagementTable";

    // Data Account Table
    public static final String DATA_ACCOUNT_TABLE = "DataAccountTable";

    // Data List Table
    public static final String DATA_LIST_TABLE = "DataListTable";

    // Data Search Table
    public static final String DATA_SEARCH_TABLE = "DataSearchTable";

    // Data Device Table
    public static final String DATA_DEVICE_TABLE = "DataDeviceTable";

    // General settings table columns
    public static final String COLUMN_AUDIO = "audio";
    public static final String COLUMN_CLIPBOARD_ACCESS = "clipboardAccess";
    public static final String COLUMN_SDCARD_ACCESSLEVEL = "sdCardAccessLevel";
    public static final String COLUMN_SCREEN_ORIENTATION = "screenOrientation";
    public static final String COLUMN_SESSION_RESOLUTION = "sessionResolution";
    public static final String COLUMN_KEEP_DISPLAY_ON = "keepDisplayOn";
    public static final String COLUMN_ASK_BEFORE_EXITING = "askBeforeExiting";
    /**
     * Holds one of the SSLSDK_TLSV_ values; getSSLSDKSettingsTlsv returns 0, which is none of
     * them, when the settings table has no row.
     */
    public static final String COLUMN_SSLSDK_TLSV = "sslsdk";

    // UnifiedStore table columns
    public static final String COLUMN_COOKIES = "NscAaacCookie";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_USING_SMARTCARD_AUTH = "usingSmartCardAuth";
    /**
     * Written as the negation of bAutoDetecting when a profile is created and read back by
     * isConfigurationCompleted, which treats only a stored 1 as true.
     */
    public static final String COLUMN_FULLY_CONFIGURED = "ConfigCompleted";
    public static final String COLUMN_USE_RSA_SOFTTOKEN = "useRSAToken";
    /**
     * Holds a GatewayID from the gateways table, or DEFAULT_GATEWAY_ID (-1) when the store has no
     * default gateway; getGatewayCursor and both default-gateway lookups test for -1 before
     * querying the gateways table.
     */
    public static final String COLUMN_DEFAULT_GATEWAY = "DefaultGatewayId";

    // Mobile Application Management table columns
    public static final String COLUMN_MAM_PROFILEID = "profileID";
    /**
     * Primary key of the managed-app table, and also the package column of both signature tables,
     * which is why the signature queries and deletes reuse this name.
     */
    public static final String COLUMN_MAM_PACKAGE = "appPackageName";
    public static final String COLUMN_MAM_PKGID = "packageID";
    public static final String COLUMN_MAM_POLICIES = "policies";
    public static final String COLUMN_MAM_POLICYTIME = "policyTime";
    public static final String COLUMN_MAM_SIGNATURE = "Signature";
    public static final String COLUMN_MAM_SIGNATURE_HASH = "SignatureHash";
    public static final String COLUMN_MAM_UPDATEAVAIL = "UpdateAvail";
    public static final String COLUMN_MAM_UPDATEAVAILTIME = "UpdateAvailTime";
    public static final String COLUMN_MAM_LAST_STATE_CHECK_TIME = "LastCheckTime";
    public static final String COLUMN_MAM_LAST_APP_LAUNCH_TIME = "LastAppLaunchTime";
    public static final String COLUMN_MAM_APP_LOCKED_REASON = "LockedReason";
    /**
     * The three secret column names are reused in the offline-keys table, where they sit next to
     * profileID and vaultName and hold one vault's keys instead of one package's.
     */
    public static final String COLUMN_MAM_APP_SECRET1 = "Secret1";
    public static final String COLUMN_MAM_APP_SECRET2 = "Secret2";
    public static final String COLUMN_MAM_APP_GENERALSECRET = "GeneralSecret";
    public static final String COLUMN_MAM_APP_STATE = "AppState";
    public static final String COLUMN_MAM_VAULT_NAME = "vaultName";
    // Mobile Application Clipboard table columns
    public static final String COLUMN_SECURITY_GROUP = "SecurityGroup";
    /**
     * Columns of the clipboard table, which holds at most one row after each copy because
     * insertMAMClipboardInfo deletes every row before inserting the new one.
     */
    public static final String COLUMN_CLIPDATA = "ClipData";
    public static final String COLUMN_CLIPTEXT = "ClipText";
    public static final String COLUMN_TIMESTAMP = "Timestamp";

    // Mobile Application List table columns
    public static final String COLUMN_APPLIST_ID = "_id";
    /**
     * 1 for folder rows written by insertFolder, 0 for applications; the list and search queries
     * filter or sort on it, so every insert here sets it explicitly rather than leaving it NULL.
     */
    public static final String COLUMN_APPLIST_ISFOLDER = "isfolder";
    public static final String COLUMN_APPLIST_INNAME = "inName";
    public static final String COLUMN_APPLIST_FNAME = "fName";
    public static final String COLUMN_APPLIST_DESCRIPTION = "description";
    public static final String COLUMN_APPLIST_FOLDERPATH = "folderPath";
    public static final String COLUMN_APPLIST_SEQ = "sequence";
    public static final String COLUMN_APPLIST_FAVORITE = "favorite";
    public static final String COLUMN_APPLIST_FEATURED = "featured";
    public static final String COLUMN_APPLIST_MOBILE = "mobile";
    public static final String COLUMN_APPLIST_ISCONTENT = "isContent";
    public static final String COLUMN_APPLIST_CONTENTADDRESS = "contentAddress";
    public static final String COLUMN_APPLIST_UNIKEY = "unikey";
    /**
     * Holds the supported extensions joined with commas through Util.convertArrayListToString;
     * getApplicationByExtension matches an extension only where a comma stands on both sides of it
     * in the stored text.
     */
    public static final String COLUMN_APPLIST_FEXTENSIONS = "fileExtension";
    /**
     * Declared as text in the schema; inserts put the integer 1, which a text column stores as the
     * text '1', and the icon and resource queries compare it with the bound string "1".
     */
    public static final String COLUMN_APPLIST_DS_ISDSAPP = "isDsApp";
    public static final String COLUMN_APPLIST_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_APPLIST_DS_IMAGEURL = "dsImageUrl";
    public static final String COLUMN_APPLIST_DS_LAUNCHURL = "dsLaunchUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTIONURL = "dsSubscriptionUrl";
    /**
     * Written from the resource on insert and update, overwritten by updateDsSubscriptionInfo and
     * setFavoriteStatus, and read by getAppListState, which turns a NULL into "".
     */
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS = "DSSubscriptionStatus";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_ID = "DsSubscriptionId";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION = "DsSubscriptionIndex";
    public static final String COLUMN_APPLIST_ICON = "icon";
    public static final String COLUMN_APPLIST_SCREENSHOT = "screenshot";
    public static final String COLUMN_APPLIST_PROFILE_ID = "ProfileId";
    public static final String COLUMN_APPLIST_APPISDESKTOP = "appIsDesktop";
    public static final String COLUMN_APPLIST_DS_RESOURCEDETAILSURL = "dsResourceDetailsURL";
    public static final String COLUMN_APPLIST_DS_RESOURCETYPE = "resourcetype";
    public static final String COLUMN_APPLIST_DS_MACHINEPOWEROFFURL = "dsMachinePowerOffUrl";
    public static final String COLUMN_APPLIST_DS_CLIENTTYPES = "dsClientTypes";
    public static final String COLUMN_APPLIST_DS_KEYWORDS = "dsKeywords";
    public static final String COLUMN_APPLIST_DS_ISENABLED = "dsIsEnabled";
    public static final String COLUMN_APPLIST_DS_ISWORKFLOWENABLED = "dsIsWorkFlowEnabled";
    public static final String COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION = "dsIsWorkFlowWithoutClientInteraction";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL = "dsSubscriptionQuestionUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_REASON = "dsSubscriptionReason";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON = "dsSubscriptionResponseReason";
    public static final String COLUMN_APPLIST_SSO = "isSSOEnabled";
    public static final String COLUMN_APPLIST_PRELAUNCH_SERVICEURL = "preLaunchServiceURL";
    public static final String COLUMN_APPLIST_VPN = "isVPNRequired";
    /**
     * Set to 1 by addResourceProperties only for resources of application type
     * AppTypeMobileAndroid, and to 0 for every other type.
     */
    public static final String COLUMN_APPLIST_MAM_ISMAMAPP = "isMAMApp";
    public static final String COLUMN_APPLIST_MAM_DOWNLOAD_URL = "appDownloadUrl";
    public static final String COLUMN_APPLIST_MAM_PUBLIC_STORE_URL = "publicStoreUrl";
    public static final String COLUMN_APPLIST_MAM_PKGID = "mampkgId";
    public static final String COLUMN_APPLIST_MAM_PACKAGE = "mamPackage";
    public static final String COLUMN_APPLIST_MAM_POLICIES = "mampolicies";
    public static final String COLUMN_APPLIST_MDX_CERTIFICATE_HASH = "mdxCertificateHash";
    public static final String COLUMN_APPLIST_MDX_APPLICATION_TYPE = "mdxApplicationType";
    // Gateways table columns
    public static final String COLUMN_ADDRESS = "hostName";
    /**
     * Integer primary key, so it is the row id insertGatewayEntry returns and the value a store's
     * DefaultGatewayId points at.
     */
    public static final String COLUMN_GATEWAY_ID = "GatewayID";
    public static final String COLUMN_GATEWAY_PROFILEID = "GatewayProfileID";
    public static final String COLUMN_GATEWAY_NAME = "GatewayName";
    /**
     * createGatewayInfoObjectFromCursor understands only 1, 2 and 3 here; any other stored value
     * makes it return null.
     */
    public static final String COLUMN_GATEWAY_AUTH = "GatewayAuth";
    /**
     * Stored as the ordinal of UrlRewriter.UrlRewriteMode, so the meaning of existing rows depends
     * on the order of that enum's constants.
     */
    public static final String COLUMN_GATEWAY_REWRITE_MODE = "GatewayRewriteMode";
    /**
     * createGatewayInfoObjectFromCursor maps 0, 1 and 2 to edition names; other values produce no
     * GatewayInfo.
     */
    public static final String COLUMN_GATEWAY_EDITION = "GatewayEdition";
    public static final String COLUMN_GATEWAY_ADDRESS = "GatewayAddress";
    public static final String COLUMN_USE_AG = "useAg";
    public static final String COLUMN_AG_AUTH = "agAuth";
    public static final String COLUMN_AG_TYPE = "agType";

    // Beacon table columns
    public static final String COLUMN_BEACON_ID = "BeaconID";
    public static final String COLUMN_BEACON_PROFILEID = "BeaconProfileID";
    /**
     * Holds one BEACON_TYPE_ value; getAllBeaconsForProfile compares it for equality, so passing
     * BEACON_TYPE_ALL finds only rows stored with type 2.
     */
    public static final String COLUMN_BEACON_TYPE = "BeaconType";
    public static final String COLUMN_BEACON_ADDRESS = "BeaconAddress";

    // General Settings table columns
    public static final String COLUMN_KBD_MAP = "keyboardmap";
    public static final String COLUMN_ENABLE_KBD = "enableExtendedKeyboard";
    public static final String COLUMN_LOCALIME = "localIME";
    public static final String COLUMN_PREDICTIVETEXT = "predictiveText";

    // Unified Stores table columns
    public static final String COLUMN_PROFILEID = "_id";
    public static final String COLUMN_PROFILENAME = "profileName";
    public static final String COLUMN_USERNAME = "userName";
    /**
     * Filled by initialiseProfileValues with a random number from 1 to Integer.MAX_VALUE, which
     * can never equal RESERVED_SHORTCUT_COOKIE_VALUE.
     */
    public static final String COLUMN_SHORTCUT_COOKIE = "shortcutCookie";
    /**
     * Password bytes as passed in, with the IV type kept in the next column; removePassword and
     * clearLoginCredentials set it to NULL.
     */
    public static final String COLUMN_PASSWORD = "cipherpassword";
    public static final String COLUMN_PASSWORD_IV_TYPE = "passwordIV";
    /**
     * Holds the ordinal of the StoreInformationSource passed in, used by the gateways and beacons
     * tables rather than by the stores table itself.
     */
    public static final String COLUMN_PROVISIONING_SOURCE = "ProvisioningSource";
    public static final String COLUMN_SERVICE_RECORD_ID = "serviceRecordId";
    public static final String COLUMN_RESOURCE_ADDRESS = "ResourceAddress";
    /**
     * Holds one of the PROFILE_TYPE_ values; getProfileType reads -1 (no row) as PROFILE_TYPE_PNA.
     */
    public static final String COLUMN_PROFILETYPE = "ProfileType";
    /**
     * 0 until setSafeToReadCachedAppData(true) stores 1; getSafeToReadCachedAppData treats 0 and a
     * missing row alike.
     */
    public static final String COLUMN_SAFE_READ_APPLIST = "safeReadApplist";
    public static final String COLUMN_PASSWORD_ALLOWSAVE = "passwordAllowSave";
    /**
     * Same text as COLUMN_APPLIST_PROFILE_ID; SQLite matches column names without regard to case,
     * so it also addresses the profileID column of the managed-app table in
     * removeAllMAMApplicationsForProfile.
     */
    public static final String COLUMN_PROFILE_ID = "ProfileId";

    /**
     * The managed-app and installer tables use the same four column texts here (fname, icon,
     * dsResourceId, downloadUrl), so the COLUMN_MAM_ and COLUMN_MAM_INSTALLER_ constants for them
     * are interchangeable.
     */
    public static final String COLUMN_MAM_FNAME = "fname";
    public static final String COLUMN_MAM_ICON = "icon";
    public static final String COLUMN_MAM_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_MAM_DOWNLOAD_URL = "downloadUrl";

    /**
     * Holds the package id from the store, while the installer table's key is the package name in
     * COLUMN_MAM_INSTALLER_PACKAGE.
     */
    public static final String COLUMN_MAM_INSTALLER_PKGID = "mamPkgGUID";
    public static final String COLUMN_MAM_INSTALLER_PROFILEID = "mamprofileID";
    public static final String COLUMN_MAM_INSTALLER_INSTALLSTATE = "maminstallState";
    public static final String COLUMN_MAM_INSTALLER_PACKAGE = "mampkgname";
    public static final String COLUMN_MAM_INSTALLER_APKNAME = "mamapkPath";
    public static final String COLUMN_MAM_INSTALLER_TMPFILEPATH = "mamTmpFilePath";
    public static final String COLUMN_MAM_INSTALLER_FNAME = "fname";
    public static final String COLUMN_MAM_INSTALLER_ICON = "icon";
    public static final String COLUMN_MAM_INSTALLER_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_MAM_INSTALLER_DOWNLOAD_URL = "downloadUrl";

    /**
     * Generated shortcut cookies start at 1, so a stored cookie never collides with this reserved
     * value.
     */
    public static final int RESERVED_SHORTCUT_COOKIE_VALUE = -1;
    /**
     * The value getIntFromColumnByColumn returns when no row matches; getProfileType replaces it
     * with PROFILE_TYPE_PNA.
     */
    public static final int INVALID = -1;
    public static final int INVALID_PROFILE_ID = -1;
    public static final int INVALID_DEVICE_MANAGEMENT_ID = -1;
    /**
     * A long, so getNonWIProfilesWithServerHost compares an int profile id with it after widening;
     * -1 matches -1L.
     */
    public static final long INVALID_ROW_ID = -1L;
    public static final String INVALID_PKG_ID = "invalid";
    /**
     * Means that no default gateway is set, not a gateway id; getGatewayCursor returns null
     * instead of querying for it.
     */
    public static final int DEFAULT_GATEWAY_ID = -1;
    /**
     * findNonWIRowId and getNonWIProfilesWithServerHost skip both PROFILE_TYPE_WI and
     * PROFILE_TYPE_WEBUI, while isDsAccount counts types 2 and 4 as store accounts.
     */
    public static final int PROFILE_TYPE_PNA = 0;
    public static final int PROFILE_TYPE_WI = 1;
    public static final int PROFILE_TYPE_STOREFRONT = 2;
    public static final int PROFILE_TYPE_AGPNA = 3;
    public static final int PROFILE_TYPE_AGDS = 4;
    public static final int PROFILE_TYPE_WEBUI = 5;

    public static final int DELIVERY_SERVICE_TYPE_NA = 0;
    public static final int WEB_INTERFACE_TYPE_NA = 0;
    public static final int WEB_INTERFACE_TYPE_XENAPP = 1;
    public static final int WEB_INTERFACE_TYPE_XENDESKTOP = 2;

    public static final int FAVORITE_APP_MOBILEFRIENDLY = 1;
    public static final int FAVORITE_APP_NOTMOBILEFRIENDLY = 0;

    public static final int PASSWORD_SAVE_DISALLOWED = 0;
    public static final int PASSWORD_SAVE_ALLOWED = 1;

    public static final int BEACON_TYPE_INTERNAL = 0;
    public static final int BEACON_TYPE_EXTERNAL = 1;
    public static final int BEACON_TYPE_ALL = 2;

    public static final int APP_STATE_DISABLED = 0;
    public static final int APP_STATE_ENABLED = 1;

    public static final int ISNOT_MAM_APP_ = 0;
    public static final int IS_MAM_APP = 1;

    // MAM application install states
    public static final int MAM_APP_DEFAULT = 0;
    /**
     * Install states of the installer table; getMAMCursorInstalling selects rows in
     * MAM_APP_INSTALLING, and updateInstallStateMAM and updateMAMInstallerAppState move a package
     * between states.
     */
    public static final int MAM_APP_DOWNLOADING = 1;
    public static final int MAM_APP_DOWNLOADED = 2;
    public static final int MAM_APP_INSTALLING = 3;
    public static final int MAM_APP_INSTALLED = 4;

    // Settings values
    public static final int AUDIO_DISABLED = 0;
    public static final int AUDIO_ENABLE_PLAYBACK_ONLY = 1;
    public static final int AUDIO_ENABLE_ALL = 2;
    public static final int CLIPBOARD_ACCESS_DISABLED = 0;
    public static final int CLIPBOARD_ACCESS_ENABLED = 1;
    public static final int LOCALIME_DISABLED = 0;
    public static final int LOCALIME_ENABLED = 1;
    public static final int PREDICTIVETEXT_DISABLED = 0;
    public static final int PREDICTIVETEXT_ENABLED = 1;
    public static final int ORIENTATION_AUTO = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
    public static final int RESOLUTION_FROM_SERVER = 0;
    public static final int RESOLUTION_FIT_TO_SCREEN = 1;
    public static final int RESOLUTION_0_5_X = 2;
    public static final int RESOLUTION_FOR_METRO_APPS = 3;
    public static final int SDCARD_ACCESS_LEVEL_NONE = 0;
    public static final int SDCARD_ACCESS_LEVEL_FULL = 1;
    public static final int SDCARD_ACCESS_LEVEL_READONLY = 2;
    /**
     * Distinct powers of two; initialiseSettingsValues writes only SSLSDK_TLSV_DEFAULT.
     */
    public static final int SSLSDK_TLSV_DEFAULT = 2;
    public static final int SSLSDK_TLSV_TLS11 = 4;
    public static final int SSLSDK_TLSV_TLS12 = 8;

    /**
     * Only the starting capacity of the StringBuilders used for where clauses; a longer clause
     * still grows the builder.
     */
    private static final int QUERY_STRING_BUILDER_INITIAL_SIZE = 256;

    // Mobile Application Cookies Table Columns
    public static final String COLUMN_NETWORK_LOCATION = "NetworkLocation";
    /**
     * Holds the value of CtxNetworkInterface.getActiveInterfaceHash when a location was stored, or
     * -2 when setMAMNetworkLocation was given null; getMAMNetworkLocationHash returns 0 when the
     * profile has no row.
     */
    public static final String COLUMN_NETWORK_LOCATION_HASH = "NetworkLocationHash";
    public static final String COLUMN_STOREFRONT_TOKEN = "StorefrontToken";
    public static final String COLUMN_RESOURCES_TOKEN = "ResourcesToken";
    public static final String COLUMN_USING_AG = "UsingAG";
    public static final String COLUMN_URL_REWRITER = "UrlRewriter";
    public static final String COLUMN_UPDATE_TIME = "Updated";
    /**
     * The two random-number columns are written together by
     * setEncryptedRandomNumbersForOfflineMAMAuth, start at 0 from insertMAMAuthInfo, and are left
     * alone by clearMAMAuthInfo.
     */
    public static final String COLUMN_RANDOM_NUMBER = "RandomNumber";
    public static final String COLUMN_ENCRYPTED_RANDOM_NUMBER = "EncryptedRandomNumber";
    /**
     * 0 or 1; insertMAMAuthInfo and clearMAMAuthInfo both reset it to 0.
     */
    public static final String COLUMN_OFFLINE_AUTH = "OfflineAuth";

    /**
     * Integer primary key, so the row id insertProfileForDeviceManagement returns is this
     * device-management id used by every device getter and setter.
     */
    public static final String COLUMN_DEVICE_MANAGEMENT_ID = "_deviceMgmtId";
    public static final String COLUMN_DEVICE_TOKEN = "DeviceToken";
    public static final String COLUMN_DEVICE_ID = "DeviceId";
    public static final String COLUMN_DEVICE_NAME = "DeviceName";
    public static final String COLUMN_DEVICE_TYPE = "DeviceType";
    public static final String COLUMN_DEVICE_MODEL = "DeviceModel";
    public static final String COLUMN_DEVICE_OS_VERSION = "DeviceOSVersion";
    public static final String COLUMN_DEVICE_MOBILE_ID = "DeviceMobileIdentity";
    public static final String COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS = "DeviceManagementEndpointAddress";
    public static final String COLUMN_POLICY_SERVICE_ADDRESS = "PolicyServiceAddress";
    public static final String COLUMN_STA_TICKET_SERVICE_ADDRESS = "STATicketServiceAddress";
    public static final String COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS = "KeyManagementServiceAddress";
    public static final String COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS = "SharefileTokenServiceAddress";
    /**
     * Holds a DeviceAndAppStateResult.DeviceState ordinal, starting as the ordinal of Unknown.
     */
    public static final String COLUMN_DEVICE_STATE = "DeviceState";
    /**
     * DEVICE_NOT_CHECKED (-1) from creation until setDeviceState stores the current time in
     * milliseconds.
     */
    public static final String COLUMN_DEVICE_LAST_CHECK_TIME = "DeviceLastCheckTime";

    // Data Accounts Table
    public static final String COLUMN_DATA_ACCOUNT_ID = "_id";
    public static final String COLUMN_DATA_ACCOUNT_PROFILE_ID = "profileId";
    public static final String COLUMN_DATA_ACCOUNT_USERNAME = "uname";
    public static final String COLUMN_DATA_ACCOUNT_PASSWORD = "passwd";
    public static final String COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE = "passwdIv";
    public static final String COLUMN_DATA_ACCOUNT_SUBDOMAIN = "subdomain";
    public static final String COLUMN_DATA_ACCOUNT_DEVICE_ID = "deviceId";
    public static final String COLUMN_DATA_ACCOUNT_USER_ID = "userId";
    public static final String COLUMN_DATA_ACCOUNT_ENCAUTH = "encauth";
    public static final String COLUMN_DATA_ACCOUNT_IS_SSO = "isSSO";
    /**
     * An empty token means no successful sign-in is on record: isLastDataLoginSuccessful tests it,
     * and both invalidate methods blank it.
     */
    public static final String COLUMN_DATA_ACCOUNT_AUTH_TOKEN = "authToken";
    public static final String COLUMN_DATA_ACCOUNT_SAML_TOKEN = "samlToken";
    public static final String COLUMN_DATA_ACCOUNT_SAML_IV_TYPE = "samlTokenIv";
    /**
     * Timestamp and expiry are stored as text and turned back into numbers by parseDataLong, which
     * yields 0 for empty or non-numeric text.
     */
    public static final String COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP = "samlTimestamp";
    public static final String COLUMN_DATA_ACCOUNT_SAML_EXPIRY = "samlTokenExpiry";
    public static final String COLUMN_DATA_ACCOUNT_SSO_APP_URL = "ssoAppUrl";
    public static final String COLUMN_DATA_ACCOUNT_USER_FIRSTNAME = "fname";
    public static final String COLUMN_DATA_ACCOUNT_USER_LASTNAME = "lname";

    // Data List Table
    public static final String COLUMN_DATA_LIST_ID = "_id";
    public static final String COLUMN_DATA_LIST_ACCOUNT_ID = "accountId";
    public static final String COLUMN_DATA_LIST_FILE_NAME = "fileName";
    public static final String COLUMN_DATA_LIST_DISPLAY_NAME = "displayName";
    public static final String COLUMN_DATA_LIST_FILE_PATH = "filePath";
    public static final String COLUMN_DATA_LIST_FILE_TYPE = "fileType";
    /**
     * "root" for the server's top-level folders and "" for the virtual Downloads folder; the
     * home-level and listing queries select on it.
     */
    public static final String COLUMN_DATA_LIST_PARENT_ID = "parentId";
    public static final String COLUMN_DATA_LIST_GRAND_PARENT_ID = "grandParentId";
    /**
     * The offline mark: rows with 1 survive makeSpaceForDataAccount, the stale sweep in
     * insertDataItems and deleteNonFavorites.
     */
    public static final String COLUMN_DATA_LIST_IS_FAVORITE = "isFavorite";
    public static final String COLUMN_DATA_LIST_IS_DIR = "isDir";
    public static final String COLUMN_DATA_LIST_MD5 = "mdfive";
    public static final String COLUMN_DATA_LIST_CREATION_DATE = "creationDate";
    public static final String COLUMN_DATA_LIST_FILE_SIZE = "fileSize";
    public static final String COLUMN_DATA_LIST_CAN_DOWNLOAD = "canDownload";
    public static final String COLUMN_DATA_LIST_CAN_UPLOAD = "canUpload";
    /**
     * A bit set built from the DATA_FLAG_ constants; files are always written with 0, folders with
     * their dataFlag plus any bits carried over.
     */
    public static final String COLUMN_DATA_LIST_FLAG = "fileFlags";
    public static final String COLUMN_DATA_LIST_PROGENY_EDIT_DATE = "progenyeditdate";
    public static final String COLUMN_DATA_LIST_CAN_VIEW = "canView";
    public static final String COLUMN_DATA_LIST_CAN_DELETE = "canDelete";
    public static final String COLUMN_DATA_LIST_CREATOR_NAME = "creatorName";
    public static final String COLUMN_DATA_LIST_CREATOR_LNAME = "creatorLName";
    public static final String COLUMN_DATA_LIST_CREATOR_FNAME = "creatorFName";
    public static final String COLUMN_DATA_LIST_IS_OWNER = "isOwner";
    public static final String COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS = "canManagePermissions";
    public static final String COLUMN_DATA_LIST_FILE_COUNT = "fileCount";
    public static final String COLUMN_DATA_LIST_STREAM_ID = "streamId";

    // Data Device Table
    public static final String COLUMN_DATA_DEVICE_ID = "_id";
    public static final String COLUMN_DATA_DEVICE_USERNAME = "uname";
    public static final String COLUMN_DATA_DEVICE_SUBDOMAIN = "subdomain";

    // Device state has not been checked yet
    private static final int DEVICE_NOT_CHECKED = -1;
    /** Keeps the single reference to the database once an instance is obtained */
    private static ProfileDatabase m_instance = null;

    /** m_dbHelper holds the reference to the open database helper. */
    private static DatabaseHelper m_dbHelper;

    /**
     * Counts obtainProfileDatabase calls not yet matched by releaseProfileDatabase; only those two
     * synchronized static methods touch it, and the database closes when it returns to 0.
     */
    private static int m_refCount = 0;

    /**
     * Context given to open, kept so setMAMNetworkLocation can pass it to
     * CtxNetworkInterface.getActiveInterfaceHash.
     */
    private Context m_context;
    /**
     * The writable handle every query and write in the class uses; it is closed in close() once
     * the last reference is released.
     */
    private SQLiteDatabase m_db;

    // Table create statements (core/dynamic variants)
    static final String CREATE_SETTINGS_TABLE_CORE = "(" + COLUMN_ENABLE_KBD + " integer, " + COLUMN_KBD_MAP
            + " long, " + COLUMN_SDCARD_ACCESSLEVEL + " integer, " + COLUMN_SCREEN_ORIENTATION + " integer, "
            + COLUMN_SESSION_RESOLUTION + " integer, " + COLUMN_KEEP_DISPLAY_ON + " integer, " + COLUMN_ASK_BEFORE_EXITING
            + " integer, " + COLUMN_AUDIO + " integer, " + COLUMN_SSLSDK_TLSV + " integer, " + COLUMN_CLIPBOARD_ACCESS
            + " integer, " + COLUMN_LOCALIME + " integer, " + COLUMN_PREDICTIVETEXT + " integer);";

    /**
     * The settings table has no key and no profile column, so its row is shared by all stores:
     * createProfileEntry inserts one when the stores table is empty, and setSdCardAccessLevel
     * updates it without a where clause.
     */
    static final String CREATE_SETTINGS_TABLE = "create table if not exists " + SETTINGS_TABLE
            + CREATE_SETTINGS_TABLE_CORE;

    static final String DROP_SETTINGS_TABLE = "drop table if exists " + SETTINGS_TABLE;

    /**
     * _id is the integer primary key and becomes the profile id every other table refers to;
     * hostName holds the server address with backslashes turned into slashes. profileName is not
     * null and unique, so inserting a duplicate name makes insert return -1.
     */
    static final String CREATE_STORES_TABLE =
            "create table if not exists " + STORES_TABLE + "(" + COLUMN_PROFILEID + " integer primary key,"
                    + COLUMN_PROFILENAME + " text not null unique, " + COLUMN_PROFILETYPE + " integer, "
                    + COLUMN_USERNAME + " text, " + COLUMN_DOMAIN + " text, " + COLUMN_ADDRESS + " text, "
                    + COLUMN_SHORTCUT_COOKIE + " integer, " + COLUMN_SAFE_READ_APPLIST + " integer, " + COLUMN_PASSWORD
                    + " blob, " + COLUMN_PASSWORD_IV_TYPE + " integer, " + COLUMN_PASSWORD_ALLOWSAVE + " integer, "
                    + COLUMN_DEFAULT_GATEWAY + " integer, "
                    + COLUMN_USE_RSA_SOFTTOKEN + " integer, " + COLUMN_SERVICE_RECORD_ID + " text, "
                    + COLUMN_RESOURCE_ADDRESS + " text, "
                    + COLUMN_USING_SMARTCARD_AUTH + " integer, "
                    + COLUMN_FULLY_CONFIGURED + " integer);";

    /**
     * Holds applications and folders of every profile, told apart by isfolder; the _id primary key
     * is the app row id the update methods take, and only the ProfileId column ties a row to its
     * store.
     */
    static final String CREATE_APP_LIST_TABLE = "create table if not exists " + APPLIST_TABLE + "("
            + COLUMN_APPLIST_ID + " integer primary key, " + COLUMN_APPLIST_PROFILE_ID + " integer, "
            + COLUMN_APPLIST_ISFOLDER + " integer, " + COLUMN_APPLIST_INNAME + " text, " + COLUMN_APPLIST_FNAME
            + " text, " + COLUMN_APPLIST_DESCRIPTION + " text, " + COLUMN_APPLIST_FOLDERPATH + " text, "
            + COLUMN_APPLIST_FAVORITE + " integer, " + COLUMN_APPLIST_FEATURED + " integer, " + COLUMN_APPLIST_MOBILE
            + " integer, " + COLUMN_APPLIST_UNIKEY + " integer, " + COLUMN_APPLIST_ICON + " blob, "
            + COLUMN_APPLIST_SCREENSHOT + " blob, " + COLUMN_APPLIST_SEQ + " integer," + COLUMN_APPLIST_ISCONTENT
            + " integer," + COLUMN_APPLIST_CONTENTADDRESS + " text," + COLUMN_APPLIST_DS_ISDSAPP + " text,"
            + COLUMN_APPLIST_DS_RESOURCEID + " text," + COLUMN_APPLIST_DS_IMAGEURL + " text,"
            + COLUMN_APPLIST_DS_LAUNCHURL + " text," + COLUMN_APPLIST_DS_SUBSCRIPTIONURL + " text,"
            + COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS + " text," + COLUMN_APPLIST_DS_SUBSCRIPTION_ID + " text,"
            + COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION + " text," + COLUMN_APPLIST_DS_RESOURCEDETAILSURL + " text, "
            + COLUMN_APPLIST_DS_RESOURCETYPE + " text, " + COLUMN_APPLIST_DS_MACHINEPOWEROFFURL + " text, "
            + COLUMN_APPLIST_DS_CLIENTTYPES + " text, " + COLUMN_APPLIST_DS_KEYWORDS + " text, "
            + COLUMN_APPLIST_DS_ISENABLED + " integer, " + COLUMN_APPLIST_DS_ISWORKFLOWENABLED + " integer, "
            + COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION + " integer, "
            + COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL + " text, " + COLUMN_APPLIST_DS_SUBSCRIPTION_REASON + " text, "
            + COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON + " text, " + COLUMN_APPLIST_SSO + " integer,"
            + COLUMN_APPLIST_PRELAUNCH_SERVICEURL + " text," + COLUMN_APPLIST_VPN + " integer,"
            + COLUMN_APPLIST_APPISDESKTOP + " integer," + COLUMN_APPLIST_MAM_ISMAMAPP + " integer,"
            + COLUMN_APPLIST_MAM_DOWNLOAD_URL + " text," + COLUMN_APPLIST_MAM_PUBLIC_STORE_URL + " text,"
            + COLUMN_APPLIST_MAM_PKGID + " text," + COLUMN_APPLIST_MAM_PACKAGE + " text, "
            + COLUMN_APPLIST_MAM_POLICIES + " text, " + COLUMN_APPLIST_MDX_CERTIFICATE_HASH + " integer,"
            + COLUMN_APPLIST_MDX_APPLICATION_TYPE + " text,"
            + COLUMN_APPLIST_FEXTENSIONS + " text);";

    /**
     * The trailing _id column is the profile id this record belongs to, looked up by
     * getDeviceManagementId and used by removeDeviceManagementRecordForProfile.
     */
    static final String CREATE_DEVICE_MANAGEMENT_TABLE = "create table if not exists " + DEVICE_MANAGEMENT_TABLE + "("
            + COLUMN_DEVICE_MANAGEMENT_ID + " integer primary key,"
            + COLUMN_DEVICE_TOKEN + " text, " + COLUMN_DEVICE_ID + " text, "
            + COLUMN_DEVICE_NAME + " text, " + COLUMN_DEVICE_TYPE + " text, "
            + COLUMN_DEVICE_MODEL + " text, " + COLUMN_DEVICE_OS_VERSION + " text, "
            + COLUMN_DEVICE_MOBILE_ID + " text, " + COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS + " text, "
            + COLUMN_POLICY_SERVICE_ADDRESS + " text, " + COLUMN_STA_TICKET_SERVICE_ADDRESS + " text, "
            + COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS + " text, " + COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS + " text, "
            + COLUMN_DEVICE_STATE + " integer, " + COLUMN_DEVICE_LAST_CHECK_TIME + " integer, "
            + COLUMN_PROFILEID + " integer);";

    /**
     * GatewayProfileID links each gateway to its store; a store can have several, and its
     * DefaultGatewayId picks one by GatewayID.
     */
    static final String CREATE_GATEWAYS_TABLE = "create table if not exists " + GATEWAYS_TABLE + "("
            + COLUMN_GATEWAY_ID + " integer primary key, " + COLUMN_PROVISIONING_SOURCE + " integer, "
            + COLUMN_GATEWAY_PROFILEID + " integer, " + COLUMN_GATEWAY_NAME + " text, "
            + COLUMN_GATEWAY_AUTH + " integer, " + COLUMN_GATEWAY_EDITION + " integer, "
            + COLUMN_GATEWAY_REWRITE_MODE + " integer, " + COLUMN_GATEWAY_ADDRESS + " text);";

    /**
     * Beacon rows per store, filtered by BeaconType when read; the provisioning source is stored
     * as an ordinal as for gateways.
     */
    static final String CREATE_BEACON_TABLE = "create table if not exists " + BEACONS_TABLE + "(" + COLUMN_BEACON_ID + " integer primary key, " + COLUMN_PROVISIONING_SOURCE + " integer, "
            + COLUMN_BEACON_PROFILEID + " integer, " + COLUMN_BEACON_TYPE + " integer, " + COLUMN_BEACON_ADDRESS + " text);";

    /**
     * No key: a package may have several installed signatures, each a hash plus its text, all
     * removed together by removeInstalledPackageSignatures.
     */
    static final String CREATE_MAM_INSTALLED_SIGNATURES_TABLE = "create table if not exists " + MAM_INSTALLED_SIGNATURES_TABLE + "(appPackageName text, SignatureHash integer, Signature text);";
    /**
     * Keyed by package name, so insertMAMInstallerPackage fails (returning -1) for a package
     * already scheduled, and updates address one row.
     */
    static final String CREATE_MAM_INSTALLER_TABLE = "create table if not exists " + MAM_INSTALLER_TABLE + "(" +
                COLUMN_MAM_INSTALLER_PACKAGE +  " text primary key, " +
                COLUMN_MAM_INSTALLER_PROFILEID + " integer, " +
                COLUMN_MAM_INSTALLER_APKNAME + " text, " +
                COLUMN_MAM_INSTALLER_TMPFILEPATH + " text, " +
                COLUMN_MAM_INSTALLER_INSTALLSTATE + " integer, " +
                COLUMN_MAM_INSTALLER_PKGID + " text, " +
                COLUMN_MAM_INSTALLER_DS_RESOURCEID + " text," +
                COLUMN_MAM_INSTALLER_FNAME + " text, " +
                COLUMN_MAM_INSTALLER_ICON + "  blob, " +
                COLUMN_MAM_INSTALLER_DOWNLOAD_URL + " text);";

    /**
     * Schema of the offline-keys table; it has no primary key, so a vault gets one row only when
     * callers try updateMamOfflineKey before insertMamOfflineKey.
     */
    static final String CREATE_MAM_OFFLINE_KEYS_TABLE = "create table if not exists " + MAM_OFFLINE_KEYS_TABLE
            + "(profileID integer, vaultName text, Secret1 blob, Secret2 blob, GeneralSecret blob)";

    /**
     * Keyed by package name alone, so one package has one managed-app row across all profiles;
     * queries adding a profile condition narrow that single row further rather than choosing among
     * several.
     */
    static final String CREATE_MAM_TABLE = "create table if not exists " + MAM_TABLE + "(" +
            COLUMN_MAM_PACKAGE + " text primary key, " +
            COLUMN_MAM_PKGID + " text, " +
            COLUMN_MAM_PROFILEID + " integer, " +
            COLUMN_MAM_POLICIES + " text, " +
            COLUMN_MAM_POLICYTIME + " integer, " +
            COLUMN_MAM_SIGNATURE_HASH + " interger, " +
            COLUMN_MAM_SIGNATURE + " text, " +
            COLUMN_MAM_UPDATEAVAIL + " text, " +
            COLUMN_MAM_UPDATEAVAILTIME + " integer," +
            COLUMN_MAM_APP_LOCKED_REASON + " integer," +
            COLUMN_MAM_LAST_STATE_CHECK_TIME + " integer," +
            COLUMN_MAM_LAST_APP_LAUNCH_TIME + " integer," +
            COLUMN_MAM_APP_SECRET1 + " blob," +
            COLUMN_MAM_APP_SECRET2 + " blob," +
            COLUMN_MAM_APP_GENERALSECRET + " blob," +
            COLUMN_MAM_APP_STATE + " integer," +
            COLUMN_MAM_DS_RESOURCEID + " text," +
            COLUMN_MAM_FNAME + " text, " +
            COLUMN_MAM_ICON + "  blob, " +
            COLUMN_MAM_DOWNLOAD_URL + " text);";

    /**
     * Same shape as the installed-signatures table, but for the signatures an update of the
     * package is expected to carry.
     */
    static final String CREATE_MAM_SIGNATURES_TABLE = "create table if not exists " + MAM_SIGNATURES_TABLE + "(appPackageName text, SignatureHash integer, Signature text);";

    /**
     * No key; insertMAMClipboardInfo keeps it at one row by clearing it before each insert.
     */
    static final String CREATE_MAM_CLIPBOARD_TABLE = "create table if not exists " + MAM_CLIPBOARD_TABLE +
            "(ClipText text, ClipData blob, SecurityGroup text, Timestamp integer)";

    /**
     * ProfileId is the primary key, giving each store at most one auth-info row; a second
     * insertMAMAuthInfo for the same store fails and leaves the first row.
     */
    static final String CREATE_MAM_COOKIES_TABLE = "create table if not exists " + MAM_COOKIES_TABLE + "(" +
            COLUMN_PROFILE_ID + " integer primary key, " +
            COLUMN_NETWORK_LOCATION + " text, " +
            COLUMN_NETWORK_LOCATION_HASH + " integer, " +
            COLUMN_STOREFRONT_TOKEN + " blob, " +
            COLUMN_RESOURCES_TOKEN + " blob, " +
            COLUMN_USING_AG + " integer, " +
            COLUMN_COOKIES + " blob, " +
            COLUMN_URL_REWRITER + " blob, " +
            COLUMN_UPDATE_TIME + " integer, " +
            COLUMN_RANDOM_NUMBER + " integer, " +
            COLUMN_ENCRYPTED_RANDOM_NUMBER + " integer, " +
            COLUMN_OFFLINE_AUTH + " integer);";

    /**
     * autoincrement keeps account ids from being reused after a delete, so an id held elsewhere
     * cannot silently point at a newer account.
     */
    public static final String CREATE_DATA_ACCOUNT_TABLE = "create table if not exists " + DATA_ACCOUNT_TABLE + "(" +
            COLUMN_DATA_ACCOUNT_ID + " integer primary key autoincrement, " +
            COLUMN_DATA_ACCOUNT_PROFILE_ID + " integer, " +
            COLUMN_DATA_ACCOUNT_USERNAME + " text, " +
            COLUMN_DATA_ACCOUNT_PASSWORD + " blob, " +
            COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE + " integer, " +
            COLUMN_DATA_ACCOUNT_SUBDOMAIN + " text, " +
            COLUMN_DATA_ACCOUNT_DEVICE_ID + " text, " +
            COLUMN_DATA_ACCOUNT_USER_ID + " text, " +
            COLUMN_DATA_ACCOUNT_ENCAUTH + " text, " +
            COLUMN_DATA_ACCOUNT_IS_SSO + " integer, " +
            COLUMN_DATA_ACCOUNT_AUTH_TOKEN + " text, " +
            COLUMN_DATA_ACCOUNT_SAML_TOKEN + " blob, " +
            COLUMN_DATA_ACCOUNT_SAML_IV_TYPE + " integer, " +
            COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP + " text, " +
            COLUMN_DATA_ACCOUNT_SAML_EXPIRY + " text, " +
            COLUMN_DATA_ACCOUNT_SSO_APP_URL + " text, "+
            COLUMN_DATA_ACCOUNT_USER_FIRSTNAME + " text, " +
            COLUMN_DATA_ACCOUNT_USER_LASTNAME + " text" +
            "); ";

    /**
     * The composite key (id, accountId) lets replace overwrite the stored copy of an item within
     * one account while the same server id may exist under several accounts.
     */
    public static final String CREATE_DATA_LIST_TABLE = "create table if not exists " + DATA_LIST_TABLE + "(" +
            COLUMN_DATA_LIST_ID + " text, " +
            COLUMN_DATA_LIST_ACCOUNT_ID + " integer, " +
            COLUMN_DATA_LIST_FILE_NAME + " text, " +
            COLUMN_DATA_LIST_DISPLAY_NAME + " text, " +
            COLUMN_DATA_LIST_FILE_PATH + " text, " +
            COLUMN_DATA_LIST_FILE_TYPE + " text, " +
            COLUMN_DATA_LIST_PARENT_ID + " text, " +
            COLUMN_DATA_LIST_GRAND_PARENT_ID + " text, " +
            COLUMN_DATA_LIST_IS_FAVORITE + " integer, " +
            COLUMN_DATA_LIST_IS_DIR + " integer, " +
            COLUMN_DATA_LIST_MD5 + " text, " +
            COLUMN_DATA_LIST_CREATION_DATE + " text, " +
            COLUMN_DATA_LIST_FILE_SIZE + " integer, " +
            COLUMN_DATA_LIST_CAN_DOWNLOAD + " integer, " +
            COLUMN_DATA_LIST_CAN_UPLOAD + " integer, " +
            COLUMN_DATA_LIST_FLAG + " integer, " +
            COLUMN_DATA_LIST_PROGENY_EDIT_DATE + " text, " +
            COLUMN_DATA_LIST_CAN_VIEW + " integer, " +
            COLUMN_DATA_LIST_CAN_DELETE + " integer, " +
            COLUMN_DATA_LIST_CREATOR_NAME + " text, " +
            COLUMN_DATA_LIST_CREATOR_LNAME + " text, " +
            COLUMN_DATA_LIST_CREATOR_FNAME + " text, " +
            COLUMN_DATA_LIST_IS_OWNER + " integer, " +
            COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS + " integer, " +
            COLUMN_DATA_LIST_FILE_COUNT + " integer, " +
            COLUMN_DATA_LIST_STREAM_ID + " text, " +
            "PRIMARY KEY (" + COLUMN_DATA_LIST_ID + ", " +
            COLUMN_DATA_LIST_ACCOUNT_ID + "));";

    /**
     * Same columns and key as the list table, so dataItemValues and the item factories work on
     * search rows too; it holds only the latest search per account.
     */
    public static final String CREATE_DATA_SEARCH_TABLE = "create table if not exists " + DATA_SEARCH_TABLE + "(" +
            COLUMN_DATA_LIST_ID + " text, " +
            COLUMN_DATA_LIST_ACCOUNT_ID + " integer, " +
            COLUMN_DATA_LIST_FILE_NAME + " text, " +
            COLUMN_DATA_LIST_DISPLAY_NAME + " text, " +
            COLUMN_DATA_LIST_FILE_PATH + " text, " +
            COLUMN_DATA_LIST_FILE_TYPE + " text, " +
            COLUMN_DATA_LIST_PARENT_ID + " text, " +
            COLUMN_DATA_LIST_GRAND_PARENT_ID + " text, " +
            COLUMN_DATA_LIST_IS_FAVORITE + " integer, " +
            COLUMN_DATA_LIST_IS_DIR + " integer, " +
            COLUMN_DATA_LIST_MD5 + " text, " +
            COLUMN_DATA_LIST_CREATION_DATE + " text, " +
            COLUMN_DATA_LIST_FILE_SIZE + " integer, " +
            COLUMN_DATA_LIST_CAN_DOWNLOAD + " integer, " +
            COLUMN_DATA_LIST_CAN_UPLOAD + " integer, " +
            COLUMN_DATA_LIST_FLAG + " integer, " +
            COLUMN_DATA_LIST_PROGENY_EDIT_DATE + " text, " +
            COLUMN_DATA_LIST_CAN_VIEW + " integer, " +
            COLUMN_DATA_LIST_CAN_DELETE + " integer, " +
            COLUMN_DATA_LIST_CREATOR_NAME + " text, " +
            COLUMN_DATA_LIST_CREATOR_LNAME + " text, " +
            COLUMN_DATA_LIST_CREATOR_FNAME + " text, " +
            COLUMN_DATA_LIST_IS_OWNER + " integer, " +
            COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS + " integer, " +
            COLUMN_DATA_LIST_FILE_COUNT + " integer, " +
            COLUMN_DATA_LIST_STREAM_ID + " text, " +
            "PRIMARY KEY (" + COLUMN_DATA_LIST_ID + ", " +
            COLUMN_DATA_LIST_ACCOUNT_ID + "));";

    /**
     * No key; addDeviceForDataAccount deletes before inserting so each user name and subdomain
     * pair keeps a single device id.
     */
    public static final String CREATE_DATA_DEVICE_TABLE = "create table if not exists " + DATA_DEVICE_TABLE + "(" +
            COLUMN_DATA_DEVICE_ID + " text, " +
            COLUMN_DATA_DEVICE_USERNAME + " text, " +
            COLUMN_DATA_DEVICE_SUBDOMAIN + " text);";

    /**
     * Only the row id, for lookups that need nothing else from the app-list row.
     */
    private static final String[] COUNTING_CURSOR_COLUMNS = { COLUMN_APPLIST_ID };

    /**
     * Icon column alone, used by getDsIconCursor.
     */
    private static final String[] ICONS_ONY = { COLUMN_APPLIST_ICON };

    /**
     * Profile id and service record id, the columns doMatchingServiceRecordIdsExist asks for when
     * it only counts matches.
     */
    public static final String[] SERVICE_RECORD_QUERY_COLUMNS = { COLUMN_PROFILEID, COLUMN_SERVICE_RECORD_ID };

    /**
     * Icon, image URL and row id: enough to decide which apps still need an icon download and to
     * update them.
     */
    private static final String[] ICON_INFO_ONLY =
            {
                    COLUMN_APPLIST_ICON,
                    COLUMN_APPLIST_DS_IMAGEURL,
                    COLUMN_APPLIST_ID
            };

    /**
     * Returns the one shared instance, creating and opening it on the first call since the count
     * last dropped to zero; every call raises the count, so each must be paired with one
     * releaseProfileDatabase on the same instance.
     */
    public static synchronized ProfileDatabase obtainProfileDatabase(final Context context) {
        if (m_instance == null) {
            try {
                m_instance = new ProfileDatabase();
                m_instance.open(context);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }

        m_refCount++;
        return m_instance;

    }

    /**
     * Lowers the count for any non-null argument and, at zero, closes the handle and clears the
     * instance so the next obtain opens a fresh one.
     */
    public static synchronized void releaseProfileDatabase(final ProfileDatabase db) {
        if ((m_instance != null) && (db != null)) {
            m_refCount--;
            if (m_refCount == 0) {
                m_instance.close();
                m_instance = null;
            }
        }
    }

    /**
     * Open the database, creating it if necessary. Must call close() when finished.
     */
    private ProfileDatabase open(Context context) throws SQLException {

        // Recomputes the tablet flag on every open, then takes the writable handle from the
        // helper; all later methods use m_db.
        m_isTabletDevice = Platform.isTabletDevice(context);
        m_dbHelper = new DatabaseHelper(context);
        m_db = m_dbHelper.getWritableDatabase();
        m_context = context;

        return this;
    }

    /**
     * Close the database when finished.
     */
    private void close() {
        // Called only from releaseProfileDatabase after the last reference is returned; closes the
        // helper, then the handle taken from it.
        m_dbHelper.close();
        m_db.close();
    }

    /**
     * Gets a list of all entries in the store table. The result can be iterated over to create a store adapter, but
     * make sure to release the cursor.
     *
     * @return Cursor representing each entry around the table.
     */
    public Cursor getAllProfileEntries() {
        // Sorted ascending with SQLite's default binary comparison, so upper-case names come
        // before lower-case ones; getProfilePositionById counts positions in this same order.
        String sqlOrderByProfileName = COLUMN_PROFILENAME + " ASC";
        Cursor cursor = m_db.query(STORES_TABLE, null, null, null, null, null, sqlOrderByProfileName);
        return cursor;
    }

    /*
    ** Returns the number of configured profiles/accounts
     */

    public int getAllProfilesCount() {

        // Counts rows by reading every column of every store; the ordering has no effect on the
        // count, and a null cursor gives 0.
        int count = 0;
        Cursor cursor = null;
        String sqlOrderByProfileName = COLUMN_PROFILENAME + " ASC";
        cursor = m_db.query(STORES_TABLE, null, null, null, null, null, sqlOrderByProfileName);
        if (cursor != null) {
            try {
                count = cursor.getCount();
            }
            finally {
                cursor.close();
            }
        }

        return count;
    }

    public long insertBeaconEntry(int mProfileID, int mType, String mAddress, StoreFrontUtilities.StoreInformationSource mSource) {
        // Stores the provisioning source as its enum ordinal, so reordering that enum would change
        // what stored rows mean; returns the new BeaconID, or -1 when insert fails.
        ContentValues mBeaconValues = new ContentValues();
        mBeaconValues.put(COLUMN_BEACON_PROFILEID, mProfileID);
        mBeaconValues.put(COLUMN_BEACON_TYPE, mType);
        mBeaconValues.put(COLUMN_BEACON_ADDRESS, mAddress);
        mBeaconValues.put(COLUMN_PROVISIONING_SOURCE, mSource.ordinal());
        return m_db.insert(BEACONS_TABLE, null, mBeaconValues);
    }

    public long insertGatewayEntry(int mProfileID, String mGatewayName, int mGatewayAuth, int mGatewayEdition, int mGatewayRewriteMode, String mGatewayAddress, StoreFrontUtilities.StoreInformationSource mSource) {
        // Same pattern as the beacon insert; the returned GatewayID is what
        // setProfileDefaultGatewayId expects as a default.
        ContentValues mGatewayValues = new ContentValues();
        mGatewayValues.put(COLUMN_GATEWAY_PROFILEID, mProfileID);
        mGatewayValues.put(COLUMN_GATEWAY_NAME, mGatewayName);
        mGatewayValues.put(COLUMN_GATEWAY_AUTH, mGatewayAuth);
        mGatewayValues.put(COLUMN_GATEWAY_EDITION, mGatewayEdition);
        mGatewayValues.put(COLUMN_GATEWAY_REWRITE_MODE, mGatewayRewriteMode);
        mGatewayValues.put(COLUMN_GATEWAY_ADDRESS, mGatewayAddress);
        mGatewayValues.put(COLUMN_PROVISIONING_SOURCE, mSource.ordinal());
        return m_db.insert(GATEWAYS_TABLE, null, mGatewayValues);
    }

    /**
     * Generic query method to obtain a database Cursor by performing a SELECT with all columns from a universal store
     * entry. The provided query column and query parameter are used to constrain the SELECT query by inserting the
     * query parameter into the corresponding column in the WHERE query. The results do not need to be processed by the
     * caller in any way, but the Cursor must be properly released once the caller is finished with the information.
     *
     * The query column is simple text, it must be the name of a column in the universal store table. The query parameter
     * is treated as an object (for which toString will be properly called). This will be inserted into the WHERE clause
     * and should match up with the query column (e.g. you wouldn't use a string for an integer column).
     *
     * @param queryColumn
     *            is the name of a universal store column to WHERE query upon.
     * @param queryParameter
     *            is an object (for which toString shall properly be called to create the query parameter), this object
     *            should be the parameter of this WHERE clause upon the <tt>queryColumn</tt>.
     * @return a non-<tt>null</tt> Cursor.
     */
    @NonNull
    private Cursor singleQueryAllColumns(@NonNull String queryColumn, @NonNull Object queryParameter) {
        // The parameter is bound through ? as its String.valueOf text, so an id of 5 becomes "5";
        // SQLite still matches it against the integer _id column because it converts the bound
        // text to a number for that comparison.
        String query = queryColumn + " = ?";
        Cursor cursor = null;
        cursor = m_db.query(STORES_TABLE, null, query, new String[] {String.valueOf(queryParameter)}, null, null, null);
        return cursor;
    }

    /**
     * Generic query method to obtain a database Cursor by performing a SELECT with a set of provided columns from a
     * universal store entry. The provided query column and query parameter are used to constrain the SELECT query by
     * inserting the query parameter into the corresponding column in the WHERE query. The results do not need to be
     * processed by the caller in any way, but the Cursor must be properly released once the caller is finished with the
     * information.
     *
     * The query column is simple text, it must be the name of a column in the universal store table. The query parameter
     * is treated as an object (for which toString will be properly called). This will be inserted into the WHERE clause
     * and should match up with the query column (e.g. you wouldn't use a string for an integer column).
     *
     * @param queryColumn
     *            is the name of a universal store column to which the SELECT shall be contrained.
     * @param queryParameter
     *            is an object (for which toString shall properly be called to create the query parameter), this object
     *            should be the parameter of this WHERE clause upon the queryColumn.
     * @param resultColumns
     *            is a array of name of universal store column that shall be returned in the result Cursor.
     * @return a non-<tt>null</tt> Cursor.
     */
    @NonNull
    private Cursor singleQueryColumns(@NonNull String queryColumn, @NonNull Object queryParameter,
            @NonNull String... resultColumns) {
        // Only the listed columns come back, which is why the scalar getters below read their
        // value by name through getColumnIndex.
        String query = queryColumn + " = ?";
        Cursor cursor = null;
        cursor = m_db.query(STORES_TABLE, resultColumns, query, new String[] {String.valueOf(queryParameter)}, null,
                null, null);
        return cursor;
    }

    /**
     * Generic string-column retrieval method.
     *
     * @param queryColumn
     *            this query column will be used as the WHERE clause to identify the target universal store entry.
     * @param valueColumn
     *            is the column used for retrieving the value.
     * @param queryParameter
     *            is the parameter of the WHERE query, if the <tt>queryColumn</tt> is found in the universal store table
     *            the <tt>valueColumn</tt> of that row will be retrieved.
     * @return will be the value retrieved from the database table, if there was no matching row the return value
     *         will be null.
     */
    private String getStringFromColumnByColumn(String queryColumn, String valueColumn, Object queryParameter) {
        // Only the first matching row is read; null comes back both when no row matches and when
        // the stored value is NULL.
        String retVal = null;

        Cursor cursor = singleQueryColumns(queryColumn, queryParameter, valueColumn);
        try {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(cursor.getColumnIndex(valueColumn));
            }
        }
        finally {
            cursor.close();
        }

        return retVal;
    }

    private int getIntFromColumnByColumn(String queryColumn, String valueColumn, Object queryParameter) {
        // -1 comes back when no row matches, the same value as INVALID, which the profile-type
        // checks rely on.
        int retVal = -1;

        Cursor cursor = singleQueryColumns(queryColumn, queryParameter, valueColumn);
        try {
            if (cursor.moveToFirst()) {
                retVal = cursor.getInt(cursor.getColumnIndex(valueColumn));
            }
        }
        finally {
            cursor.close();
        }

        return retVal;
    }

    private boolean getBooleanFromColumnByColumn(final String queryColumn, final String valueColumn, final Object queryParameter) {
        // Only a stored 1 yields true; no row, 0 or any other number yields false.
        int retVal = -1;

        final Cursor cursor = singleQueryColumns(queryColumn, queryParameter, valueColumn);
        try {
            if (cursor.moveToFirst()) {
                retVal = cursor.getInt(cursor.getColumnIndex(valueColumn));
            }
        }
        finally {
            cursor.close();
        }

        return (retVal == 1);
    }

    /**
     * Used to find the user defined name of a stored session in the session system. The entry is uniquely identified by
     * its profileId.
     *
     * @param profileId
     *            - profile row id in the database of the stored session being searched for.
     */
    public String getProfileName(int profileId) {
        // null when no store has this id.
        return getStringFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILENAME, profileId);
    }

    /**
     * Gets a cursor describing the stored profile/account, identified by its associated (unique) profile name.
     *
     * @param profileName
     *            - profile name of session being sought.
     * @return Cursor describing the found profile, if found.
     */
    public Cursor getProfileByName(final String profileName) {
        // An exact, case-sensitive comparison; the unique constraint on profileName leaves at most
        // one row.
        return singleQueryAllColumns(COLUMN_PROFILENAME, profileName);
    }

    /**
     * Gets a cursor describing the stored profile/account, identified by its server address
     *
     * @param serverAddress
     *            - server address of the profile being sought.
     * @return Cursor describing the found profile, if found.
     */
    public Cursor getProfileByServerAddress(final String serverAddress) {
        // Exact text comparison against the stored address, used by each step of findNonWIRowId;
        // several stores can share an address, so the cursor may hold more than one row.
        return singleQueryAllColumns(COLUMN_ADDRESS, serverAddress);
    }

    /**
     * Create a new profile entry (if possible). Will return the row ID of the newly inserted row, or -1 if an error
     * occurred. If no profile exists yet, a default settings entry is inserted as well.
     *
     * @param profileName
     *            is the desired profile name of that new session.
     * @param userName
     *            is the user's display name.
     * @param domainName
     *            is the user's domain.
     * @param address
     *            is the delivery infrastructure server address.
     * @return long row ID of the newly inserted store entry if successfully inserted, -1 if there was an error.
     * @throws IllegalArgumentException
     */
    public long createProfileEntry(String profileName, int profileType, String userName, byte[] password, int passwordIvType, String domainName, String address, int defaultGatewayId, boolean bUseRSASoftToken, String serviceRecordId, boolean bUsingSmartCardAuth, boolean bAutoDetecting) throws IllegalArgumentException {
        // Put all the data to be inserted into the entry
        address = address.replace('\\', '/');
        ContentValues values = initialiseProfileValues(profileName, profileType, userName, password, passwordIvType, domainName, address, defaultGatewayId, bUseRSASoftToken, serviceRecordId, bUsingSmartCardAuth, bAutoDetecting);
        // If there's not already a Store or Settings entry, create a new one.
        Cursor profilesCursor = null;

        try {
            // The shared settings row is created only while the stores table is still empty, that
            // is, for the first profile; later profiles reuse that row.
            profilesCursor = getAllProfileEntries();
            if (profilesCursor == null || profilesCursor.getCount() < 1) {
                // New settings entry defaults to:
                //
                // - Extended Keyboard enabled
                // - No SdCard Access
                // - Screen Orientation: Auto
                // - FitToScreen
                // - Keep Display On : False
                // - Audio: Playback only
                ContentValues settingsValues = new ContentValues();
                initialiseSettingsValues(settingsValues);
                // The insert result is not checked; a failed settings insert does not stop the
                // store row below from being written.
                m_db.insert(SETTINGS_TABLE, null, settingsValues);
            }
        }
        finally {
            // Ensure cursor is closed.
            if (profilesCursor != null) {
                profilesCursor.close();
            }
        }

        // Insert the store entry into the table
        long rowId = m_db.insert(STORES_TABLE, null, values);

        // -1 when the insert failed, for example when profileName duplicates an existing store and
        // breaks the unique constraint.
        return rowId;
    }

    /**
     * Static and side-effect free: builds the full store row for an insert without touching the
     * database.
     */
    public static ContentValues initialiseProfileValues(String profileName, int profileType, String userName, byte[] password, int passwordIvType, String domainName, String address, int defaultGatewayId, boolean bUseRSASoftToken, String serviceRecordId, boolean bUsingSmartCardAuth, boolean bAutoDetecting) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILENAME, profileName);
        values.put(COLUMN_PROFILETYPE, profileType);
        values.put(COLUMN_USERNAME, userName);
        values.put(COLUMN_DOMAIN, domainName);
        values.put(COLUMN_ADDRESS, address);
        values.put(COLUMN_USE_RSA_SOFTTOKEN, bUseRSASoftToken ? 1 : 0);
        values.put(COLUMN_DEFAULT_GATEWAY, defaultGatewayId);
        values.put(COLUMN_SERVICE_RECORD_ID, serviceRecordId);
        values.put(COLUMN_USING_SMARTCARD_AUTH, bUsingSmartCardAuth ? 1 : 0);
        // A Boolean value, which SQLite receives as 1 or 0; auto-detected stores therefore start
        // not fully configured until setConfigurationCompleted(true).
        values.put(COLUMN_FULLY_CONFIGURED, !bAutoDetecting);
        // nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE - 1, so adding 1 gives 1 to
        // Integer.MAX_VALUE without overflow; the cookie is never 0 or the reserved -1.
        values.put(COLUMN_SHORTCUT_COOKIE, new Random().nextInt(Integer.MAX_VALUE) + 1);
        // A new store's cached app list starts as not safe to read.
        values.put(COLUMN_SAFE_READ_APPLIST, 0);

        values.put(COLUMN_PASSWORD, password);
        // Saving the password starts disallowed even when a password is passed;
        // setPasswordSavePolicy changes it.
        values.put(COLUMN_PASSWORD_ALLOWSAVE, false);
        values.put(COLUMN_PASSWORD_IV_TYPE, passwordIvType);
        return values;
    }

    /**
     * Fills the caller's ContentValues with the defaults for a new settings row instead of
     * returning a new object.
     */
    public static void initialiseSettingsValues(ContentValues settingsValues) {
        settingsValues.put(COLUMN_ENABLE_KBD, 1);
        // Default keyboard map for most locales; replaced below for some.
        settingsValues.put(COLUMN_KBD_MAP, 60263761301L);

        settingsValues.put(COLUMN_SDCARD_ACCESSLEVEL, SDCARD_ACCESS_LEVEL_NONE);
        settingsValues.put(COLUMN_SCREEN_ORIENTATION, ORIENTATION_AUTO);
        settingsValues.put(COLUMN_SESSION_RESOLUTION, RESOLUTION_FIT_TO_SCREEN);
        settingsValues.put(COLUMN_KEEP_DISPLAY_ON, 0);
        settingsValues.put(COLUMN_ASK_BEFORE_EXITING, 1);
        settingsValues.put(COLUMN_AUDIO, AUDIO_ENABLE_PLAYBACK_ONLY);
        settingsValues.put(COLUMN_SSLSDK_TLSV, SSLSDK_TLSV_DEFAULT);
        settingsValues.put(COLUMN_CLIPBOARD_ACCESS, CLIPBOARD_ACCESS_ENABLED);
        // For Japanese, Korean or Chinese platform locales the local IME is switched on and the
        // keyboard map written above is replaced by a second fixed value; other locales keep the
        // first one with the local IME off.
        if (Platform.isJapanese() || Platform.isKorean() || Platform.isChinese()) {
            settingsValues.put(COLUMN_LOCALIME, LOCALIME_ENABLED);
            // Keyboard map used for DBCS locales
            long kbdMap = 266422191509L;
            settingsValues.put(COLUMN_KBD_MAP, kbdMap);
        }
        else {
            settingsValues.put(COLUMN_LOCALIME, LOCALIME_DISABLED);
        }
        settingsValues.put(COLUMN_PREDICTIVETEXT, PREDICTIVETEXT_DISABLED);
    }

    /**
     * Update the current server address.
     * 
     * @param rowId
     *            - row id in the database of the stored session being updated
     * @param address
     *            - new server address.
     * @return true if store updated, false if this profile does not exist.
     * @throws SQLiteException
     *             - if SQL call is malformed.
     */
    public boolean updateProfileAddress(long rowId, int profileType, String address, int defaultGatewayId) throws SQLiteException {
        // Same backslash-to-slash normalisation as createProfileEntry; only the type, address and
        // default gateway change, and false means no store has this id.
        address = address.replace('\\', '/');

        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILETYPE, profileType);
        values.put(COLUMN_ADDRESS, address);
        values.put(COLUMN_DEFAULT_GATEWAY, defaultGatewayId);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Long.toString(rowId)});
        return rowsImpacted > 0;
    }

    /**
     * Update a row in the stores table
     * 
     * @param rowId
     *            - row id in the database of the stored session being updated
     * @param profileName
     *            - new profile name.
     * @param userName
     *            - new user name.
     * @param domainName
     *            - new domain name.
     * @param address
     *            - new server address.
     * @return true if store updated, false if this profile does not exist.
     * @throws SQLiteException
     *             - if SQL call is malformed.
     */
    public boolean updateProfileEntry(long rowId, int profileType, String profileName, String userName, byte[] password, int passwordIvType, String domainName, String address, int defaultGatewayId,  boolean bUseRSASoftToken, boolean bUsingSmartCardAuth, boolean bUsingSmartcard) throws SQLiteException {
        // Address normalised as on creation; the service record id, shortcut cookie, safe-read and
        // configuration flags are not part of this update and keep their stored values.
        address = address.replace('\\', '/');

        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILENAME, profileName);
        values.put(COLUMN_PROFILETYPE, profileType);
        values.put(COLUMN_USERNAME, userName);
        // A null password is written as NULL and clears the stored one.
        values.put(COLUMN_PASSWORD, password);
        values.put(COLUMN_PASSWORD_IV_TYPE, passwordIvType);
        values.put(COLUMN_DOMAIN, domainName);
        values.put(COLUMN_ADDRESS, address);
        values.put(COLUMN_DEFAULT_GATEWAY, defaultGatewayId);
        values.put(COLUMN_USE_RSA_SOFTTOKEN, bUseRSASoftToken ? 1 : 0);
        values.put(COLUMN_USING_SMARTCARD_AUTH, bUsingSmartCardAuth ? 1 : 0);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Long.toString(rowId)});
        return rowsImpacted > 0;
    }

    /**
     * Set the default Gateway Id for a profile entry in the database.
     * 
     * @param profileRowId
     *            - row id in the database for the profile entry.
     * @param gatewayId
     *            - the gateway id to set as the default or -1 for none.
     * @return true if the default gateway id is updated, false otherwise.
     */
    public boolean setProfileDefaultGatewayId(int profileRowId, int gatewayId) {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        // -1 removes the default; any other value is stored without checking that such a gateway
        // exists.
        values.put(COLUMN_DEFAULT_GATEWAY, gatewayId);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileRowId)});
        return rowsImpacted > 0;
    }

    /**
     * This method updates the Gateway appropriate to the given RowID in the gateways table
     * 
     * @param rowId
     *            The row ID corresponding to the appropriate record of Gateway
     * @param gwName
     *            The displayable name of the Gateway as configured by administrator (Can be empty)
     * @param loginType
     *            What type of authentication does the Gateway expect (DomainOnly, TokenOnly or DomainAndToken)
     * @param gwVersion
     *            What is the version of this Gateway as provided in the configuration (Standard, Advanced or
     *            Enterprise)
     * @param rewriteMode
     *            Should requests to backend servers be allowed to go through this Gateway (typically Netscaler
     *            Gateways, or Gateways with a Content Switch in front of them) or reject outright (typically Firewalls
     *            or Proxies)
     * @param defaultGw
     *            Not stored
     * @param gwAddress
     *            Provide the base URL for exampe : https://svrName or http://203.0.113.3/managedClient
     * @return true if the gateway entry was updated, false otherwise.
     */

    public boolean updateGatewayEntry(int rowId, int profileId, String gwName, int loginType, int gwVersion, int rewriteMode, boolean defaultGw, String gwAddress) throws SQLiteException {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        // defaultGw is not part of the row; the default is the store's DefaultGatewayId, changed
        // through setProfileDefaultGatewayId.
        values.put(COLUMN_GATEWAY_NAME, gwName);
        values.put(COLUMN_GATEWAY_PROFILEID, profileId);
        values.put(COLUMN_GATEWAY_AUTH, loginType);
        values.put(COLUMN_GATEWAY_EDITION, gwVersion);
        values.put(COLUMN_GATEWAY_REWRITE_MODE, rewriteMode);
        values.put(COLUMN_GATEWAY_ADDRESS, gwAddress);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_GATEWAY_ID).append(" = ?");
        int rowsImpacted = m_db.update(GATEWAYS_TABLE, values, query.toString(), new String[] {Integer.toString(rowId)});
        return rowsImpacted > 0;
    }

    /**
     * Overload without a rewrite mode: the GatewayRewriteMode column keeps whatever value it had.
     */
    public boolean updateGatewayEntry(int rowId, int profileId, String gwName, int loginType, int gwVersion, String gwAddress) throws SQLiteException {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        values.put(COLUMN_GATEWAY_NAME, gwName);
        values.put(COLUMN_GATEWAY_PROFILEID, profileId);
        values.put(COLUMN_GATEWAY_AUTH, loginType);
        values.put(COLUMN_GATEWAY_EDITION, gwVersion);
        values.put(COLUMN_GATEWAY_ADDRESS, gwAddress);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_GATEWAY_ID).append(" = ?");
        int rowsImpacted = m_db.update(GATEWAYS_TABLE, values, query.toString(), new String[] {Integer.toString(rowId)});
        return rowsImpacted > 0;
    }

    /**
     * Only user name and domain change; the stored password and its IV type stay.
     */
    public boolean updateAccountCredentials(int profileId, String newUsername, String newDomain) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, newUsername);
        values.put(COLUMN_DOMAIN, newDomain);
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});
        return rowsImpacted > 0;
    }

    /**
     * Generic query method to obtain a database Cursor by performing a SELECT with a set of provided columns from a
     * universal store entry identified by its profileId. The Cursor must be properly released once the caller is
     * finished with the information.
     *
     * @param profileId
     *            is the profileId to find in the universal store table (if present).
     * @param resultColumns
     *            is a array of name of universal store column that shall be returned in the result Cursor.
     * @return a non-<tt>null</tt> Cursor.
     */
    @Override
    public Cursor getProfileWithColumns(int profileId, @NonNull String[] resultColumns) {
        return singleQueryColumns(COLUMN_PROFILEID, profileId, resultColumns);
    }

    /**
     * Get a Cursor representing the stored profile, as specified by the profileId. The caller needs to release the
     * returned Cursor once finished.
     *
     * @param profileId
     *            - profileId of profile being sought
     * @return Cursor representing the specified profile; empty if it could not be found.
     */
    @Override
    public Cursor getProfile(int profileId) {
        return singleQueryAllColumns(COLUMN_PROFILEID, profileId);
    }

    /**
     * Get a Cursor representing the stored settings.
     *
     * @return Cursor representing the settings
     */
    @Override
    public Cursor getSettingsCursor() {
        // Returns every settings row with every column; getSSLSDKSettingsTlsv reads only the first
        // of them in the same way.
        Cursor cursor = m_db.query(SETTINGS_TABLE, null, null, null, null, null, null);
        return cursor;
    }

    /**
     * Remove a session from the session table. In this database, this also prompts the removal of applications
     * associated with this account (and the gateway authentication settings specific to it). It does NOT prompt the
     * removal of client settings for this account.
     *
     * @param rowId
     *            - row id in the database of the stored session being removed.
     * @return true if the profile was successfully removed, false otherwise.
     */
    public boolean removeProfile(final Context context, long rowId) {
        // Removes the profile's rows in the app-list, managed-app, gateway, beacon and
        // device-management tables before the store row itself; the shared settings row is not
        // touched.
        boolean bResult = false;
        // Remove all applications associated with this profile/account
        removeAllApplicationsForProfile(rowId);

        // Remove all mobile application management policies and state data
        removeAllMAMApplicationsForProfile(rowId);

        // Remove all gateway entries associated with the profile
        removeAllGatewaysForProfile(rowId);

        // Remove all beacon entries associated with the profile
        removeAllBeaconsForProfile(rowId);

        // Remove device management record associated with this profile
        removeDeviceManagementRecordForProfile(rowId);

        // Remove the profile entry
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        // The result of the whole call depends only on whether this delete hit a row, not on the
        // earlier cleanup steps.
        int rowsAffected = m_db.delete(STORES_TABLE, query.toString(), new String[] {Long.toString(rowId)});

        // Also remove the data account
        final int dataAccountId = getDataAccountIdForProfileId((int) rowId);
        // The data account is found by the profile id stored in its own table, so the lookup still
        // works after the store row is gone; -1 is passed on when none exists.
        removeDataAccountWithAccountId(dataAccountId);


        if (rowsAffected > 0) {
            bResult = true;
            // The favorites widget is refreshed only when a store row was actually deleted.
            WidgetProvider.updateFavoriteWidget(context);
        }
        return bResult;
    }

    public boolean getSafeToReadCachedAppData(int profileRowId) {
        // 0 means not safe and -1 means no store row, so only another stored value, normally the 1
        // written by setSafeToReadCachedAppData, counts as safe.
        int safeRead = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_SAFE_READ_APPLIST, profileRowId);
        return !(0 == safeRead || -1 == safeRead);
    }

    public boolean setSafeToReadCachedAppData(int profileRowId, boolean bSafe) {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, the values getSafeToReadCachedAppData distinguishes.
        values.put(COLUMN_SAFE_READ_APPLIST, bSafe ? 1 : 0);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileRowId)});
        return rowsImpacted > 0;
    }

    public boolean isConfigurationCompleted(int profileRowId) {
        boolean fullyConfigured = getBooleanFromColumnByColumn(COLUMN_PROFILEID, COLUMN_FULLY_CONFIGURED, profileRowId);
        return fullyConfigured;
    }

    public boolean setConfigurationCompleted(int profileRowId, final boolean isCompleted) {
        // Put the updated information in a value...this goes into the DB
        final ContentValues values = new ContentValues();
        // A Boolean, so SQLite stores 1 or 0, matching the test for 1 in
        // getBooleanFromColumnByColumn.
        values.put(COLUMN_FULLY_CONFIGURED, isCompleted);

        // Update the database row with the newly updated information
        final StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        final int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileRowId)});
        return rowsImpacted > 0;
    }

    public boolean isWiAccount(int profileId) {
        boolean wiAcc = false;

        // A missing store reads as -1, which is no profile type, so this and the next two checks
        // report false for unknown ids.
        if (getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, Integer.valueOf(profileId)) == PROFILE_TYPE_WI) {
            wiAcc = true;
        }
        return wiAcc;
    }

    public boolean isWebUiAccount(int profileId) {
        boolean webuiAcc = false;

        if (getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, Integer.valueOf(profileId)) == PROFILE_TYPE_WEBUI) {
            webuiAcc = true;
        }
        return webuiAcc;
    }

    public boolean isDsAccount(int profileId) {
        boolean bDsAccount = false;
        int profileType = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, profileId);
        // Both store types count; getApplicationByName uses this to choose between the resource id
        // and the internal name column.
        if (profileType == PROFILE_TYPE_STOREFRONT || profileType == PROFILE_TYPE_AGDS) {
            bDsAccount = true;
        }
        return bDsAccount;
    }

    /**
     * Gets the current TLS sdk setting.
     *
     * @return ssl setting read from the database, or 0 if there is no settings entry.
     */
    @Override
    public int getSSLSDKSettingsTlsv() {
        // Reads the first settings row only, since the query has no where clause or ordering.
        String[] columns = {COLUMN_SSLSDK_TLSV};
        int tlsv = 0;
        Cursor cursor = m_db.query(SETTINGS_TABLE, columns, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                tlsv = cursor.getInt(cursor.getColumnIndex(COLUMN_SSLSDK_TLSV));
            }
        }
        finally {
            cursor.close();
        }

        return tlsv;
    }

    public void setPasswordSavePolicy(int profileRowId, boolean bAllowSavePassword) {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        values.put(COLUMN_PASSWORD_ALLOWSAVE, bAllowSavePassword ? 1 : 0);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileRowId)});
    }
    
    public void removePassword(int profileRowId) {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        // putNull clears the password blob but leaves its IV type column as it was.
        values.putNull(COLUMN_PASSWORD);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileRowId)});
    }

    public void setPassword(int profileRowId, byte[] password, int passwordIvType) {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        // Writes the password bytes with the IV type they were produced with, so the two columns
        // stay in step.
        values.put(COLUMN_PASSWORD, password);
        values.put(COLUMN_PASSWORD_IV_TYPE, passwordIvType);
        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileRowId)});
    }

    /*
     * Get a gateway cursor for the given gateway id, or null if no gateway id is set.
     */

    @Override
    public Cursor getGatewayCursor(int gwId) {
        Cursor c = null;
        // Returns null rather than an empty cursor for DEFAULT_GATEWAY_ID (-1), so callers must
        // test for null before using or closing it; any other id gives a cursor that may be empty.
        if (gwId != DEFAULT_GATEWAY_ID) {
            StringBuilder query = new StringBuilder(COLUMN_GATEWAY_ID).append(" = ?");
            c = m_db.query(GATEWAYS_TABLE, null, query.toString(), new String[] {Integer.toString(gwId)}, null, null, null);
        }
        return c;
    }

    /**
     * Thin wrappers over SQLiteDatabase transactions: each beginTransaction needs an
     * endTransaction in a finally, with setTransactionSuccessful before it for the changes to
     * commit. Android nests them, so the methods here that open their own transaction join a
     * caller's outer one, and the outer one commits only if every inner one was marked successful.
     */
    public void beginTransaction() {
        m_db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        m_db.setTransactionSuccessful();
    }

    public void endTransaction() {
        m_db.endTransaction();
    }

    public boolean inTransaction() {
        return m_db.inTransaction();
    }

    /**
     * Add a new application to the list of applications in the table corresponding to some global profile.
     * 
     * @param profileId
     *            - Citrix Session Manager assigned profile ID to uniquely reference the profile table.
     * @param inName
     *            - Internal name of the application.
     * @param fName
     *            - User friendly name of the application.
     * @param description
     *            - Description of the application (usually empty).
     * @param folderPath
     *            - folder path delimeted with double backslashes relative to root of apps website
     * @param bFeatured
     *            - Is this application featured on Web Site?
     * @param bMobile
     *            - Is this application mobile friendly? (Should not appear in reduced app-list view if false)
     * @param bUnicodeInjection
     *            - should unicode keyboard injection be used for this application.
     * @param appIcon
     *            - Bitmap the image icon associated with this application.
     * @param sequenceNumber
     *            - Sequence applications were provision.
     * @param bContent
     *            - is this client selection content
     * @param contentAddress
     *            - only meaningful if bContent is true
     * @param fileExtensions
     *            - is array list of supported file type extenstions of this application
     */
    public void insertApplication(int profileId, String inName, String fName, String description, String folderPath, boolean bFeatured, boolean bMobile,
            boolean bUnicodeInjection, Bitmap appIcon, int sequenceNumber, boolean bContent, String contentAddress,
            ArrayList<String> fileExtensions, boolean bAppIsDesktop) {
        // Put all the data to be inserted into the entry
        ContentValues values = new ContentValues();
        // Applications start with favorite 0 and isfolder 0; profile, internal name and friendly
        // name are written only here, because updateApplication does not change them.
        values.put(COLUMN_APPLIST_PROFILE_ID, profileId);
        values.put(COLUMN_APPLIST_INNAME, inName);
        values.put(COLUMN_APPLIST_FNAME, fName);
        values.put(COLUMN_APPLIST_DESCRIPTION, description);
        values.put(COLUMN_APPLIST_ISFOLDER, 0);
        values.put(COLUMN_APPLIST_FOLDERPATH, folderPath);
        values.put(COLUMN_APPLIST_FAVORITE, 0);
        values.put(COLUMN_APPLIST_FEATURED, bFeatured ? 1 : 0);
        values.put(COLUMN_APPLIST_MOBILE, bMobile ? 1 : 0);
        values.put(COLUMN_APPLIST_UNIKEY, bUnicodeInjection ? 1 : 0);

        values.put(COLUMN_APPLIST_FEXTENSIONS, Util.convertArrayListToString(fileExtensions, ','));

        values.put(COLUMN_APPLIST_APPISDESKTOP, bAppIsDesktop ? 1 : 0);

        // The content flag and address are set only when the flag is true and an address is given;
        // otherwise the row is stored as a plain application.
        if (bContent && contentAddress != null) {
            values.put(COLUMN_APPLIST_ISCONTENT, 1);
            values.put(COLUMN_APPLIST_CONTENTADDRESS, contentAddress);
        }
        else {
            values.put(COLUMN_APPLIST_ISCONTENT, 0);
        }

        if (appIcon != null) {
            // Convert the bitmap to PNG
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compresses to PNG, for which the quality value 100 has no effect because PNG is
            // lossless; a null icon is stored as an explicit NULL.
            appIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(COLUMN_APPLIST_ICON, out.toByteArray());
        }
        else {
            values.put(COLUMN_APPLIST_ICON, (byte[]) null);
        }
        // The sequence number marks which refresh wrote the row;
        // removeNonMatchingApplicationsForProfile later deletes rows that carry a different one.
        values.put(COLUMN_APPLIST_SEQ, sequenceNumber);

        // Insert the entry into the table.
        m_db.insert(APPLIST_TABLE, null, values);
    }

    // Converts a zero-length string to nothing
    private static String convertEmptyStringToNull(String strValue) {
        // Turns both null and "" into null so blank optional values are stored as NULL; any other
        // string, including one made of spaces, is kept.
        return TextUtils.isEmpty(strValue) ? null : strValue;
    }

    // Extends the basic store values with delivery services resource properties
    private static ContentValues addResourceProperties(ContentValues values, Resource resource) {
        // Adds the columns shared by a newly inserted and an updated store app and returns the
        // same ContentValues; profile, sequence, icon, favorite and resource id are left to the
        // callers.
        values.put(COLUMN_APPLIST_FNAME, resource.getTitle());
        values.put(COLUMN_APPLIST_DESCRIPTION, resource.getSummary());
        values.put(COLUMN_APPLIST_FOLDERPATH, resource.getPNAgentEquivalentPath());
        values.put(COLUMN_APPLIST_FEATURED, resource.isFeatured() ? 1 : 0);
        values.put(COLUMN_APPLIST_DS_LAUNCHURL, resource.getLaunchICAURL());
        values.put(COLUMN_APPLIST_DS_IMAGEURL, resource.getImageURL());
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTIONURL, resource.getSubscriptionActionsURL());
        // Subscription fields and optional URLs pass through convertEmptyStringToNull, while
        // title, summary, path, launch and image URLs are stored as the resource returns them.
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, convertEmptyStringToNull(resource.getsubscriptionStatus()));
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION, convertEmptyStringToNull(resource.getSubscriptionPosition()));
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_ID, convertEmptyStringToNull(resource.getSubscriptionId()));
        // Lists (extensions, client types, keywords) are stored as comma-joined text.
        values.put(COLUMN_APPLIST_FEXTENSIONS, Util.convertArrayListToString(resource.getSupportedFileTypeExtensions(),
                ','));
        values.put(COLUMN_APPLIST_APPISDESKTOP, resource.isDesktop() ? 1 : 0);
        values.put(COLUMN_APPLIST_DS_RESOURCEDETAILSURL, convertEmptyStringToNull(resource.getResourceDetailsUrl()));
        values.put(COLUMN_APPLIST_DS_RESOURCETYPE, resource.getResourceType());
        values.put(COLUMN_APPLIST_DS_MACHINEPOWEROFFURL,
                convertEmptyStringToNull(resource.getMachinePowerOffURL()));
        values.put(COLUMN_APPLIST_DS_CLIENTTYPES, Util.convertArrayListToString(resource.getClientTypes(),
                ','));
        values.put(COLUMN_APPLIST_DS_KEYWORDS, Util.convertArrayListToString(resource.getKeywords(),
                ','));
        values.put(COLUMN_APPLIST_DS_ISENABLED, resource.getIsEnabled() ? 1 : 0);
        values.put(COLUMN_APPLIST_DS_ISWORKFLOWENABLED,
                resource.isWorkFlowEnabled() ? 1 : 0);
        values.put(COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION,
                resource.isWorkFlowWithoutClientInteraction() ? 1 : 0);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL,
                convertEmptyStringToNull(resource.getSubscriptionQuestionURL()));
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_REASON,
                convertEmptyStringToNull(resource.getSubscriptionReason()));
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON,
                convertEmptyStringToNull(resource.getSubscriptionResponseReason()));
        values.put(COLUMN_APPLIST_MOBILE, resource.isMobile() ? 1 : 0);
        values.put(COLUMN_APPLIST_UNIKEY, resource.isUniKey() ? 1 : 0);
        values.put(COLUMN_APPLIST_VPN, resource.isVPNRequired() ? 1 : 0);
        // Only resources of type AppTypeMobileAndroid are marked as managed apps; all other types
        // store 0.
        values.put(COLUMN_APPLIST_MAM_ISMAMAPP,
                resource.getApplicationType() == Resource.ApplicationType.AppTypeMobileAndroid ? 1 : 0);
        values.put(COLUMN_APPLIST_MAM_PACKAGE, convertEmptyStringToNull(resource.getMAMPackage()));
        values.put(COLUMN_APPLIST_MAM_PKGID, convertEmptyStringToNull(resource.getMAMPkgId()));
        values.put(COLUMN_APPLIST_MAM_DOWNLOAD_URL, convertEmptyStringToNull(resource.getMAMDownloadURL()));

        return values;
    }

    /**
     * Add a new application from Delivery Services to the list of applications in the table corresponding to some
     * global profile.
     * 
     * @param profileId
     *            - Citrix Session Manager assigned profile ID to uniquely reference the profile table.
     * @param resource
     *            - Instance of Resource containing information of application
     * @param appIconAsPng
     *            - PNG data for the icon associated with this application. Can be null.
     * @param index
     *            - index that defines the sequence when the application was provisioned.
     * @param bIsContent
     * @param bIsFavorite
     */
    public void insertApplicationForDeliveryServices(final Context context, int profileId, final Resource resource, final byte[] appIconAsPng, int index, boolean bIsContent,
            boolean bIsFavorite, boolean isSSOEnabled, String preLaunchServiceURL) {
        // Fields only a new row needs: the profile, the resource id that
        // getApplicationRowId(profileId, resourceId) later searches for, isfolder 0 and isDsApp 1.
        final ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_PROFILE_ID, profileId);
        values.put(COLUMN_APPLIST_DS_RESOURCEID, resource.getId());
        values.put(COLUMN_APPLIST_ISFOLDER, 0);
        values.put(COLUMN_APPLIST_DS_ISDSAPP, 1);

        // Without PNG data the icon column is left out and stays NULL, to be filled later by
        // updateDsApplicationIcon.
        if (appIconAsPng != null) {
            values.put(COLUMN_APPLIST_ICON, appIconAsPng);
        }

        if (bIsContent) {
            values.put(COLUMN_APPLIST_ISCONTENT, 1);
            // The content location is trimmed before storing and must not be null when bIsContent
            // is true.
            values.put(COLUMN_APPLIST_CONTENTADDRESS, resource.getContentLocation().trim());
        }

        values.put(COLUMN_APPLIST_SEQ, index);
        values.put(COLUMN_APPLIST_FAVORITE, bIsFavorite ? 1 : 0);
        values.put(COLUMN_APPLIST_SSO, isSSOEnabled ? 1 : 0);
        values.put(COLUMN_APPLIST_PRELAUNCH_SERVICEURL, preLaunchServiceURL);

        // Add generic store properties
        addResourceProperties(values, resource);

        // The widget refresh is requested on every insert, favorite or not.
        WidgetProvider.updateFavoriteWidget(context);
        m_db.insert(APPLIST_TABLE, null, values);
    }

    // Update an existing delivery services application
    public void updateDsApplication(final Context context, final int appRowId, final Resource resource, final byte[] appIconAsPng, final int index,
            final boolean bIsContent, final boolean bIsFavorite, final boolean isSSOEnabled, String preLaunchServiceURL) {
        final ContentValues values = new ContentValues();

        // Unlike the insert, the icon is always written, so a null appIconAsPng clears a stored
        // icon; the content columns are not part of this update and keep their values.
        values.put(COLUMN_APPLIST_ICON, appIconAsPng);
        values.put(COLUMN_APPLIST_SEQ, index);
        values.put(COLUMN_APPLIST_FAVORITE, bIsFavorite ? 1 : 0);
        values.put(COLUMN_APPLIST_SSO, isSSOEnabled ? 1 : 0);
        values.put(COLUMN_APPLIST_PRELAUNCH_SERVICEURL, preLaunchServiceURL);

        // Add generic store properties
        addResourceProperties(values, resource);

        WidgetProvider.updateFavoriteWidget(context);
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        // Matches by app row id, so the profile and resource id stored on the row stay as they
        // were.
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Integer.toString(appRowId)});
    }

    // Updates the subscription Id of DS Apps
    public void updateDsSubscriptionInfo(Context context, int appRowId, String resourceId, String subscriptionId,
            String status, boolean bFavorite) {
        final ContentValues values = new ContentValues();
        // Also rewrites the resource id, so later resource-id lookups find the row under the new
        // value.
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_ID, subscriptionId);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, status);
        values.put(COLUMN_APPLIST_DS_RESOURCEID, resourceId);
        values.put(COLUMN_APPLIST_FAVORITE, bFavorite ? 1 : 0);
        WidgetProvider.updateFavoriteWidget(context);
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Integer.toString(appRowId)});
    }

    public void updateDsSubscriptionInfo(Context context, int appRowId, String resourceId, String subscriptionId,
            String status) {
        // Overload that leaves the favorite flag untouched.
        final ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_ID, subscriptionId);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, status);
        values.put(COLUMN_APPLIST_DS_RESOURCEID, resourceId);
        WidgetProvider.updateFavoriteWidget(context);
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Integer.toString(appRowId)});
    }

    /**
     * Update an existing entry in the application list table.
     * 
     * @param applicationRowId
     *            - unique identified for referencing the entry.
     * @param appDescription
     *            - Description of the application (usually empty).
     * @param folderPath
     *            - folder path delimeter with backslashes
     * @param bFeatured
     *            - Is this application featured on WebSite?
     * @param bMobile
     *            - Is this application mobile friendly? (Should not appear in reduced app-list view if false)
     * @param bUnicodeInjection
     *            - should unicode keyboard injection be used for this application.
     * @param appIcon
     *            - Bitmap the image icon associated with this application.
     * @param sequenceNumber
     *            - Sequence position resources arrive in the XML.
     * @param bContent
     *            - True if this application is user selected content.
     * @param contentAddress
     *            - How to get this content.
     * @param fileExtensions
     *            - is array list of supported file type extenstions of this application
     */
    public void updateApplication(long applicationRowId, String appDescription, String folderPath, boolean bFeatured, boolean bMobile,
            boolean bUnicodeInjection, Bitmap appIcon, int sequenceNumber, boolean bContent, String contentAddress,
            ArrayList<String> fileExtensions, boolean bAppIsDesktop) {
        // Put all the data to be inserted into the entry
        ContentValues values = new ContentValues();
        // Profile, internal and friendly names and the favorite flag keep their stored values; a
        // null icon clears the stored one.
        values.put(COLUMN_APPLIST_DESCRIPTION, appDescription);
        values.put(COLUMN_APPLIST_FOLDERPATH, folderPath);
        values.put(COLUMN_APPLIST_FEATURED, bFeatured ? 1 : 0);
        values.put(COLUMN_APPLIST_MOBILE, bMobile ? 1 : 0);
        values.put(COLUMN_APPLIST_UNIKEY, bUnicodeInjection ? 1 : 0);
        values.put(COLUMN_APPLIST_FEXTENSIONS, Util.convertArrayListToString(fileExtensions, ','));

        values.put(COLUMN_APPLIST_APPISDESKTOP, bAppIsDesktop ? 1 : 0);

        if (appIcon != null) {
            // Convert the bitmap to PNG
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            appIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(COLUMN_APPLIST_ICON, out.toByteArray());
        }
        else {
            values.put(COLUMN_APPLIST_ICON, (byte[]) null);
        }
        values.put(COLUMN_APPLIST_SEQ, sequenceNumber);

        if (bContent && contentAddress != null) {
            values.put(COLUMN_APPLIST_ISCONTENT, 1);
            values.put(COLUMN_APPLIST_CONTENTADDRESS, contentAddress);
        }
        else {
            // A row that is not content has its address cleared too, so a former content row keeps
            // no old address.
            values.put(COLUMN_APPLIST_CONTENTADDRESS, (String) null);
            values.put(COLUMN_APPLIST_ISCONTENT, 0);
        }

        // Update the existing entry in the table.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Long.toString(applicationRowId)});
    }

    public void insertFolder(int profileId, String folder, int folderSeq) {
        // Find the separator
        String folderPath, folderName;
        // Splits at the last backslash: "Office\Tools" gives name "Tools" and path "Office", while
        // "Office" alone gives that name with a NULL path, which marks a root folder for
        // getFoldersInAPath.
        int lastSeparatorIndex = folder.lastIndexOf("\\");
        if (-1 == lastSeparatorIndex) {
            folderName = folder;
            folderPath = null;
        }
        else {
            folderName = folder.substring(lastSeparatorIndex + 1);
            folderPath = folder.substring(0, lastSeparatorIndex);
        }

        // Put all the data to be inserted into the entry
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_PROFILE_ID, profileId);
        values.put(COLUMN_APPLIST_ISFOLDER, 1);
        values.put(COLUMN_APPLIST_FNAME, folderName);
        values.put(COLUMN_APPLIST_FOLDERPATH, folderPath);
        values.put(COLUMN_APPLIST_SEQ, folderSeq);

        // Insert the entry into the table.
        m_db.insert(APPLIST_TABLE, null, values);
    }

    /**
     * The folder rows of a profile directly under a folder path (null for the root), by name.
     */
    public Cursor getFoldersInAPath(int profileId, String folderPath) {
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_ISFOLDER)
                .append(" = 1 and ").append(COLUMN_APPLIST_FOLDERPATH);
        String[] args;
        if (folderPath == null) {
            // SQL's = never matches NULL, so root folders need is null, and only the profile id is
            // bound in that case.
            query.append(" is null");
            args = new String[] {Integer.toString(profileId)};
        }
        else {
            query.append(" = ?");
            args = new String[] {Integer.toString(profileId), folderPath};
        }
        // COLLATE NOCASE orders names without regard to ASCII letter case.
        return m_db.query(APPLIST_TABLE, null, query.toString(), args, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
    }

    /**
     * Whether a folder of this name holds folders: a folder path that is the name itself or ends
     * with it as its last part.
     */
    public boolean areSubfoldersExistInAFolder(int profileId, String folderName) {
        // With folderName "Tools" the pattern is "\Tools", six characters; substr with a negative
        // start takes the last six characters of a path, so "Office\Tools" matches, and so does a
        // path equal to "Tools".
        String lastPart = "\\" + folderName;
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_ISFOLDER)
                .append(" = 1 and (").append(COLUMN_APPLIST_FOLDERPATH).append(" = ? or substr(").append(COLUMN_APPLIST_FOLDERPATH)
                .append(", -length(?)) = ?)");
        // A limit of "1" is enough because only whether any row exists matters.
        Cursor c = m_db.query(APPLIST_TABLE, new String[] {COLUMN_APPLIST_ID}, query.toString(),
                new String[] {Integer.toString(profileId), folderName, lastPart, lastPart}, null, null, null, "1");
        boolean bExists = c.getCount() > 0;
        c.close();
        return bExists;
    }

    /**
     * Cleans up application list table to ensure that only the supplied sequence number remains. This shall be called
     * onUpdate of that application list.
     * 
     * @param profileId
     * @param validSequenceNumber
     */
    public void removeNonMatchingApplicationsForProfile(int profileId, int validSequenceNumber) {
        // After a refresh that wrote every current app and folder with, say, sequence 7, this
        // deletes the profile's rows whose sequence is not 7, i.e. entries the latest list no
        // longer contains.
        StringBuilder query =
                new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_SEQ)
                        .append(" != ?");
        m_db.delete(APPLIST_TABLE, query.toString(), new String[] {Integer.toString(profileId),
                Integer.toString(validSequenceNumber)});
    }

    /**
     * Search for and then return a cursor corresponding to found/contained applications and folders within a
     * particular folder path of a profile. On tablets folders are sorted before applications, otherwise after them. If
     * an application matcher is supplied, folders are ignored and applications whose name contains the matcher are
     * returned instead.
     * 
     * @param profileId
     * @param relativePath
     *            is the folder path relative to some under arbitrary profile id, or null for the root.
     * @param appMatcher
     *            is either a string of application matcher, or null to query by folder path.
     * @return a valid cursor with all columns pertaining to the results of this query.
     */
    public Cursor getAppsAndFoldersForPath(int profileId, String relativePath, String appMatcher) {
        Cursor c = null;

        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ?");
        String sqlOrderBy;
        // isfolder is 1 for folders, so DESC puts folders first on tablets and ASC puts them after
        // the apps elsewhere; inside each group names sort case-insensitively.
        if (m_isTabletDevice) {
            sqlOrderBy = COLUMN_APPLIST_ISFOLDER + " DESC, " + COLUMN_APPLIST_FNAME + " COLLATE NOCASE";
        }
        else {
            sqlOrderBy = COLUMN_APPLIST_ISFOLDER + " ASC, " + COLUMN_APPLIST_FNAME + " COLLATE NOCASE";
        }
        if (appMatcher == null) {
            // Data retrieval by the folder path.
            if (relativePath == null) {
                query.append(" and ").append(COLUMN_APPLIST_FOLDERPATH).append(" is null");
                c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId)}, null,
                        null, sqlOrderBy);
            }
            else {
                query.append(" and ").append(COLUMN_APPLIST_FOLDERPATH).append(" = ?");
                c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId),
                        relativePath}, null, null, sqlOrderBy);
            }
        }
        else {
            // Data retrieval by application matcher
            String appMatcherLike = "%" + appMatcher + "%";
            // A search ignores folder path and returns only applications (isfolder bound as "0")
            // whose friendly name contains the matcher; SQLite LIKE ignores ASCII letter case.
            query.append(" and ").append(COLUMN_APPLIST_ISFOLDER).append(" = ?");
            query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?");
            c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId), "0",
                    appMatcherLike}, null, null, sqlOrderBy);
        }
        return c;
    }

    /**
     * Search for and then return a cursor corresponding to found/contained applications within the global application
     * table matching the provided appMatcher.
     * 
     * @param appMatcher
     *            is either a string of application matcher, or the empty string to match all applications.
     * @param columns
     *            A list of which column names to get or null to get all the columns in the database.
     * @param limit
     *            is the maximum number of rows to return, or a value of zero to get every match. Specifying a value of
     *            zero will mean there is no SQL LIMIT string.
     * @return a cursor with the results of this query, or null if appMatcher is null.
     */
    public Cursor getAllMatchingApplications(final String appMatcher, final String[] columns, final int limit) {
        Cursor c = null;

        // A null matcher returns null, not an empty cursor, so callers must test for null.
        if (appMatcher != null) {

            final boolean bEmptyString = appMatcher.equals("");
            final String appMatcherLike;
            final StringBuilder query = new StringBuilder();

            // The empty matcher skips LIKE altogether and lists every application row of every
            // profile, including rows without a friendly name.
            if (bEmptyString) {
                query.append(COLUMN_APPLIST_ISFOLDER).append(" = ?");
                // A limit of 0 becomes null, i.e. no LIMIT clause; 5 becomes "5".
                c = m_db.query(APPLIST_TABLE, columns, query.toString(), new String[] {"0"}, null, null, COLUMN_APPLIST_FNAME
                        + " COLLATE NOCASE", limit == 0 ? null : Integer.toString(limit));
            }
            else {
                // Data retrieval by application matcher
                appMatcherLike = "%" + appMatcher + "%";
                query.append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?").append(" and ")
                        .append(COLUMN_APPLIST_ISFOLDER).append(" = ?");
                c = m_db.query(APPLIST_TABLE, columns, query.toString(), new String[] {appMatcherLike, "0"}, null,
                        null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE", limit == 0 ? null : Integer.toString(limit));
            }
        }
        return c;
    }

    public Cursor getFavoritesForProfile(int profileId, String appMatcher) {
        // favorite != "0" accepts any non-zero mark; with a matcher the names are narrowed the
        // same way as in getAppsAndFoldersForPath.
        StringBuilder query =
                new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_FAVORITE)
                        .append(" != ?");
        Cursor c;
        if (appMatcher != null) {
            String appMatcherLike = "%" + appMatcher + "%";
            query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?");
            c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId), "0",
                    appMatcherLike}, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }
        else {
            c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId), "0"},
                    null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }
        return c;
    }

    public Cursor getFeaturedForProfile(int profileId, String appMatcher) {
        // Same shape as the favorites query, filtering on the featured flag instead.
        StringBuilder query =
                new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_FEATURED)
                        .append(" != ?");
        Cursor c;
        if (appMatcher != null) {
            String appMatcherLike = "%" + appMatcher + "%";
            query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?");
            c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId), "0",
                    appMatcherLike}, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }
        else {
            c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId), "0"},
                    null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }
        return c;
    }

    public Cursor getAllFavoritesForAllProfiles(String[] columns) {
        Cursor c = null;
        // Favorites of all stores at once; null columns means every column.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_FAVORITE).append(" != ?");
        c = m_db.query(APPLIST_TABLE, columns, query.toString(), new String[] {"0"}, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        return c;
    }

    public Cursor getAllFavoritesForAllProfiles() {
        return getAllFavoritesForAllProfiles(null);
    }

    /**
     * Marks the application as a favorite.
     * 
     * @param rowId
     */
    public void createFavorite(final Context context, long rowId) {
        setAppFavoriteFlag(context, rowId, true);
    }

    /**
     * Removes the application from the favorites.
     * 
     * @param rowId
     */
    public void removeFavorite(final Context context, long rowId) {
        setAppFavoriteFlag(context, rowId, false);
    }

    private void setAppFavoriteFlag(final Context context, final long rowId, final boolean bFavorite) {
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_FAVORITE, bFavorite ? 1 : 0);
        // Update the existing entry in the table.
        int rowsAffected =
                m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Long.toString(rowId)});
        // The widget is refreshed only when a row was changed, so an unknown row id has no side
        // effect.
        if (rowsAffected > 0) {
            WidgetProvider.updateFavoriteWidget(context);
        }
    }

    public void setFavoriteStatus(long rowId, String status) {
        // Writes only the subscription status column; the favorite flag is not touched.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, status);

        // Update the existing entry in the table.
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Long.toString(rowId)});
    }

    /**
     * Get Cursor over the app rows identified by the provided inName and fName combination.
     *
     * @param profileId
     *            is the profile to which this application is associated.
     * @param inName
     * @param fName
     * @param columns
     * @return cursor over the matching rows.
     */
    public Cursor getApplicationByName(int profileId, String inName, String fName, String[] columns) {
        // The clause and its arguments are built side by side, so params holds one value per ? in
        // the same order.
        List<String> params = new ArrayList<String>();
        StringBuilder query = new StringBuilder();

        /* Get all entries by profile ID */
        query.append(COLUMN_APPLIST_PROFILE_ID).append(" = ?");
        params.add(Integer.toString(profileId));

        /* Add fName to the query, if provided */
        if (fName != null) {
            query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" = ?");
            params.add(fName);
        }

        /* Add inName to the query, if provided */
        if (inName != null) {
            /* Delivery Services apps are identified by their resource ID */
            if (isDsAccount(profileId)) {
                // For store accounts the inName argument is compared with the resource id, since
                // store apps are inserted without an internal name.
                query.append(" and ").append(COLUMN_APPLIST_DS_RESOURCEID).append(" = ?");
            }
            else {
                query.append(" and ").append(COLUMN_APPLIST_INNAME).append(" = ?");
            }

            params.add(inName);
        }

        /* If neither inName nor fName was provided, reject the call */
        if (1 == params.size()) {
            // Only the profile id was added, meaning both names were null; the exception prevents
            // a query that would return every row of the profile.
            throw new IllegalArgumentException(
                    "ProfileDatabase.getApplicationByName(): must specify at least one of inName or fName");
        }

        /* Convert parameter list to required data type */
        String[] paramsArray = new String[params.size()];
        params.toArray(paramsArray);

        return m_db.query(APPLIST_TABLE, columns, query.toString(), paramsArray, null, null, null);
    }

    /**
     * Used to remove all of the applications corresponding to a particular profile ID. This is especially important
     * when the profile ID is removed!
     * 
     * @param profileRowId
     */
    public void removeAllApplicationsForProfile(long profileRowId) {
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ?");
        m_db.delete(APPLIST_TABLE, query.toString(), new String[] {Long.toString(profileRowId)});
    }

    public void removeAllMAMApplicationsForProfile(long profileId) {
        // Clears the managed-app, cookie, installer and offline-key rows of the profile with one
        // shared argument array.
        String[] whereArgs = {Long.toString(profileId)};

        // MobileAppManagement
        StringBuilder mamquery = new StringBuilder(COLUMN_PROFILE_ID).append(" = ?");
        m_db.delete(MAM_TABLE, mamquery.toString(), whereArgs);

        // MobileAppCookies
        StringBuilder cookiequery = new StringBuilder(COLUMN_PROFILE_ID).append(" = ?");
        m_db.delete(MAM_COOKIES_TABLE, cookiequery.toString(), whereArgs);

        // MAM install scheduler
        StringBuilder installerquery = new StringBuilder(COLUMN_MAM_INSTALLER_PROFILEID).append(" = ?");
        m_db.delete(MAM_INSTALLER_TABLE, installerquery.toString(), whereArgs);

        final String offlinekeysquery = COLUMN_MAM_PROFILEID + " = ?";
        // Only this delete is guarded: its SQLiteException is logged and the method still returns
        // normally.
        try {
            m_db.delete(MAM_OFFLINE_KEYS_TABLE, offlinekeysquery, whereArgs);
        }
        catch (final SQLiteException e) {
            Log.i(TAG, "Catching exception as profile was created in a previous release when the "
                    + MAM_OFFLINE_KEYS_TABLE + " table did not exist: " + e.toString());
        }
    }

    /**
     * Remove all gateway entries associated with the profile.
     * 
     * @param profileId
     *            to remove.
     */
    public void removeAllGatewaysForProfile(long profileId) {
        StringBuilder query = new StringBuilder(COLUMN_GATEWAY_PROFILEID).append(" = ?");
        m_db.delete(GATEWAYS_TABLE, query.toString(), new String[] {Long.toString(profileId)});
    }

    /**
     * Remove all beacon entries associated with the profile.
     * 
     * @param profileId
     *            to remove.
     */
    public void removeAllBeaconsForProfile(long profileId) {
        StringBuilder query = new StringBuilder(COLUMN_BEACON_PROFILEID).append(" = ?");
        m_db.delete(BEACONS_TABLE, query.toString(), new String[] {Long.toString(profileId)});
    }

    @Override
    public Cursor getApplicationCursor(long rowId) {
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        return m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Long.toString(rowId)}, null, null, null);
    }

    /**
     * Get the row ID for an application, if found.
     * 
     * @param profileId
     *            is the profile to which this application is associated, AND the one to search within
     * @param inName
     * @param fName
     * @return a valid row ID if exactly one match was found, or an invalid row ID if there was no match or too many
     *         matches.
     */
    public long getApplicationRowId(int profileId, String inName, String fName) {
        // getApplicationByName throws IllegalArgumentException when both names are null, and it
        // propagates from here before any cursor is opened; zero or several matches both leave -1.
        long rowId = -1;
        String[] columns = {COLUMN_APPLIST_ID};
        Cursor c = getApplicationByName(profileId, inName, fName, columns);
        try {
            if (c.getCount() == 1) {
                if (c.moveToFirst()) {
                    rowId = c.getLong(c.getColumnIndexOrThrow(COLUMN_APPLIST_ID));
                }
            }
        }
        finally {
            c.close();
        }

        return rowId;
    }

    public int getProfilePositionById(int profileId) {
        // Walks the name-ordered store list and returns the 0-based index of the matching id; when
        // no row matches, the initial 0 comes back, the same value as for the first store.
        int returnValue = 0;
        String sqlOrderByProfileName = COLUMN_PROFILENAME + " ASC";

        Cursor cursor = m_db.query(STORES_TABLE, null, null, null, null, null, sqlOrderByProfileName);
        int position = 0;
        try {
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    int cur_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILEID));
                    if (cur_profileId == profileId) {
                        returnValue = position;
                        break;
                    }
                    cursor.moveToNext();
                    position++;
                }
            }
        }
        finally {
            // Ensure cursor is closed.
            cursor.close();
        }

        return returnValue;
    }

    public int getRowIdForProfileByName(String profileName) {
        // -1 when no store has this name.
        int rowId = -1;
        Cursor accountCursor = getProfileByName(profileName);
        try {
            if (accountCursor.getCount() > 0) {
                if (accountCursor.moveToFirst()) {
                    rowId = accountCursor.getInt(accountCursor.getColumnIndex(COLUMN_PROFILEID));
                }
            }
        }
        finally {
            accountCursor.close();
        }

        return rowId;
    }

    /**
     * Get the row ID for a SF/XenApp/NetScaler account identified by the given server URL. If no corresponding row in
     * the database is found, -1 will be returned.
     * 
     * @param server
     *            string URL without case sensitivity.
     * @return profile ID rowId if already configured, else -1 (to indicate nothing found)
     */
    public int getRowIdForProfileByServerAddress(String server) {
        int rowId = -1;
        URL serverUrl;
        try {
            serverUrl = new URL(server); /* run this first to get better information */
        }
        catch (MalformedURLException eIgnore) {
            eIgnore.printStackTrace(); // do nothing...really
            if (!server.startsWith("http://") && !server.startsWith("https://")) {
                try {
                    serverUrl = new URL("https://" + server);
                }
                catch (MalformedURLException eIgnoreAgain) {
                    eIgnoreAgain.printStackTrace(); // do nothing...really
                    return rowId;
                }
            }
            else {

                // Already has a scheme yet is not a valid URL, so no lookup is attempted.
                return rowId;
            }
        }

        // Server address URLs are equivalent under certain critera including:
        // - Both https or http, else can be equal if both https or both http...
        // - https/http equivalence if same host, same path, no explicit port provided
        // - identical/equivalent hosts
        // - identical/equivalent ports
        // - identical/equivalent paths
        rowId = findNonWIRowId(server.toLowerCase(Locale.getDefault()), serverUrl);
        return rowId;
    }

    private int findNonWIRowId(String server, URL serverUrl) {
        int rowId = -1;
        // The caller lower-cases the address, so this first try matches only addresses stored in
        // lower case.
        Cursor accountsCursor = getProfileByServerAddress(server);
        try {
            if (accountsCursor.getCount() > 0) { // Found it
                if (accountsCursor.moveToFirst()) {
                    int storeProfileType = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                    if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                        rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                    }
                }
            }
        }
        finally {
            accountsCursor.close();
        }
        // The four-argument URL constructor keeps the parsed port, and a port of -1 is left out of
        // toExternalForm, so for an address without a port this try and the next differ from the
        // input only in scheme and case.
        if (rowId == -1) {
            try {
                server =
                        new URL("https", serverUrl.getHost(), serverUrl.getPort(), serverUrl.getPath())
                                .toExternalForm();
                accountsCursor = getProfileByServerAddress(server);
                if (accountsCursor.getCount() > 0) { // Found it
                    if (accountsCursor.moveToFirst()) {
                        int storeProfileType =
                                accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                        }
                    }
                }
            }
            catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            finally {
                accountsCursor.close();
            }
        }

        // Same rebuilt address with http instead of https.
        if (rowId == -1) {
            try {
                server =
                        new URL("http", serverUrl.getHost(), serverUrl.getPort(), serverUrl.getPath())
                                .toExternalForm();
                accountsCursor = getProfileByServerAddress(server);
                if (accountsCursor.getCount() > 0) { // Found it
                    if (accountsCursor.moveToFirst()) {
                        int storeProfileType =
                                accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                        }
                    }
                }
            }
            catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            finally {
                accountsCursor.close();
            }
        }

        // The three-argument constructor has no port, so an explicit port such as 8443 is dropped
        // from the rebuilt text.
        if (rowId == -1) {
            try {
                server = new URL("https", serverUrl.getHost(), serverUrl.getPath()).toExternalForm();
                accountsCursor = getProfileByServerAddress(server);
                if (accountsCursor.getCount() > 0) { // Found it
                    if (accountsCursor.moveToFirst()) {
                        int storeProfileType =
                                accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                        }
                    }
                }
            }
            catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            finally {
                accountsCursor.close();
            }
        }

        if (rowId == -1) {
            try {
                server = new URL("http", serverUrl.getHost(), serverUrl.getPath()).toExternalForm();
                accountsCursor = getProfileByServerAddress(server);
                if (accountsCursor.getCount() > 0) { // Found it
                    if (accountsCursor.moveToFirst()) {
                        int storeProfileType =
                                accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                        }
                    }
                }
            }
            catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            finally {
                accountsCursor.close();
            }
        }

        // An empty file part keeps scheme, host and port but drops the path.
        if (rowId == -1) {
            try {
                server = new URL("https", serverUrl.getHost(), serverUrl.getPort(), "").toExternalForm();
                accountsCursor = getProfileByServerAddress(server);
                if (accountsCursor.getCount() > 0) { // Found it
                    if (accountsCursor.moveToFirst()) {
                        int storeProfileType =
                                accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                        }
                    }
                }
            }
            catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            finally {
                accountsCursor.close();
            }
        }

        if (rowId == -1) {
            try {
                server = new URL("http", serverUrl.getHost(), serverUrl.getPort(), "").toExternalForm();
                accountsCursor = getProfileByServerAddress(server);
                if (accountsCursor.getCount() > 0) { // Found it
                    if (accountsCursor.moveToFirst()) {
                        int storeProfileType =
                                accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                        }
                    }
                }
            }
            catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            finally {
                accountsCursor.close();
            }
        }

        // The bare host, which matches an address stored without scheme, port or path.
        if (rowId == -1) {
            server = serverUrl.getHost();
            accountsCursor = getProfileByServerAddress(server);
            try {
                if (accountsCursor.getCount() > 0) { // Found it
                    if (accountsCursor.moveToFirst()) {
                        int storeProfileType =
                                accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                        }
                    }
                }
            }
            finally {
                accountsCursor.close();
            }
        }

        if (rowId == -1) {
            server = serverUrl.getHost();
            if (server != null) {
                accountsCursor = getAllProfileEntries();
                try {
                    int accountsCount = accountsCursor.getCount();
                    if (accountsCount > 0) {
                        if (accountsCursor.moveToFirst()) {
                            for (int counter = 0; counter < accountsCount; counter++) {
                                String storedServer = accountsCursor.getString(accountsCursor.getColumnIndex(COLUMN_ADDRESS));
                                try {
                                    URL storedServerUrl = new URL(storedServer);
                                    if (server.equalsIgnoreCase(storedServerUrl.getHost())) {
                                        int storeProfileType = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                                        if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                                            rowId = accountsCursor.getInt(accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                                            break;
                                        }
                                    }
                                }
                                catch (MalformedURLException e1) {
                                    e1.printStackTrace();
                                    try {
                                        URL storedServerUrl = new URL("https://" + storedServer);
                                        if (server.equalsIgnoreCase(storedServerUrl.getHost())) {
                                            int storeProfileType = accountsCursor.getInt( accountsCursor.getColumnIndex(COLUMN_PROFILETYPE));
                                            if ((storeProfileType != PROFILE_TYPE_WI) && (storeProfileType != PROFILE_TYPE_WEBUI)) {
                                                rowId = accountsCursor.getInt( accountsCursor.getColumnIndex(COLUMN_PROFILEID));
                                                break;
                                            }
                                        }
                                    }
                                    catch (MalformedURLException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                // Reached after a non-match and after a failed parse alike, so the
                                // loop always advances.
                                accountsCursor.moveToNext();
                            }

                        }
                    }

                }
                // Ensure cursor is closed.
                finally {
                    accountsCursor.close();
                }
            }
        }
        return rowId;
    }

    /**
     * Writes the same PNG bytes to every listed app row, and replaces the image URL only when one
     * is given, so all rows that share one icon download are updated together.
     */
    public void updateDsApplicationIcon(final List<Integer> appRowIds, final String imageUrl, final byte[] pngData) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_ICON, pngData);
        if (!TextUtils.isEmpty(imageUrl)) {
            values.put(COLUMN_APPLIST_DS_IMAGEURL, imageUrl);
        }

        // Prepare the request IN (...) queries
        final StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" IN (");
        // Builds the IN list as text: ids 3 and 7 give "_id IN ('3', '7', ", and cutting the last
        // two characters before adding ')' yields "_id IN ('3', '7')"; the quoted numbers still
        // match the integer key.
        for (final Integer appRowId : appRowIds) {
            query.append('\'').append(appRowId).append('\'').append(", ");
        }
        query.setLength(query.length() - 2);
        query.append(')');

        try {
            // One update in its own transaction; when the caller already holds a transaction, this
            // one nests inside it and commits with it.
            beginTransaction();
            m_db.update(APPLIST_TABLE, values, query.toString(), null);
            setTransactionSuccessful();
        }
        finally {
            endTransaction();
        }
    }

    /**
     * Finds icons already stored for an image URL among store apps of any profile, so one download
     * can serve them all; only the icon column comes back.
     */
    public Cursor getDsIconCursor(final String imageUrl) {
        final StringBuilder query =
                new StringBuilder(COLUMN_APPLIST_DS_IMAGEURL).append(" = ? and ").append(COLUMN_APPLIST_DS_ISDSAPP)
                        .append(" = ?");
        final Cursor cursor = m_db.query(APPLIST_TABLE, ICONS_ONY, query.toString(), new String[] {imageUrl, "1"},
                null, null, null);
        return cursor;
    }

    /**
     * Store apps of one profile with the given resource id; both getApplicationRowId overload for
     * resource ids and its callers rely on this filter.
     */
    private Cursor coreGetDsAppCursor(final int profileId, final String resourceId, final String[] columns) {
        final StringBuilder query =
                new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_DS_ISDSAPP)
                        .append(" = ? and ").append(COLUMN_APPLIST_DS_RESOURCEID).append(" = ?");
        final Cursor cursor = m_db.query(APPLIST_TABLE, columns, query.toString(), new String[] {Integer.toString(
                profileId), "1", resourceId}, null, null, null);
        return cursor;
    }

    /**
     * Applications of the profile without folders, all columns, in no particular order.
     */
    public Cursor getAllAppsForProfile(final int profileId) {
        final StringBuilder query =
                new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_ISFOLDER)
                        .append(" = ?");

        final Cursor cursor =
                m_db.query(APPLIST_TABLE, null, query.toString(), new String[] {Integer.toString(profileId), "0"},
                        null, null, null);
        return cursor;
    }

    /**
     * Same rows as getAllAppsForProfile but only the icon, image URL and row id.
     */
    public Cursor getAllAppsForProfileIconInfoOnly(final int profileId) {
        final StringBuilder query =
                new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_ISFOLDER)
                        .append(" = ?");

        final Cursor cursor =
            m_db.query(APPLIST_TABLE, ICON_INFO_ONLY, query.toString(), new String[] {Integer.toString(profileId), "0"},
                        null, null, null);
        return cursor;
    }

    /**
     * Provided a valid application row ID will return the associated profile ID for this singular application.
     * 
     * @param appRowId
     * @return a profile ID associated with the application, or INVALID_PROFILE_ID if no association could be made.
     */
    public int getProfileIdForApp(final int appRowId) {
        // The id is unique, so the name ordering has no effect; INVALID_PROFILE_ID (-1) comes back
        // when the row does not exist.
        int profileId = INVALID_PROFILE_ID;
        final StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        final Cursor c =
                m_db.query(APPLIST_TABLE, new String[] {COLUMN_APPLIST_PROFILE_ID}, query.toString(),
                        new String[] {Integer.toString(appRowId)}, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        try {
            if (c.moveToFirst() && c.getCount() > 0) {
                profileId = c.getInt(c.getColumnIndex(COLUMN_APPLIST_PROFILE_ID));
            }
        }
        finally {
            c.close();
        }
        return profileId;
    }

    /**
     * Get the row ID for an application, if found.
     * 
     * @param profileId
     *            is the profile to which this application is associated, AND the one to search within
     * @param resourceId
     *            is the Delivery Services resource ID to sesrch for.
     * @return the row ID of the first match, or -1 if there was no match.
     */
    public int getApplicationRowId(final int profileId, final String resourceId) {
        // Unlike the name-based lookup, the first match is returned even when several rows share
        // the resource id.
        int rowId = -1;
        Cursor c = coreGetDsAppCursor(profileId, resourceId, ProfileDatabase.COUNTING_CURSOR_COLUMNS);
        try {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    rowId = c.getInt(c.getColumnIndex(COLUMN_APPLIST_ID));
                }
            }
        }
        finally {
            c.close();
        }
        return rowId;
    }

    public void removeDataAccountWithAccountId(int accountId) {
        // Nothing to remove in this database.
    }

    public void assosiateSSODataAccountForXenAppProfile(final int profileId, final String ssoAppUrl) {
        // Nothing to associate in this database.
    }

    public void updateSSODataAccountCredentialsForXenAppProfile(final int dataAccountId, final int profileId, final String username,
            final String deviceId, final byte[] samlToken, final int samlIvType, final String samlTimestamp, final String subDomain, final String samlExpiry) {
        // Switches the data account to single sign-on: password, user id, encrypted auth and auth
        // token are blanked, isSSO becomes 1, and the SAML token with its IV type, timestamp and
        // expiry is stored; a null or empty device id is stored as "".
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_USERNAME, username);
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD, "");
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE, 0);
        values.put(COLUMN_DATA_ACCOUNT_SUBDOMAIN, subDomain);
        values.put(COLUMN_DATA_ACCOUNT_DEVICE_ID, (TextUtils.isEmpty(deviceId)) ? "" : deviceId);
        values.put(COLUMN_DATA_ACCOUNT_USER_ID, "");
        values.put(COLUMN_DATA_ACCOUNT_ENCAUTH, "");
        values.put(COLUMN_DATA_ACCOUNT_IS_SSO, 1);
        values.put(COLUMN_DATA_ACCOUNT_AUTH_TOKEN, "");
        values.put(COLUMN_DATA_ACCOUNT_SAML_TOKEN, samlToken);
        values.put(COLUMN_DATA_ACCOUNT_SAML_IV_TYPE, samlIvType);
        values.put(COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP, samlTimestamp);
        values.put(COLUMN_DATA_ACCOUNT_SAML_EXPIRY, samlExpiry);

        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        // Embeds the two int ids as text, e.g. profile 4 and account 9 give "profileId = 4 and _id
        // = 9"; the row must match both.
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_PROFILE_ID).append(" = ")
            .append(profileId)
            .append(" and ")
            .append(COLUMN_DATA_ACCOUNT_ID)
            .append(" = ")
            .append(dataAccountId);
        m_db.update(DATA_ACCOUNT_TABLE, values, queryStringBuilder.toString(), null);
        // The device id is remembered per user name and subdomain only when all three are
        // non-empty, so a later credential association for the same user can reuse it.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(subDomain) && !TextUtils.isEmpty(deviceId)) {
            addDeviceForDataAccount(username, subDomain, deviceId);
        }
    }

    /**
     * Matches the account by id alone; an unknown id changes nothing.
     */
    public void updateSSODataAccountAppUrl(final int dataAccountId, final String ssoAppUrl) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_SSO_APP_URL, ssoAppUrl);

        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(dataAccountId);
        m_db.update(DATA_ACCOUNT_TABLE, values, queryStringBuilder.toString(), null);
    }

    /**
     * Replaces the SAML token and its metadata together so the IV type always belongs to the
     * stored token.
     */
    public void updateSSODataAccountSamlToken(final int dataAccountId, final byte[] samlToken, final int samlIvType, final String samlTimestamp,
            final String samlExpiry) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_SAML_TOKEN, samlToken);
        values.put(COLUMN_DATA_ACCOUNT_SAML_IV_TYPE, samlIvType);
        values.put(COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP, samlTimestamp);
        values.put(COLUMN_DATA_ACCOUNT_SAML_EXPIRY, samlExpiry);
        m_db.update(DATA_ACCOUNT_TABLE, values, COLUMN_DATA_ACCOUNT_ID + " = ?", new String[] {String.valueOf(dataAccountId)});
    }

    /**
     * Reads the first row with this account id and returns null when there is none; the getters
     * after it work the same way and differ only in column and default, -1 for the IV type and
     * false for SSO.
     */
    public String getDataAccountUsername(final int accountId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);
        String username = null;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    username = c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_USERNAME));
                }
            }
            finally {
                c.close();
            }
        }

        return username;
    }

    public byte[] getDataAccountPassword(final int accountId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);
        byte[] passwd = null;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    passwd = c.getBlob(c.getColumnIndex(COLUMN_DATA_ACCOUNT_PASSWORD));
                }
            }
            finally {
                c.close();
            }
        }

        return passwd;
    }

    /**
     * -1 when the account does not exist, which cannot be mistaken for a stored IV type written
     * here.
     */
    public int getDataAccountPasswordIvType(final int accountId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);
        int passwdIvType = -1;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    passwdIvType = c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE));
                }
            }
            finally {
                c.close();
            }
        }

        return passwdIvType;
    }

    public String getDataAccountSubDomain(final int accountId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);
        String subDomain = null;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    subDomain = c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SUBDOMAIN));
                }
            }
            finally {
                c.close();
            }
        }

        return subDomain;
    }

    /**
     * True only when the stored flag is exactly 1.
     */
    public boolean isDataAccountSSOEnabled(final int accountId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);
        boolean isSSO = false;
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    isSSO = (c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_IS_SSO)) == 1);
                }
            }
            finally {
                c.close();
            }
        }

        return isSSO;
    }

    /**
     * Both this method and getDataAccountIdForProfileId return the first data account of a store,
     * or INVALID_PROFILE_ID (-1) when the store has none.
     */
    public int getDataAccountIdWithProfileId(final int xaProfileId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_PROFILE_ID).append(" = ").append(xaProfileId);
        int accountId = INVALID_PROFILE_ID;
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    accountId = c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_ID));
                }
            }
            finally {
                c.close();
            }
        }

        return accountId;
    }

    /**
     * The device table has no key, so the old row for this user name and subdomain is deleted
     * before the new one is inserted, leaving one device id per pair as long as all writes go
     * through here.
     */
    private void addDeviceForDataAccount(final String username, final String subDomain, final String deviceId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_DEVICE_USERNAME)
            .append(" = ? and ")
            .append(COLUMN_DATA_DEVICE_SUBDOMAIN)
            .append(" = ?");
        m_db.delete(DATA_DEVICE_TABLE, queryStringBuilder.toString(), new String[] {username, subDomain});

        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_DEVICE_ID, deviceId);
        values.put(COLUMN_DATA_DEVICE_USERNAME, username);
        values.put(COLUMN_DATA_DEVICE_SUBDOMAIN, subDomain);
        m_db.insert(DATA_DEVICE_TABLE, null, values);
    }

    /**
     * Returns "" instead of null when either input is empty or no device is stored, so the result
     * can be written straight into the deviceId column.
     */
    public String getDeviceForDataAccount(final String username, final String subDomain) {
        String deviceId = "";
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(subDomain)) {
            final StringBuilder queryStringBuilder =
                    new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
            queryStringBuilder.append(COLUMN_DATA_DEVICE_USERNAME)
                .append(" = ? and ")
                .append(COLUMN_DATA_DEVICE_SUBDOMAIN)
                .append(" = ?");

            final Cursor c =
                    m_db.query(DATA_DEVICE_TABLE, null, queryStringBuilder.toString(), new String[] {username, subDomain}, null,
                            null, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        deviceId = c.getString(c.getColumnIndex(COLUMN_DATA_DEVICE_ID));
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        return deviceId;
    }

    public int getDataAccountIdForProfileId(final int profileId) {
        final StringBuilder queryStringBuilder = new StringBuilder(ProfileDatabase.QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_PROFILE_ID).append(" = ").append(profileId);
        int accountId = INVALID_PROFILE_ID;
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    accountId = c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_ID));
                }
            }
            finally {
                c.close();
            }
        }

        return accountId;
    }

    /**
     * Parent id of the server's top-level folders; getDataHomeFolderId and the home-level queries
     * look for children of this id.
     */
    private static final String DATA_ROOT_FOLDER_ID = "root";
    /**
     * Used both as the virtual folder's id and as its file and display name.
     */
    private static final String DATA_DOWNLOADS_FOLDER_ID = "Downloads";
    /**
     * Bits of the fileFlags column: SHARED (2) marks folders shared with the user, NEWLY_SHARED
     * (4) stays set until clearNewlySharedFlagForDataSharedFolders runs, STALE (8) marks children
     * whose folder is being relisted.
     */
    private static final int DATA_FLAG_SHARED = 2;
    private static final int DATA_FLAG_NEWLY_SHARED = 4;
    private static final int DATA_FLAG_STALE = 8;
    /**
     * Takes its two arguments in the order dataArgs produces: account id first, item id second.
     */
    private static final String DATA_ITEM_SELECTION = COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + COLUMN_DATA_LIST_ID + " = ?";
    /**
     * Folders first (isDir 1 sorts before 0 with desc), then display names without regard to ASCII
     * case.
     */
    private static final String DATA_ITEM_ORDER = COLUMN_DATA_LIST_IS_DIR + " desc, " + COLUMN_DATA_LIST_DISPLAY_NAME + " collate nocase";

    /**
     * Puts the account id in front of the other values, e.g. dataArgs(5, "root") gives {"5",
     * "root"} and dataArgs(5) gives {"5"}.
     */
    private static String[] dataArgs(final int accountId, final String... values) {
        final String[] args = new String[values.length + 1];
        args[0] = String.valueOf(accountId);
        System.arraycopy(values, 0, args, 1, values.length);
        return args;
    }

    /**
     * null when the account does not exist or the column is NULL.
     */
    private String getDataAccountString(final int accountId, final String column) {
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, new String[] {column}, COLUMN_DATA_ACCOUNT_ID + " = ?",
                new String[] {String.valueOf(accountId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        }
        finally {
            c.close();
        }
    }

    /**
     * Needs a cursor on a row that includes every data-account column; the auth token is not a
     * constructor argument and is set on the field afterwards.
     */
    private static DataAccount dataAccountFromCursor(final Cursor c) {
        final DataAccount account = new DataAccount(c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_USER_ID)),
                c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_PROFILE_ID)), c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_DEVICE_ID)),
                c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_ENCAUTH)), c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_USER_FIRSTNAME)),
                c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_USER_LASTNAME)), c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_IS_SSO)) == 1,
                c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_ID)), c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SUBDOMAIN)));
        account.authid = c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_AUTH_TOKEN));
        return account;
    }

    public DataAccount getDataAccount(final int accountId) {
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, COLUMN_DATA_ACCOUNT_ID + " = ?", new String[] {String.valueOf(accountId)},
                null, null, null);
        try {
            return c.moveToFirst() ? dataAccountFromCursor(c) : null;
        }
        finally {
            c.close();
        }
    }

    public ArrayList<DataAccount> getDataAccounts() {
        final ArrayList<DataAccount> accounts = new ArrayList<DataAccount>();
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, null, null, null, null, null);
        try {
            // moveToNext from the initial position before the first row visits every row, and none
            // on an empty table.
            while (c.moveToNext()) {
                accounts.add(dataAccountFromCursor(c));
            }
        }
        finally {
            c.close();
        }
        return accounts;
    }

    /**
     * Stores what the data service returned on sign-in; the user name, password and SAML token stay.
     */
    public void updateDataAccount(final int accountId, final DataAccount account) {
        // Writes the account's fields under accountId, not under any id the object carries; user
        // name, password and SAML columns keep their stored values.
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_USER_ID, account.getUserId());
        values.put(COLUMN_DATA_ACCOUNT_DEVICE_ID, account.getDeviceId());
        values.put(COLUMN_DATA_ACCOUNT_ENCAUTH, account.getEncAuth());
        values.put(COLUMN_DATA_ACCOUNT_AUTH_TOKEN, account.getAuthId());
        values.put(COLUMN_DATA_ACCOUNT_USER_FIRSTNAME, account.getUserFirstName());
        values.put(COLUMN_DATA_ACCOUNT_USER_LASTNAME, account.getUserLastName());
        m_db.update(DATA_ACCOUNT_TABLE, values, COLUMN_DATA_ACCOUNT_ID + " = ?", new String[] {String.valueOf(accountId)});
        // The device is registered under the user name stored in the table, read back after the
        // update.
        final String username = getDataAccountUsername(accountId);
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(account.getSubDomain()) && !TextUtils.isEmpty(account.getDeviceId())) {
            addDeviceForDataAccount(username, account.getSubDomain(), account.getDeviceId());
        }
    }

    /**
     * Stores the user's own data credentials for the store's data account, creating the account when the store has
     * none; the next sign-in registers again.
     */
    public void associateDataAccountCredentialsForXenAppProfile(final int dataAccountId, final int profileId, final String username,
            final byte[] password, final int passwordIvType, final String subDomain) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_PROFILE_ID, profileId);
        values.put(COLUMN_DATA_ACCOUNT_USERNAME, username);
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD, password);
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE, passwordIvType);
        values.put(COLUMN_DATA_ACCOUNT_SUBDOMAIN, subDomain);
        // Reuses the device id remembered for this user and subdomain, or "" when there is none.
        values.put(COLUMN_DATA_ACCOUNT_DEVICE_ID, getDeviceForDataAccount(username, subDomain));
        values.put(COLUMN_DATA_ACCOUNT_USER_ID, "");
        values.put(COLUMN_DATA_ACCOUNT_ENCAUTH, "");
        values.put(COLUMN_DATA_ACCOUNT_IS_SSO, 0);
        // The blank auth token makes isLastDataLoginSuccessful return false until a sign-in stores
        // a token again.
        values.put(COLUMN_DATA_ACCOUNT_AUTH_TOKEN, "");
        // Upsert: when dataAccountId names an existing row it is updated; for -1, or an id that
        // matches no row, a new row is inserted and receives the next autoincrement id.
        if (dataAccountId == INVALID_PROFILE_ID
                || m_db.update(DATA_ACCOUNT_TABLE, values, COLUMN_DATA_ACCOUNT_ID + " = ?", new String[] {String.valueOf(dataAccountId)}) == 0) {
            m_db.insert(DATA_ACCOUNT_TABLE, null, values);
        }
    }

    public String getDataAccountAuthToken(final int accountId) {
        return getDataAccountString(accountId, COLUMN_DATA_ACCOUNT_AUTH_TOKEN);
    }

    /**
     * An empty token is what isLastDataLoginSuccessful reads as no successful sign-in.
     */
    public void invalidateDataAuthToken(final int accountId) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_AUTH_TOKEN, "");
        m_db.update(DATA_ACCOUNT_TABLE, values, COLUMN_DATA_ACCOUNT_ID + " = ?", new String[] {String.valueOf(accountId)});
    }

    /**
     * A sign-in that succeeded leaves its token until the token is invalidated.
     */
    public boolean isLastDataLoginSuccessful(final int accountId) {
        return !TextUtils.isEmpty(getDataAccountAuthToken(accountId));
    }

    public void invalidateDataAccountCredentials(final int accountId) {
        // Password and token are blanked and the SAML token set to NULL, while user name,
        // subdomain and device id stay for the next sign-in.
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD, "");
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE, 0);
        values.put(COLUMN_DATA_ACCOUNT_AUTH_TOKEN, "");
        values.putNull(COLUMN_DATA_ACCOUNT_SAML_TOKEN);
        m_db.update(DATA_ACCOUNT_TABLE, values, COLUMN_DATA_ACCOUNT_ID + " = ?", new String[] {String.valueOf(accountId)});
    }

    public DataSAMLtokenGetTaskResult getDataAccountSamlToken(final int accountId) {
        final DataSAMLtokenGetTaskResult result = new DataSAMLtokenGetTaskResult();
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, COLUMN_DATA_ACCOUNT_ID + " = ?", new String[] {String.valueOf(accountId)},
                null, null, null);
        try {
            // When no row matches, the result object is returned as constructed, with none of its
            // fields set here.
            if (c.moveToFirst()) {
                result.m_samlEncrypt = c.getBlob(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SAML_TOKEN));
                result.m_samlIV = c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SAML_IV_TYPE));
                result.m_subdomain = c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SUBDOMAIN));
                result.m_emailID = c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_USERNAME));
                result.m_timeStamp = parseDataLong(c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP)));
                result.m_samlExpiry = parseDataLong(c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SAML_EXPIRY)));
            }
        }
        finally {
            c.close();
        }
        return result;
    }

    /**
     * "12345" gives 12345; null, "" and non-numeric text such as "abc" give 0.
     */
    private static Long parseDataLong(final String value) {
        try {
            return TextUtils.isEmpty(value) ? 0L : Long.valueOf(value);
        }
        catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Removes the data accounts of a wiped user with every file and folder row they hold.
     */
    public void removeDataAccountWithUserId(final String userId) {
        // Deletes each matching account's list and search rows, using the ids read from this
        // cursor, before deleting the account rows themselves.
        final Cursor c = m_db.query(DATA_ACCOUNT_TABLE, new String[] {COLUMN_DATA_ACCOUNT_ID}, COLUMN_DATA_ACCOUNT_USER_ID + " = ?",
                new String[] {userId}, null, null, null);
        try {
            while (c.moveToNext()) {
                final String[] args = {c.getString(0)};
                m_db.delete(DATA_LIST_TABLE, COLUMN_DATA_LIST_ACCOUNT_ID + " = ?", args);
                m_db.delete(DATA_SEARCH_TABLE, COLUMN_DATA_LIST_ACCOUNT_ID + " = ?", args);
            }
        }
        finally {
            c.close();
        }
        m_db.delete(DATA_ACCOUNT_TABLE, COLUMN_DATA_ACCOUNT_USER_ID + " = ?", new String[] {userId});
    }

    /**
     * Only the signed-in account's listings are cached: other accounts keep just their offline (favorite) files.
     */
    public void makeSpaceForDataAccount(final int accountId) {
        final String[] args = {String.valueOf(accountId)};
        // Other accounts keep only list rows marked favorite, which includes the Downloads folder
        // and offline files, and lose all their search rows.
        m_db.delete(DATA_LIST_TABLE, COLUMN_DATA_LIST_ACCOUNT_ID + " != ? and " + COLUMN_DATA_LIST_IS_FAVORITE + " = 0", args);
        m_db.delete(DATA_SEARCH_TABLE, COLUMN_DATA_LIST_ACCOUNT_ID + " != ?", args);
    }

    /**
     * The offline files show on the home level as one folder, "Downloads", kept outside the server's tree.
     */
    public void createVirtualDownloadsFolder(final int accountId) {
        // Skipped for an invalid account id; CONFLICT_IGNORE leaves an existing Downloads row
        // untouched on repeat calls.
        if (accountId != INVALID_PROFILE_ID) {
            final FolderDataItem downloads = new FolderDataItem(DATA_DOWNLOADS_FOLDER_ID);
            downloads.filename = DATA_DOWNLOADS_FOLDER_ID;
            downloads.displayname = DATA_DOWNLOADS_FOLDER_ID;
            // Its parent is "" rather than root, so getDataHomeFolderId never picks it; it reaches
            // the home level through its favorite mark.
            downloads.parentid = "";
            downloads.isFavorite = true;
            m_db.insertWithOnConflict(DATA_LIST_TABLE, null, dataItemValues(accountId, downloads), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * The user's own folder is the one root folder that is not shared.
     */
    public String getDataHomeFolderId(final int accountId) {
        // (fileFlags & 2) = 0 leaves out shared folders; returns "" when no such folder is stored
        // and the first row when several are.
        final Cursor c = m_db.query(DATA_LIST_TABLE, new String[] {COLUMN_DATA_LIST_ID}, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and "
                + COLUMN_DATA_LIST_PARENT_ID + " = ? and " + COLUMN_DATA_LIST_IS_DIR + " = 1 and (" + COLUMN_DATA_LIST_FLAG + " & "
                + DATA_FLAG_SHARED + ") = 0", dataArgs(accountId, DATA_ROOT_FOLDER_ID), null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        }
        finally {
            c.close();
        }
    }

    /**
     * The settings are one row for all stores.
     */
    public Cursor getSdCardSettingsCursor(final int profileId) {
        return m_db.query(SETTINGS_TABLE, new String[] {COLUMN_SDCARD_ACCESSLEVEL}, null, null, null, null, null);
    }

    public void setSdCardAccessLevel(final int profileId, final int accessLevel) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_SDCARD_ACCESSLEVEL, accessLevel);
        // No where clause: every settings row gets the new level, whatever profileId is passed.
        m_db.update(SETTINGS_TABLE, values, null, null);
    }

    /**
     * The store's published apps that open files with this extension (stored as ",ext1,.ext2,").
     */
    public Cursor getApplicationByExtension(final int profileId, final String extension) {
        // Locale.US lower-casing avoids locale-specific letter mappings; for "PDF" the patterns
        // are "%,pdf,%" and "%,.pdf,%", so a stored ",doc,.pdf," matches through the second one.
        final String ext = extension.toLowerCase(Locale.US);
        return m_db.query(APPLIST_TABLE, null, COLUMN_APPLIST_PROFILE_ID + " = ? and (lower(" + COLUMN_APPLIST_FEXTENSIONS
                + ") like ? or lower(" + COLUMN_APPLIST_FEXTENSIONS + ") like ?)",
                new String[] {String.valueOf(profileId), "%," + ext + ",%", "%,." + ext + ",%"}, null, null, null);
    }

    private static ContentValues dataItemValues(final int accountId, final DataItem item) {
        // Folders are recognised by being FolderDataItem instances; everything else is cast to
        // FileDataItem for its extension.
        final boolean isDir = item instanceof FolderDataItem;
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_LIST_ID, item.getId());
        values.put(COLUMN_DATA_LIST_ACCOUNT_ID, accountId);
        values.put(COLUMN_DATA_LIST_FILE_NAME, item.filename);
        values.put(COLUMN_DATA_LIST_DISPLAY_NAME, item.displayname);
        values.put(COLUMN_DATA_LIST_FILE_PATH, item.parentsemanticpath);
        // Folders store a NULL file type.
        values.put(COLUMN_DATA_LIST_FILE_TYPE, isDir ? null : ((FileDataItem) item).extension);
        values.put(COLUMN_DATA_LIST_PARENT_ID, item.parentid);
        values.put(COLUMN_DATA_LIST_GRAND_PARENT_ID, item.grandparentid);
        values.put(COLUMN_DATA_LIST_IS_FAVORITE, item.isFavorite ? 1 : 0);
        values.put(COLUMN_DATA_LIST_IS_DIR, isDir ? 1 : 0);
        values.put(COLUMN_DATA_LIST_MD5, item.md5);
        values.put(COLUMN_DATA_LIST_CREATION_DATE, item.creationdate);
        // Negative sizes are stored as 0, e.g. -1 becomes 0.
        values.put(COLUMN_DATA_LIST_FILE_SIZE, Math.max(0L, item.getSizeInBytes()));
        values.put(COLUMN_DATA_LIST_CAN_DOWNLOAD, item.candownload ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CAN_UPLOAD, item.canupload ? 1 : 0);
        // Files always store flag 0; folders store their own dataFlag, which putDataItem may then
        // combine with stored bits.
        values.put(COLUMN_DATA_LIST_FLAG, isDir ? ((FolderDataItem) item).dataFlag : 0);
        values.put(COLUMN_DATA_LIST_PROGENY_EDIT_DATE, item.progenyeditdate);
        values.put(COLUMN_DATA_LIST_CAN_VIEW, item.canview ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CAN_DELETE, item.candelete ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CREATOR_NAME, item.creatorname);
        values.put(COLUMN_DATA_LIST_CREATOR_LNAME, item.creatorlname);
        values.put(COLUMN_DATA_LIST_CREATOR_FNAME, item.creatorfname);
        values.put(COLUMN_DATA_LIST_IS_OWNER, item.isowner ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS, item.canmanagepermissions ? 1 : 0);
        values.put(COLUMN_DATA_LIST_FILE_COUNT, item.filecount);
        values.put(COLUMN_DATA_LIST_STREAM_ID, item.streamid);
        return values;
    }

    public DataItem getDataItemFromCursorInPosition(final Cursor cursor, final int position) {
        // Returns null for a null cursor or a position outside its rows; otherwise the cursor is
        // left at that position.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        // isDir decides which factory builds the item, so a cursor must include that column.
        return cursor.getInt(cursor.getColumnIndex(COLUMN_DATA_LIST_IS_DIR)) == 1 ? FolderDataItem.createFromCursor(cursor)
                : FileDataItem.createFromCursor(cursor);
    }

    private DataItem getDataItem(final String table, final String column, final int accountId, final String value, final String extra) {
        // A null key returns null without querying, since binding a null string argument would
        // throw IllegalArgumentException.
        if (value == null) {
            return null;
        }
        // extra is appended as raw SQL and must be empty or start with " and"; the order puts a
        // folder ahead of a file with the same key, and the limit keeps one row.
        final Cursor c = m_db.query(table, null, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + column + " = ?" + extra,
                dataArgs(accountId, value), null, null, DATA_ITEM_ORDER, "1");
        try {
            return getDataItemFromCursorInPosition(c, 0);
        }
        finally {
            c.close();
        }
    }

    private ArrayList<DataItem> getDataItems(final Cursor c) {
        // Takes ownership of the cursor: it is always closed here, even when building an item
        // throws.
        final ArrayList<DataItem> items = new ArrayList<DataItem>();
        try {
            for (int i = 0; i < c.getCount(); i++) {
                items.add(getDataItemFromCursorInPosition(c, i));
            }
        }
        finally {
            c.close();
        }
        return items;
    }

    public DataItem getDataItemWithId(final int accountId, final String id) {
        return getDataItem(DATA_LIST_TABLE, COLUMN_DATA_LIST_ID, accountId, id, "");
    }

    public DataItem getSearchDataItemWithId(final int accountId, final String id) {
        return getDataItem(DATA_SEARCH_TABLE, COLUMN_DATA_LIST_ID, accountId, id, "");
    }

    public DataItem getDataItemWithStreamId(final int accountId, final String streamId) {
        return getDataItem(DATA_LIST_TABLE, COLUMN_DATA_LIST_STREAM_ID, accountId, streamId, "");
    }

    /**
     * A child of the folder that is not stale, i.e. the folder's listing is stored.
     */
    public DataItem getDataItemWithParentId(final int accountId, final String parentId) {
        // Passes the stale filter as the extra clause, so any child still carrying bit 8 is
        // ignored.
        return getDataItem(DATA_LIST_TABLE, COLUMN_DATA_LIST_PARENT_ID, accountId, parentId,
                " and (" + COLUMN_DATA_LIST_FLAG + " & " + DATA_FLAG_STALE + ") = 0");
    }

    public boolean containsFolderId(final int accountId, final String id) {
        final DataItem item = getDataItemWithId(accountId, id);
        // false both when the id is unknown and when it belongs to a file.
        return item instanceof FolderDataItem;
    }

    public boolean containsFileId(final int accountId, final String id) {
        final DataItem item = getDataItemWithId(accountId, id);
        return item instanceof FileDataItem;
    }

    public boolean isDataItemFavorite(final int accountId, final DataItem dataItem) {
        // Reads the stored row rather than the given item's own flag.
        final DataItem item = getDataItemWithId(accountId, dataItem.getId());
        return item != null && item.isFavorite;
    }

    public Cursor getCursorForDataItemsUnderFolderId(final int accountId, final String folderId) {
        // Direct children of the folder for the account, folders first.
        return m_db.query(DATA_LIST_TABLE, null, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + COLUMN_DATA_LIST_PARENT_ID + " = ?",
                dataArgs(accountId, folderId), null, null, DATA_ITEM_ORDER);
    }

    public ArrayList<DataItem> getDataItemsUnderFolderId(final int accountId, final String folderId) {
        return getDataItems(getCursorForDataItemsUnderFolderId(accountId, folderId));
    }

    /**
     * Stores the item, keeping the offline (favorite) mark and the shared-folder flags of a stored row.
     */
    public void addDataItem(final int accountId, final DataItem item) {
        putDataItem(accountId, item, item.parentid);
    }

    private void putDataItem(final int accountId, final DataItem item, final String parentId) {
        // The parent id given here overrides the item's own, so insertDataItems can file items
        // under the folder that was listed.
        final ContentValues values = dataItemValues(accountId, item);
        values.put(COLUMN_DATA_LIST_PARENT_ID, parentId);
        final DataItem stored = getDataItemWithId(accountId, item.getId());
        if (stored != null) {
            // A stored offline mark wins: a fresh listing that reports the item as not favorite
            // cannot clear it.
            values.put(COLUMN_DATA_LIST_IS_FAVORITE, (item.isFavorite || stored.isFavorite) ? 1 : 0);
            if (stored instanceof FolderDataItem) {
                // Keeps the shared bits of a stored folder and drops its stale bit: stored 6 with
                // new 0 gives 0 | (6 & 6) = 6, and stored 10 gives 0 | (10 & 6) = 2.
                values.put(COLUMN_DATA_LIST_FLAG, values.getAsInteger(COLUMN_DATA_LIST_FLAG)
                        | (((FolderDataItem) stored).dataFlag & (DATA_FLAG_SHARED | DATA_FLAG_NEWLY_SHARED)));
            }
        }
        // replace deletes the row with the same (id, accountId) key and inserts the new one.
        m_db.replace(DATA_LIST_TABLE, null, values);
    }

    /**
     * Maps the listed items under the folder; the folder's stale children that were not listed again go, offline
     * (favorite) files stay.
     */
    public boolean insertDataItems(final int accountId, final FolderDataItem parentFolder, final ArrayList<DataItem> dataItems) {
        // Works with invalidateDataItemsUnderFolderId: that call sets bit 8 on the folder's
        // children, putting a listed item clears it, so the delete below removes only children
        // missing from the new listing that are not marked favorite.
        m_db.beginTransaction();
        try {
            for (DataItem item : dataItems) {
                putDataItem(accountId, item, parentFolder.getId());
            }
            // Runs after all puts inside the same transaction, so children just relisted have
            // already lost the stale bit.
            m_db.delete(DATA_LIST_TABLE, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + COLUMN_DATA_LIST_PARENT_ID + " = ? and ("
                    + COLUMN_DATA_LIST_FLAG + " & " + DATA_FLAG_STALE + ") != 0 and " + COLUMN_DATA_LIST_IS_FAVORITE + " = 0",
                    dataArgs(accountId, parentFolder.getId()));
            m_db.setTransactionSuccessful();
            return true;
        }
        catch (SQLException e) {
            Log.e(TAG, "insertDataItems failed", e);
            // The transaction was not marked successful, so endTransaction rolls back every put
            // and the delete.
            return false;
        }
        finally {
            m_db.endTransaction();
        }
    }

    public void invalidateDataItemsUnderFolderId(final int accountId, final String folderId) {
        // Sets bit 8 on every row directly under the folder, e.g. a flag of 2 becomes 10; execSQL
        // is needed because ContentValues cannot express a value computed from the column itself.
        m_db.execSQL("update " + DATA_LIST_TABLE + " set " + COLUMN_DATA_LIST_FLAG + " = " + COLUMN_DATA_LIST_FLAG + " | "
                + DATA_FLAG_STALE + " where " + COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + COLUMN_DATA_LIST_PARENT_ID + " = ?",
                dataArgs(accountId, folderId));
    }

    public void updateDataItemPermissions(final int accountId, final FolderDataItem folder) {
        // Only the permission columns change; names, flags and the offline mark stay.
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_LIST_CAN_DOWNLOAD, folder.candownload ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CAN_UPLOAD, folder.canupload ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CAN_VIEW, folder.canview ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CAN_DELETE, folder.candelete ? 1 : 0);
        values.put(COLUMN_DATA_LIST_IS_OWNER, folder.isowner ? 1 : 0);
        values.put(COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS, folder.canmanagepermissions ? 1 : 0);
        m_db.update(DATA_LIST_TABLE, values, DATA_ITEM_SELECTION, dataArgs(accountId, folder.getId()));
    }

    /**
     * Marks a file for offline use, storing it first when only a search result held it.
     */
    public void setDataItemFavoriteFlag(final int accountId, final DataItem item, final boolean isFavorite) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_LIST_IS_FAVORITE, isFavorite ? 1 : 0);
        // Unmarking an item that has no stored row changes nothing; marking one inserts the item's
        // full row with the favorite value from values, as happens for a file known only from a
        // search.
        if (m_db.update(DATA_LIST_TABLE, values, DATA_ITEM_SELECTION, dataArgs(accountId, item.getId())) == 0 && isFavorite) {
            final ContentValues itemValues = dataItemValues(accountId, item);
            itemValues.putAll(values);
            m_db.insert(DATA_LIST_TABLE, null, itemValues);
        }
    }

    public void setSharedFolderFavoriteFlag(final int accountId, final DataItem item, final boolean isFavorite) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_LIST_IS_FAVORITE, isFavorite ? 1 : 0);
        // Rows without the shared bit are left unchanged, so this has no effect on ordinary
        // folders.
        m_db.update(DATA_LIST_TABLE, values, DATA_ITEM_SELECTION + " and (" + COLUMN_DATA_LIST_FLAG + " & " + DATA_FLAG_SHARED + ") != 0",
                dataArgs(accountId, item.getId()));
    }

    public void removeDataItemWithId(final int accountId, final String id) {
        m_db.delete(DATA_LIST_TABLE, DATA_ITEM_SELECTION, dataArgs(accountId, id));
    }

    /**
     * Deletes the folder's rows except offline (favorite) files and the folders that lead to them.
     */
    public void deleteNonFavoritesFromFolderRecursivelyWithTransaction(final int accountId, final FolderDataItem folder) {
        // The recursion runs in one transaction, so an exception midway leaves every row in place.
        m_db.beginTransaction();
        try {
            deleteNonFavorites(accountId, folder);
            m_db.setTransactionSuccessful();
        }
        finally {
            m_db.endTransaction();
        }
    }

    private boolean deleteNonFavorites(final int accountId, final DataItem item) {
        // Only a favorite file keeps itself; a folder is kept only when something under it is
        // kept. In folder A holding favorite file f and folder B with ordinary file g, g and B are
        // deleted while f and A stay.
        boolean keep = item.isFavorite && item instanceof FileDataItem;
        if (item instanceof FolderDataItem) {
            for (DataItem child : getDataItemsUnderFolderId(accountId, item.getId())) {
                // A child whose id equals its folder's is skipped, so a self-referencing row
                // cannot recurse forever.
                if (!child.getId().equals(item.getId()) && deleteNonFavorites(accountId, child)) {
                    keep = true;
                }
            }
        }
        // Deleted after its children were visited, so the children query above still found them.
        if (!keep) {
            removeDataItemWithId(accountId, item.getId());
        }
        return keep;
    }

    /**
     * Moves the stored file's row (its folder and offline mark) to the version fetched from the server.
     */
    public void updateFileDataItemVersion(final int accountId, final FileDataItem cachedItem, final FileDataItem newItem) {
        final ContentValues values = dataItemValues(accountId, newItem);
        // The stored row supplies the folder and offline mark; without one, the new item's own
        // parent and favorite values are used.
        final DataItem stored = getDataItemWithId(accountId, cachedItem.getId());
        if (stored != null) {
            values.put(COLUMN_DATA_LIST_PARENT_ID, stored.parentid);
            values.put(COLUMN_DATA_LIST_IS_FAVORITE, stored.isFavorite ? 1 : 0);
        }
        // Deleting the old id and writing the new row in one transaction means the file is never
        // missing or listed twice, even when the new version has a different id.
        m_db.beginTransaction();
        try {
            removeDataItemWithId(accountId, cachedItem.getId());
            m_db.replace(DATA_LIST_TABLE, null, values);
            m_db.setTransactionSuccessful();
        }
        finally {
            m_db.endTransaction();
        }
    }

    private boolean hasDataItemPermission(final int accountId, final DataItem item, final String column) {
        // false when the row is missing or the column holds anything other than 1.
        final Cursor c = m_db.query(DATA_LIST_TABLE, new String[] {column}, DATA_ITEM_SELECTION, dataArgs(accountId, item.getId()),
                null, null, null);
        try {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
        finally {
            c.close();
        }
    }

    public boolean checkUploadPermissionForDataItem(final int accountId, final FileDataItem item) {
        return hasDataItemPermission(accountId, item, COLUMN_DATA_LIST_CAN_UPLOAD);
    }

    public boolean checkDownloadPermissionForDataItem(final int accountId, final DataItem item) {
        return hasDataItemPermission(accountId, item, COLUMN_DATA_LIST_CAN_DOWNLOAD);
    }

    public boolean checkDeletePermissionForDataItem(final int accountId, final DataItem item) {
        return hasDataItemPermission(accountId, item, COLUMN_DATA_LIST_CAN_DELETE);
    }

    public Cursor getDataItemsForSearchResult(final int accountId) {
        // The latest search results of the account, folders first.
        return m_db.query(DATA_SEARCH_TABLE, null, COLUMN_DATA_LIST_ACCOUNT_ID + " = ?", dataArgs(accountId), null, null,
                DATA_ITEM_ORDER);
    }

    /**
     * The search table holds the last search's results only.
     */
    public void insertDataItemsForSearchTable(final int accountId, final ArrayList<DataItem> dataItems) {
        m_db.beginTransaction();
        try {
            // Clears the account's previous results first, so the table holds only this search.
            m_db.delete(DATA_SEARCH_TABLE, COLUMN_DATA_LIST_ACCOUNT_ID + " = ?", dataArgs(accountId));
            for (DataItem item : dataItems) {
                // replace tolerates the same id appearing twice in the results; the later item
                // wins.
                m_db.replace(DATA_SEARCH_TABLE, null, dataItemValues(accountId, item));
            }
            m_db.setTransactionSuccessful();
        }
        finally {
            m_db.endTransaction();
        }
    }

    public Cursor getCursorForDataSharedFolders(final int accountId) {
        // Any row of the account with bit 2 set, at any depth.
        return m_db.query(DATA_LIST_TABLE, null, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and (" + COLUMN_DATA_LIST_FLAG + " & "
                + DATA_FLAG_SHARED + ") != 0", dataArgs(accountId), null, null, DATA_ITEM_ORDER);
    }

    public ArrayList<DataItem> getDataSharedFolders(final int accountId) {
        return getDataItems(getCursorForDataSharedFolders(accountId));
    }

    /**
     * Replaces the folders shared with the user; a folder not stored before is marked newly shared.
     */
    public void insertDataSharedFolders(final int accountId, final ArrayList<DataItem> sharedFolders) {
        m_db.beginTransaction();
        try {
            // Ids of the new list, used to find stored shared folders that are no longer shared.
            final ArrayList<String> ids = new ArrayList<String>();
            for (DataItem item : sharedFolders) {
                ids.add(item.getId());
            }
            // Stored shared folders missing from the new list are deleted; getDataSharedFolders
            // closes its own cursor, so deleting while iterating its list is safe.
            for (DataItem stored : getDataSharedFolders(accountId)) {
                if (!ids.contains(stored.getId())) {
                    removeDataItemWithId(accountId, stored.getId());
                }
            }
            for (DataItem item : sharedFolders) {
                final DataItem stored = getDataItemWithId(accountId, item.getId());
                final ContentValues values = dataItemValues(accountId, item);
                // The flag is SHARED plus either the stored NEWLY_SHARED bit or, for a folder not
                // stored before, NEWLY_SHARED: a new folder gets 2 | 4 = 6, a stored one with 2
                // keeps 2, one with 6 keeps 6; other stored bits are dropped.
                values.put(COLUMN_DATA_LIST_FLAG, DATA_FLAG_SHARED | (stored instanceof FolderDataItem
                        ? ((FolderDataItem) stored).dataFlag & DATA_FLAG_NEWLY_SHARED : DATA_FLAG_NEWLY_SHARED));
                m_db.replace(DATA_LIST_TABLE, null, values);
            }
            m_db.setTransactionSuccessful();
        }
        finally {
            m_db.endTransaction();
        }
    }

    public void clearNewlySharedFlagForDataSharedFolders(final int accountId) {
        // & ~4 clears only the newly-shared bit on every row of the account: 6 becomes 2 and 10
        // stays 10.
        m_db.execSQL("update " + DATA_LIST_TABLE + " set " + COLUMN_DATA_LIST_FLAG + " = " + COLUMN_DATA_LIST_FLAG + " & ~"
                + DATA_FLAG_NEWLY_SHARED + " where " + COLUMN_DATA_LIST_ACCOUNT_ID + " = ?", dataArgs(accountId));
    }

    public Cursor getCursorForFavoriteFileItems(final int accountId) {
        // Offline files only, folders excluded, across all folders of the account.
        return m_db.query(DATA_LIST_TABLE, null, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + COLUMN_DATA_LIST_IS_DIR + " = 0 and "
                + COLUMN_DATA_LIST_IS_FAVORITE + " = 1", dataArgs(accountId), null, null, DATA_ITEM_ORDER);
    }

    public ArrayList<DataItem> getFavoriteFileItems(final int accountId) {
        return getDataItems(getCursorForFavoriteFileItems(accountId));
    }

    /**
     * The home level: the user's own folder, the subscribed shared folders and the Downloads folder.
     */
    public Cursor getCursorForFavoriteFolderItems(final int accountId) {
        // Downloads appears here through its favorite mark, since its parent is "" rather than
        // root.
        return m_db.query(DATA_LIST_TABLE, null, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + COLUMN_DATA_LIST_IS_DIR + " = 1 and ("
                + COLUMN_DATA_LIST_PARENT_ID + " = ? or " + COLUMN_DATA_LIST_IS_FAVORITE + " = 1)",
                dataArgs(accountId, DATA_ROOT_FOLDER_ID), null, null, DATA_ITEM_ORDER);
    }

    public Cursor getCursorForFavoriteFolderItemsExcludingDownloads(final int accountId) {
        // Same selection with the Downloads folder left out by id.
        return m_db.query(DATA_LIST_TABLE, null, COLUMN_DATA_LIST_ACCOUNT_ID + " = ? and " + COLUMN_DATA_LIST_IS_DIR + " = 1 and ("
                + COLUMN_DATA_LIST_PARENT_ID + " = ? or " + COLUMN_DATA_LIST_IS_FAVORITE + " = 1) and " + COLUMN_DATA_LIST_ID + " != ?",
                dataArgs(accountId, DATA_ROOT_FOLDER_ID, DATA_DOWNLOADS_FOLDER_ID), null, null, DATA_ITEM_ORDER);
    }

    public int getProfileType(int profileId) {
        int profileType = PROFILE_TYPE_PNA;
        int queriedProfileType = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, profileId);
        // A missing store reads as -1 and is reported as PROFILE_TYPE_PNA.
        if (queriedProfileType != INVALID) {
            profileType = queriedProfileType;
        }
        return profileType;
    }

    public boolean updateProfileType(int profileId, int profileType) {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILETYPE, profileType);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {String.valueOf(profileId)});
        return rowsImpacted > 0;
    }

    public void updateStoreServiceRecordId(int profileId, String srid) {
        ContentValues values = new ContentValues();
        // Overwrites the service record id used by getStoresWithMatchingSRID; an unknown profile
        // id changes nothing.
        values.put(COLUMN_SERVICE_RECORD_ID, srid);

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        m_db.update(STORES_TABLE, values, query.toString(), new String[] {String.valueOf(profileId)});
    }

    /**
     * Names come in the order of getGatewayCursorForProfile, which has no ORDER BY;
     * getDefaultGatewayPosition counts over the same query, so an index from one is meant for the
     * other.
     */
    public ArrayList<String> getGatewayNamesForProfile(int profileId) {
        ArrayList<String> gatewayNames = new ArrayList<String>();
        Cursor c = getGatewayCursorForProfile(profileId);
        try {
            int rows = c.getCount();
            if (rows > 0) {
                if (c.moveToFirst()) {
                    int gatewayNameIndex = c.getColumnIndex(COLUMN_GATEWAY_NAME);
                    for (int index = 0; index < rows; index++) {
                        gatewayNames.add(c.getString(gatewayNameIndex));
                        c.moveToNext();
                    }
                }
            }
        }
        finally {
            // Ensure Cursor is closed
            c.close();
        }
        return gatewayNames;
    }

    public int getDefaultGatewayPosition(int profileRowId) {
        // -1 when the store is missing, has no default gateway, or its default is not among its
        // gateways; otherwise the 0-based index in the gateway list.
        int defaultGatewayPosition = -1;
        Cursor c = getProfile(profileRowId);
        try {
            if (c.moveToFirst()) {
                int defaultGatewayId = c.getInt(c.getColumnIndex(COLUMN_DEFAULT_GATEWAY));

                if (-1 != defaultGatewayId) {
                    // Not bullet proof...but the list is pretty short
                    Cursor gateways = getGatewayCursorForProfile(profileRowId);
                    try {
                        if (gateways.moveToFirst()) {
                            // Assume no.
                            boolean bFound = false;
                            defaultGatewayPosition = 0;
                            while (false == gateways.isAfterLast()) {
                                if (gateways.getInt(gateways.getColumnIndex(COLUMN_GATEWAY_ID)) == defaultGatewayId) {
                                    bFound = true;
                                    break;
                                }
                                defaultGatewayPosition++;
                                gateways.moveToNext();
                            }
                            // Reached when the loop ran off the end without finding the id, which
                            // would otherwise leave the count of gateways as the position.
                            if (false == bFound) {
                                defaultGatewayPosition = -1;
                            }
                        }
                    }
                    finally {
                        gateways.close();
                    }
                }
            }
        }
        finally {
            c.close();
        }
        return defaultGatewayPosition;
    }

    /**
     * Return a Cursor for all the gateway entries associated with a profile.
     * 
     * @param profileId
     * @return cursor which should be released by the caller; empty if there are no gateway entries.
     */
    public Cursor getGatewayCursorForProfile(int profileId) {
        StringBuilder query = new StringBuilder(COLUMN_GATEWAY_PROFILEID).append(" = ?");
        return m_db.query(GATEWAYS_TABLE, null, query.toString(), new String[] {Integer.toString(profileId)}, null,
                null, null);
    }

    /**
     * Return a Cursor for all the beacon entries associated with the profile. Returns only the entries associated
     * with the requested type.
     * 
     * @param profileId
     * @param beaconType
     *            of internal or external entries to return.
     * @return cursor which should be released by the caller; empty if there are no beacon entries.
     */
    public Cursor getAllBeaconsForProfile(int profileId, int beaconType) {
        // An exact match on the type value; see BEACON_TYPE_ALL above.
        StringBuilder query = new StringBuilder(COLUMN_BEACON_PROFILEID).append(" = ? and ").append(COLUMN_BEACON_TYPE)
                .append(" = ?");
        return m_db.query(BEACONS_TABLE, null, query.toString(), new String[] {Integer.toString(profileId),
                Integer.toString(beaconType)}, null, null, null);
    }

    /**
     * Retrieve the Service Record ID that is currently stored for the specified profile
     * 
     * @param rowId
     * @return the Service Record ID that is currently stored for the specified profile or null if srid is not set
     */
    public String getServiceRecordForProfile(int rowId) {
        return getStringFromColumnByColumn(COLUMN_PROFILEID, COLUMN_SERVICE_RECORD_ID, rowId);
    }

    /**
     * Determines whether any profiles in the database match the supplied Store Information, used to check if our
     * current profiles were provisioned with the supplied Store.
     * 
     * @param serviceRecordId
     *            to get matching instances of
     * @return true if at least one profile has the given service record ID.
     */
    public boolean doMatchingServiceRecordIdsExist(String serviceRecordId) {
        boolean bResult = false;
        // Reads only two columns because nothing but the row count is used.
        Cursor c = getStoresWithMatchingSRID(serviceRecordId, SERVICE_RECORD_QUERY_COLUMNS);
        try {
            bResult = c.getCount() > 0;
        }
        finally {
            c.close();
        }

        return bResult;
    }

    public Cursor getStoresWithMatchingSRID(String serviceRecordId, String[] columns) {
        // Goes through the generic single-column query on the stores table; the caller closes the
        // cursor.
        return singleQueryColumns(COLUMN_SERVICE_RECORD_ID, serviceRecordId, columns);
    }

    /**
     * Get default gateway information. Returns null if no default gateway set or if the gateway Id set as the default
     * is not found.
     * 
     * @param profileRowId
     *            the row ID in the data base for the profile entry.
     * @return GatewayInfo if the default gateway is found, null otherwise.
     */
    public GatewayInfo getDefaultGatewayInfo(int profileRowId) {
        GatewayInfo gwInfo = null;
        Cursor c = getProfile(profileRowId);
        try {
            if (c.moveToFirst()) {
                int defaultGatewayId = c.getInt(c.getColumnIndex(COLUMN_DEFAULT_GATEWAY));

                // The -1 test avoids the null cursor that getGatewayCursor returns for -1.
                if (-1 != defaultGatewayId) {
                    Cursor gateway = getGatewayCursor(defaultGatewayId);
                    try {
                        if (gateway.moveToFirst()) {
                            gwInfo = createGatewayInfoObjectFromCursor(this, gateway);
                        }
                    }
                    finally {
                        gateway.close();
                    }
                }
            }
        }
        finally {
            c.close();
        }
        return gwInfo;
    }

    /**
     * Turns the stored numbers into the names GatewayInfo takes: edition 1, auth 3 and the SG
     * rewrite ordinal give "Advanced", "DomainAndRSA" and "SG_RW". Any unmapped value, such as
     * auth 0, yields null, and so does a MalformedURLException from the constructor.
     */
    private static GatewayInfo createGatewayInfoObjectFromCursor(ProfileDatabase store, Cursor gateway) {
        GatewayInfo gwInfo = null;
        String edition = null;
        int gatewayEdition = gateway.getInt(gateway.getColumnIndex(COLUMN_GATEWAY_EDITION));
        switch (gatewayEdition) {
            case 0 :
                edition = "Standard";
                break;
            case 1 :
                edition = "Advanced";
                break;
            case 2 :
                edition = "Enterprise";
                break;
            default :
                break;
        }

        if (edition != null) {
            String auth = null;
            int gatewayAuth = gateway.getInt(gateway.getColumnIndex(COLUMN_GATEWAY_AUTH));
            switch (gatewayAuth) {
                case 1 :
                    auth = "Domain";
                    break;
                case 2 :
                    auth = "RSA";
                    break;
                case 3 :
                    auth = "DomainAndRSA";
                    break;
                default :
                    break;
            }

            if (auth != null) {
                String rewrite = null;
                int rewriteMode = gateway.getInt(gateway.getColumnIndex(COLUMN_GATEWAY_REWRITE_MODE));
                // Compared with enum ordinals because the column stores ordinals, see the
                // rewrite-mode column.
                if (rewriteMode == UrlRewriter.UrlRewriteMode.EntCvpn.ordinal()) {
                    rewrite = "ENTCVPN_RW";
                }
                else if (rewriteMode == UrlRewriter.UrlRewriteMode.SG.ordinal()) {
                    rewrite = "SG_RW";
                }
                else if (rewriteMode == UrlRewriter.UrlRewriteMode.NoRewrite.ordinal()) {
                    rewrite = "NONE";
                }

                if (rewrite != null) {
                    String description = gateway.getString(gateway.getColumnIndex(COLUMN_GATEWAY_NAME));
                    String address = gateway.getString(gateway.getColumnIndex(COLUMN_GATEWAY_ADDRESS));

                    try {
                        gwInfo = new GatewayInfo(description, false, edition, auth, rewrite, address);
                    }
                    catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return gwInfo;
    }

    // ----------------------- Device Management Database Start ----------------

    public long insertProfileForDeviceManagement(final int profileId, final DeviceManagementEndpoints deviceManagementEndpoints) {
        // Creates the device record with all service addresses from the endpoints, device state
        // Unknown and no check time; device id, token and registration details are filled in later
        // by their own setters.
        final ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILEID, profileId);
        values.put(COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS, getEndpointAddressAsString(deviceManagementEndpoints.deviceRegistrationServiceEndpoint));
        values.put(COLUMN_POLICY_SERVICE_ADDRESS, getEndpointAddressAsString(deviceManagementEndpoints.policyServiceEndpoint));
        values.put(COLUMN_STA_TICKET_SERVICE_ADDRESS,
                getEndpointAddressAsString(deviceManagementEndpoints.staTicketServiceEndpoint));
        values.put(COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS,
                getEndpointAddressAsString(deviceManagementEndpoints.keyManagementServiceEndpoint));
        values.put(COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS,
                getEndpointAddressAsString(deviceManagementEndpoints.sharefileTokenServiceEndpoint));

        values.put(COLUMN_DEVICE_STATE, DeviceAndAppStateResult.DeviceState.Unknown.ordinal());
        // -1 marks the device as never checked until setDeviceState stores a time.
        values.put(COLUMN_DEVICE_LAST_CHECK_TIME, DEVICE_NOT_CHECKED);

        // The returned row id is the new device-management id, because that column is the integer
        // primary key.
        return m_db.insert(DEVICE_MANAGEMENT_TABLE, null, values);
    }

    /**
     * null when the endpoint or its URL is missing, so absent services are stored as NULL.
     */
    private static String getEndpointAddressAsString(final Endpoint endpoint) {
        String address = null;
        if ((endpoint != null) && (endpoint.endpointUrl != null)) {
            address = endpoint.endpointUrl.toExternalForm();
        }
        return address;
    }

    public void updateDeviceRegistrationDetails(int deviceMgmtId, String deviceName, String deviceType,
            String deviceModel, String deviceOSVersion, String deviceMobileId) {
        // Every device setter below matches a single row by device-management id; an unknown id
        // changes nothing.
        final StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        final ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_NAME, deviceName);
        values.put(COLUMN_DEVICE_TYPE, deviceType);
        values.put(COLUMN_DEVICE_MODEL, deviceModel);
        values.put(COLUMN_DEVICE_OS_VERSION, deviceOSVersion);
        values.put(COLUMN_DEVICE_MOBILE_ID, deviceMobileId);
        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(),
                new String[] {String.valueOf(deviceMgmtId)});
    }

    public void addDeviceId(final int deviceMgmtId, final String deviceId) {
        final StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        final ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_ID, deviceId);
        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(),
                new String[] {String.valueOf(deviceMgmtId)});
    }

    public void addDeviceToken(final int deviceMgmtId, final String deviceToken) {
        final StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        final ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_TOKEN, deviceToken);
        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(),
                new String[] {String.valueOf(deviceMgmtId)});
    }

    public void updateDeviceManagementServiceAddress(int deviceMgmtId,
            final DeviceManagementEndpoints deviceManagementEndpoints) {
        final StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        final ContentValues values = new ContentValues();
        // Rewrites all five service addresses at once, so an endpoint missing from the new set
        // becomes NULL.
        values.put(COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS, getEndpointAddressAsString(deviceManagementEndpoints.deviceRegistrationServiceEndpoint));
        values.put(COLUMN_POLICY_SERVICE_ADDRESS, getEndpointAddressAsString(deviceManagementEndpoints.policyServiceEndpoint));
        values.put(COLUMN_STA_TICKET_SERVICE_ADDRESS,
                getEndpointAddressAsString(deviceManagementEndpoints.staTicketServiceEndpoint));
        values.put(COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS,
                getEndpointAddressAsString(deviceManagementEndpoints.keyManagementServiceEndpoint));
        values.put(COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS,
                getEndpointAddressAsString(deviceManagementEndpoints.sharefileTokenServiceEndpoint));

        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(),
                new String[] {String.valueOf(deviceMgmtId)});
    }

    public void setDeviceState(int deviceMgmtId, int deviceState) {
        final StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        // Epoch milliseconds, replacing the -1 written at creation, so getDeviceLastCheckTime
        // returns a real time after the first check.
        final long ctime = Calendar.getInstance().getTimeInMillis();

        final ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_STATE, deviceState);
        values.put(COLUMN_DEVICE_LAST_CHECK_TIME, ctime);

        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(),
                new String[] {String.valueOf(deviceMgmtId)});
    }

    /**
     * The caller closes the cursor; an unknown id gives an empty cursor.
     */
    public Cursor getDeviceManagementDetailsWithColumns(final int deviceMgmtId, final String[] columns) {
        final StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        final Cursor cursor = m_db.query(DEVICE_MANAGEMENT_TABLE, columns, queryStringBuilder.toString(),
                new String[] {String.valueOf(deviceMgmtId)}, null, null, null);
        return cursor;
    }

    @Override
    public int getDeviceManagementId(int rowId) {
        // Looks the record up by profile id; INVALID_DEVICE_MANAGEMENT_ID (-1) comes back when the
        // store has none.
        int deviceMgmtId = INVALID_DEVICE_MANAGEMENT_ID;

        final String queryString = new StringBuilder(COLUMN_PROFILEID).append(" = ?").toString();

        Cursor cursor = m_db.query(DEVICE_MANAGEMENT_TABLE, new String[] {COLUMN_DEVICE_MANAGEMENT_ID}, queryString,
                new String[] {String.valueOf(rowId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                deviceMgmtId = cursor.getInt(cursor.getColumnIndex(COLUMN_DEVICE_MANAGEMENT_ID));
            }
        }
        finally {
            cursor.close();
        }

        return deviceMgmtId;
    }

    /**
     * Each address, id, token and name getter here returns null when the record is missing or the
     * column is NULL.
     */
    public String getDeviceManagementEndpointAddress(int deviceMgmtId) {
        String deviceManagementServiceAddress = null;

        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceMgmtId,
                new String[] {COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS});
        try {
            if (cursor.moveToFirst()) {
                deviceManagementServiceAddress = cursor
                        .getString(cursor.getColumnIndex(COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS));
            }
        }
        finally {
            cursor.close();
        }

        return deviceManagementServiceAddress;
    }

    public String getPolicyServiceAddress(int deviceMgmtId) {
        String policyServiceAddress = null;

        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_POLICY_SERVICE_ADDRESS});
        try {
            if (cursor.moveToFirst()) {
                policyServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_POLICY_SERVICE_ADDRESS));
            }
        }
        finally {
            cursor.close();
        }

        return policyServiceAddress;
    }

    public String getSTATicketServiceAddress(int deviceMgmtId) {
        String staTicketServiceAddress = null;

        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceMgmtId,
                new String[] {COLUMN_STA_TICKET_SERVICE_ADDRESS});
        try {
            if (cursor.moveToFirst()) {
                staTicketServiceAddress = cursor
                        .getString(cursor.getColumnIndex(COLUMN_STA_TICKET_SERVICE_ADDRESS));
            }
        }
        finally {
            cursor.close();
        }

        return staTicketServiceAddress;
    }

    public String getDeviceId(int deviceMgmtId) {
        String deviceId = null;

        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_DEVICE_ID});
        try {
            if (cursor.moveToFirst()) {
                deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID));
            }
        }
        finally {
            cursor.close();
        }

        return deviceId;
    }

    public String getDeviceToken(int deviceMgmtId) {
        String deviceToken = null;

        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_DEVICE_TOKEN});
        try {
            if (cursor.moveToFirst()) {
                deviceToken = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_TOKEN));
            }
        }
        finally {
            cursor.close();
        }

        return deviceToken;
    }

    public void removeDeviceManagementRecordForProfile(long profileId) {
        final String queryString = new StringBuilder(COLUMN_PROFILEID).append(" = ?").toString();
        m_db.delete(DEVICE_MANAGEMENT_TABLE, queryString, new String[] {String.valueOf(profileId)});
    }

    public String getDeviceName(int deviceMgmtId) {
        String deviceName = null;

        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_DEVICE_NAME});
        try {
            if (cursor.moveToFirst()) {
                deviceName = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_NAME));
            }
        }
        finally {
            cursor.close();
        }

        return deviceName;
    }

    public boolean clearLoginCredentials(final int profileId) {
        // Put the updated information in a value...this goes into the DB
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, "");
        // The password becomes NULL while user name and domain become ""; the IV type and save
        // policy stay as stored.
        values.put(COLUMN_PASSWORD, (String) null);
        values.put(COLUMN_DOMAIN, "");

        // Update the database row with the newly updated information
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});
        return rowsImpacted > 0;
    }

    public ArrayList<String> getAgAddressList(int profileId) {
        ArrayList<String> agAddressList = new ArrayList<String>();
        String query = new StringBuilder(COLUMN_GATEWAY_PROFILEID).append(" = ?").toString();
        // Gateway addresses of the store, in query order, with NULL addresses skipped.
        Cursor cursor = m_db.query(GATEWAYS_TABLE, new String[] {COLUMN_GATEWAY_ADDRESS}, query, new String[] {Integer.toString(profileId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final String agAdress = cursor.getString(cursor.getColumnIndex(COLUMN_GATEWAY_ADDRESS));
                    if (agAdress != null) {
                        agAddressList.add(agAdress);
                    }
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }
        return agAddressList;
    }

    /**
     * Get the non-WI profile IDs from the profile database whose URL has the supplied host 
     * @param serverHost
     * @return list of matching profile IDs.
     */
    public ArrayList<Integer> getNonWIProfilesWithServerHost(String serverHost) {
        ArrayList<Integer> profileIdList = new ArrayList<Integer>();
        
        // WI and WebUI stores are excluded in SQL; the type values are bound as text and still
        // match the integer column.
        String query = new StringBuilder(COLUMN_PROFILETYPE).append(" <> ?  AND ").append(COLUMN_PROFILETYPE).append(" <> ? ").toString();
        Cursor cursor = m_db.query(STORES_TABLE, new String[] {COLUMN_PROFILEID, COLUMN_ADDRESS}, query, new String[] {String.valueOf(PROFILE_TYPE_WI), String.valueOf(PROFILE_TYPE_WEBUI)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    try {
                        URL addressUrl = new URL(cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)));
                        // Hosts are compared ignoring case; a stored address that does not parse
                        // as a URL is skipped.
                        if (addressUrl.getHost().compareToIgnoreCase(serverHost) == 0) {
                            final int profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILEID));
                            if (profileId != INVALID_ROW_ID) {
                                profileIdList.add(profileId);
                            }
                        }
                    }
                    catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return profileIdList;
    }
    
    public boolean isDeviceOSVersionSame(int deviceMgmtId, String deviceOsVersion) {
        // Starts as true, so a missing record or an empty stored version counts as the same; only
        // a non-empty stored version that differs ignoring case gives false.
        boolean bDeviceOSVersionSame = true;
        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_DEVICE_OS_VERSION});
        try {
            if (cursor.moveToFirst()) {
                final String deviceOSVersionInTable = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_OS_VERSION));
                Log.d("isDeviceOSVersionSame", "Current OS version: " + deviceOsVersion + ", OS version in database: " + deviceOSVersionInTable);
                if (!TextUtils.isEmpty(deviceOSVersionInTable) && (deviceOSVersionInTable.compareToIgnoreCase(deviceOsVersion) != 0)) {
                     bDeviceOSVersionSame = false;  
                }
            }
        } finally {
        cursor.close();
        }
        
        return bDeviceOSVersionSame;
    }

    public void updateDeviceOSVersion(int deviceMgmtId, String deviceOsVersion) {
        final StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        final ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_OS_VERSION, deviceOsVersion);
        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(),
                new String[] {String.valueOf(deviceMgmtId)});
    }
    // ----------------------- Device Management Database End ------------------

    // ----------------------- APP MANAGEMENT Database Start ----------------------------//

    // Returns packages with policies for requested profile id
    public Cursor getMAMPackageCursor(final long profileId) {
        // All managed-app rows of the profile with every column; the caller closes the cursor.
        final String whereClause = COLUMN_MAM_PROFILEID + " = ?";
        Cursor c =
                m_db.query(MAM_TABLE, null, whereClause, new String[] {String.valueOf(profileId)}, null, null, null);

        return c;
    }

    public Cursor getMAMCursorInstalling() {
        // Packages whose install was started and not yet recorded as finished.
        final String whereClause = COLUMN_MAM_INSTALLER_INSTALLSTATE + " = ?";
        Cursor c = m_db.query(MAM_INSTALLER_TABLE, null, whereClause, new String[] {
            String.valueOf(ProfileDatabase.MAM_APP_INSTALLING)}, null, null, null);
        return c;
    }

    public void deleteAppMAMInstallerEntry(final String packageId) {
        // Matches the installer table's package-name column with the given value.
        String whereClause = ProfileDatabase.COLUMN_MAM_INSTALLER_PACKAGE + " = ?";

        try {
            beginTransaction();
            m_db.delete(MAM_INSTALLER_TABLE, whereClause, new String[] {packageId});
            setTransactionSuccessful();
        }
        finally {
            endTransaction();
        }
    }

    // Updates Application Lock State
    public void setMAMAppLockState(final int profileId, final int lockedReason) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_APP_LOCKED_REASON, lockedReason);

        // Sets the same locked reason on every managed app of the profile.
        String whereClause = COLUMN_MAM_PROFILEID + "= ?";
        m_db.update(MAM_TABLE, values, whereClause, new String[] {String.valueOf(profileId)});
    }

    // Updates Application Lock State
    public void setMAMAppLockedReason(String packageID, final int lockedReason) {

        try {
            beginTransaction();

            ContentValues values = new ContentValues();
            values.put(COLUMN_MAM_APP_LOCKED_REASON, lockedReason);

            // Only the row of this package changes.
            String whereClause = COLUMN_MAM_PACKAGE + "= ?";
            m_db.update(MAM_TABLE, values, whereClause, new String[] {packageID});
            setTransactionSuccessful();
        }
        finally {
            endTransaction();
        }
    }

    public void removePackageSignatures(final String pkgName) {
        // Clears the expected-update signatures only; the installed ones go through
        // removeInstalledPackageSignatures.
        String whereClause = ProfileDatabase.COLUMN_MAM_PACKAGE + " = ?";

        try {
            beginTransaction();
            m_db.delete(MAM_SIGNATURES_TABLE, whereClause, new String[] {pkgName});
            setTransactionSuccessful();
        }
        finally {
            endTransaction();
        }
    }

    public void insertMAMAuthInfo(final int profileId) {
        // Skipped for INVALID_PROFILE_ID so no row is keyed by -1.
        if (profileId != INVALID_PROFILE_ID) {
            ContentValues values = new ContentValues();
            values.put(ProfileDatabase.COLUMN_PROFILE_ID, profileId);
            // Tokens, cookies and rewriter start as empty text, while clearMAMAuthInfo later sets
            // them to NULL.
            values.put(ProfileDatabase.COLUMN_STOREFRONT_TOKEN, "");
            values.put(ProfileDatabase.COLUMN_COOKIES, "");
            values.put(ProfileDatabase.COLUMN_URL_REWRITER, "");
            values.put(ProfileDatabase.COLUMN_NETWORK_LOCATION,
                    NetworkLocationDiscoveryResult.NetworkLocation.Unknown.name());
            values.put(ProfileDatabase.COLUMN_USING_AG, 0 /* false */);
            values.put(ProfileDatabase.COLUMN_UPDATE_TIME, Calendar.getInstance().getTimeInMillis());
            values.put(ProfileDatabase.COLUMN_RANDOM_NUMBER, 0);
            values.put(ProfileDatabase.COLUMN_ENCRYPTED_RANDOM_NUMBER, 0);
            values.put(ProfileDatabase.COLUMN_OFFLINE_AUTH, 0 /* false */);

            // Because ProfileId is the key, a second insert for the same store fails and insert
            // returns -1 without changing the existing row.
            m_db.insert(MAM_COOKIES_TABLE, null, values);
        }
    }

    public Cursor getMAMAuthInfoCursor(int profileId) {
        String whereClause = COLUMN_PROFILE_ID + " = ?";
        Cursor cursor =
                m_db.query(MAM_COOKIES_TABLE, null, whereClause, new String[] {String.valueOf(profileId)}, null, null,
                        null);

        return cursor;
    }

    public void setMAMNetworkLocation(final int profileId, final String networkLocation) {
        // The hash is read before the branch, so it belongs to the network active at the time of
        // the call.
        final int hash = CtxNetworkInterface.getActiveInterfaceHash(m_context);

        ContentValues values = new ContentValues();
        if (networkLocation != null) {
            values.put(COLUMN_NETWORK_LOCATION, networkLocation);
            values.put(COLUMN_NETWORK_LOCATION_HASH, hash);
        }
        else {
            values.put(COLUMN_NETWORK_LOCATION, NetworkLocationDiscoveryResult.NetworkLocation.Unknown.name());
            // Marks the stored location hash as invalid
            values.put(COLUMN_NETWORK_LOCATION_HASH, -2);
        }

        String whereClause = COLUMN_PROFILE_ID + " = ?";
        // Only an update: with no cookie row for the profile nothing is written, unlike the
        // setters that go through setMAMCookiesColumns.
        m_db.update(MAM_COOKIES_TABLE, values, whereClause, new String[] {String.valueOf(profileId)});
    }

    public void setResourceAddress(final int profileId, final String resourceAddress) {
        ContentValues values = new ContentValues();
        // Written to the stores table, not the cookie table; getResourceAddress reads it back.
        values.put(COLUMN_RESOURCE_ADDRESS, resourceAddress);

        String whereClause = COLUMN_PROFILEID + " = ?";
        m_db.update(STORES_TABLE, values, whereClause, new String[] {String.valueOf(profileId)});
    }

    public void clearMAMAuthInfo(final int profileId) {
        ContentValues values = new ContentValues();
        // Clears tokens, cookies and rewriter and resets location and offline flag; hash, random
        // numbers and update time stay.
        values.putNull(ProfileDatabase.COLUMN_STOREFRONT_TOKEN);
        values.putNull(ProfileDatabase.COLUMN_COOKIES);
        values.putNull(ProfileDatabase.COLUMN_URL_REWRITER);
        values.put(ProfileDatabase.COLUMN_NETWORK_LOCATION,
                NetworkLocationDiscoveryResult.NetworkLocation.Unknown.name());
        values.put(ProfileDatabase.COLUMN_OFFLINE_AUTH, 0 /* false */);

        String whereClause = COLUMN_PROFILE_ID + " = ?";
        m_db.update(MAM_COOKIES_TABLE, values, whereClause, new String[] {String.valueOf(profileId)});
    }

    public void removeMAMApp(final String packageName) {
        // The package name is the table's key, so this removes the package's row for every
        // profile.
        String whereClause = ProfileDatabase.COLUMN_MAM_PACKAGE + " = ?";

        try {
            beginTransaction();
            m_db.delete(MAM_TABLE, whereClause, new String[] {packageName});
            setTransactionSuccessful();
        }
        finally {
            endTransaction();
        }
    }

    public void updateInstallStateMAM(final Context context, final int installState, final String packageName) {
        ContentValues values = new ContentValues();
        // Only the install state changes; the paths and package data stay.
        values.put(COLUMN_MAM_INSTALLER_INSTALLSTATE, installState);
        StringBuilder query = new StringBuilder(COLUMN_MAM_INSTALLER_PACKAGE).append(" = ?");

        try {
            beginTransaction();
            m_db.update(MAM_INSTALLER_TABLE, values, query.toString(), new String[] {packageName});
            setTransactionSuccessful();
        }
        finally {
            endTransaction();
        }
    }


    /**
     * Writes columns of a profile's MobileAppCookies row, creating the row the first time, and
     * stamps the row's update time.
     */
    private void setMAMCookiesColumns(int profileId, ContentValues values) {
        // Every call stamps the update time, so updateMAMLogOnOffTime can pass empty values to
        // write just the time. For profile 7 with no row, the update hits 0 rows and the values,
        // now with ProfileId 7, are inserted.
        values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
        String[] whereArgs = {Integer.toString(profileId)};
        // The caller's ContentValues is changed here: the time and, on insert, the profile id are
        // added to it.
        if (m_db.update(MAM_COOKIES_TABLE, values, COLUMN_PROFILE_ID + " = ?", whereArgs) == 0) {
            values.put(COLUMN_PROFILE_ID, profileId);
            m_db.insert(MAM_COOKIES_TABLE, null, values);
        }
    }

    /**
     * Each setter below writes only its own columns plus the update time, through the same upsert.
     */
    public void setMAMCookies(int profileId, byte[] cookies) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COOKIES, cookies);
        setMAMCookiesColumns(profileId, values);
    }

    public void setMAMStorefrontToken(int profileId, byte[] token) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STOREFRONT_TOKEN, token);
        setMAMCookiesColumns(profileId, values);
    }

    public void setMAMUsingAG(int profileId, boolean usingAG) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USING_AG, usingAG ? 1 : 0);
        setMAMCookiesColumns(profileId, values);
    }

    public void setMAMUrlRewriter(int profileId, byte[] urlRewriter) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL_REWRITER, urlRewriter);
        setMAMCookiesColumns(profileId, values);
    }

    public void setMAMOfflineAuthFlag(int profileId, boolean offlineAuth) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_OFFLINE_AUTH, offlineAuth ? 1 : 0);
        setMAMCookiesColumns(profileId, values);
    }

    /**
     * Empty values: the update time is the only column written.
     */
    public void updateMAMLogOnOffTime(int profileId) {
        setMAMCookiesColumns(profileId, new ContentValues());
    }

    /**
     * Both numbers are stored together so one is never read without the other from the same call.
     */
    public void setEncryptedRandomNumbersForOfflineMAMAuth(int profileId, int randomNumber, int encryptedRandomNumber) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RANDOM_NUMBER, randomNumber);
        values.put(COLUMN_ENCRYPTED_RANDOM_NUMBER, encryptedRandomNumber);
        setMAMCookiesColumns(profileId, values);
    }

    /**
     * An integer column of a profile's MobileAppCookies row, or 0 when the row or the value is
     * missing.
     */
    private int getMAMCookiesInt(int profileId, String column) {
        // 0 when the profile has no row.
        Cursor c = m_db.query(MAM_COOKIES_TABLE, new String[] {column}, COLUMN_PROFILE_ID + " = ?",
                new String[] {Integer.toString(profileId)}, null, null, null);
        // The cursor is closed right after the single read.
        int value = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return value;
    }

    public int getRandomNumberForOfflineMAMAuth(int profileId) {
        return getMAMCookiesInt(profileId, COLUMN_RANDOM_NUMBER);
    }

    public int getEncryptedRandomNumberForOfflineMAMAuth(int profileId) {
        return getMAMCookiesInt(profileId, COLUMN_ENCRYPTED_RANDOM_NUMBER);
    }

    /**
     * 0 here means no row, distinct from the -2 that setMAMNetworkLocation stores when the
     * location is unknown.
     */
    public int getMAMNetworkLocationHash(int profileId) {
        return getMAMCookiesInt(profileId, COLUMN_NETWORK_LOCATION_HASH);
    }

    /**
     * null when the profile has no row; otherwise the stored location name.
     */
    public String getMAMNetworkLocation(int profileId) {
        Cursor c = m_db.query(MAM_COOKIES_TABLE, new String[] {COLUMN_NETWORK_LOCATION}, COLUMN_PROFILE_ID + " = ?",
                new String[] {Integer.toString(profileId)}, null, null, null);
        String location = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return location;
    }

    /**
     * The stored offline key of a vault (Secret1, Secret2, GeneralSecret); the caller closes the
     * cursor.
     */
    public Cursor getMamOfflineKey(int profileId, String vaultName) {
        return m_db.query(MAM_OFFLINE_KEYS_TABLE, null, COLUMN_MAM_PROFILEID + " = ? and " + COLUMN_MAM_VAULT_NAME + " = ?",
                new String[] {Integer.toString(profileId), vaultName}, null, null, null);
    }

    /**
     * @return the number of rows updated, 0 when the vault has no key yet.
     */
    public int updateMamOfflineKey(int profileId, String vaultName, byte[] secret1, byte[] secret2, byte[] generalSecret) {
        // Returns how many rows changed, so a caller can call insertMamOfflineKey when the vault
        // has no row yet.
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_APP_SECRET1, secret1);
        values.put(COLUMN_MAM_APP_SECRET2, secret2);
        values.put(COLUMN_MAM_APP_GENERALSECRET, generalSecret);
        // Matches profile and vault name together; with duplicate rows for a vault, all of them
        // are overwritten.
        return m_db.update(MAM_OFFLINE_KEYS_TABLE, values, COLUMN_MAM_PROFILEID + " = ? and " + COLUMN_MAM_VAULT_NAME + " = ?",
                new String[] {Integer.toString(profileId), vaultName});
    }

    /**
     * @return the new row id, -1 on failure.
     */
    public long insertMamOfflineKey(int profileId, String vaultName, byte[] secret1, byte[] secret2, byte[] generalSecret) {
        // Adds a row without checking for an existing one for the same vault.
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_PROFILEID, profileId);
        values.put(COLUMN_MAM_VAULT_NAME, vaultName);
        values.put(COLUMN_MAM_APP_SECRET1, secret1);
        values.put(COLUMN_MAM_APP_SECRET2, secret2);
        values.put(COLUMN_MAM_APP_GENERALSECRET, generalSecret);
        return m_db.insert(MAM_OFFLINE_KEYS_TABLE, null, values);
    }

    /**
     * Removes every row for the profile and vault name.
     */
    public void deleteOfflineKey(int profileId, String vaultName) {
        m_db.delete(MAM_OFFLINE_KEYS_TABLE, COLUMN_MAM_PROFILEID + " = ? and " + COLUMN_MAM_VAULT_NAME + " = ?",
                new String[] {Integer.toString(profileId), vaultName});
    }

    /**
     * Same secret columns as the offline-keys table, stored per package in the managed-app table.
     */
    public void updateAppMamSecrets(String packageName, byte[] secret1, byte[] secret2, byte[] generalSecret) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_APP_SECRET1, secret1);
        values.put(COLUMN_MAM_APP_SECRET2, secret2);
        values.put(COLUMN_MAM_APP_GENERALSECRET, generalSecret);
        m_db.update(MAM_TABLE, values, COLUMN_MAM_PACKAGE + " = ?", new String[] {packageName});
    }

    /**
     * Package overloads address at most one row, since the package name is the table's key; null
     * columns means every column.
     */
    public Cursor getMAMPackageCursor(final String packageName) {
        return getMAMPackageCursor(packageName, (String[]) null);
    }

    public Cursor getMAMPackageCursor(final String packageName, final String[] columns) {
        return m_db.query(MAM_TABLE, columns, COLUMN_MAM_PACKAGE + " = ?", new String[] {packageName}, null, null, null);
    }

    /**
     * Narrows the package's single row to the given profile, so another profile's id gives an
     * empty cursor.
     */
    public Cursor getMAMPackageCursor(final String packageName, final int profileId) {
        return m_db.query(MAM_TABLE, null, COLUMN_MAM_PACKAGE + " = ? and " + COLUMN_MAM_PROFILEID + " = ?",
                new String[] {packageName, String.valueOf(profileId)}, null, null, null);
    }

    /**
     * Every managed-app row of the profile with the chosen columns.
     */
    public Cursor getMAMPackageCursor(final long profileId, final String[] columns) {
        return m_db.query(MAM_TABLE, columns, COLUMN_MAM_PROFILEID + " = ?", new String[] {String.valueOf(profileId)}, null,
                null, null);
    }

    /**
     * Every managed app with its policies and profile, for the package-removed broadcast to find
     * the removed one among them.
     */
    public Cursor getPackageRemovedCursor() {
        return m_db.query(MAM_TABLE, new String[] {COLUMN_MAM_PACKAGE, COLUMN_MAM_POLICIES, COLUMN_MAM_PROFILEID}, null, null,
                null, null, null);
    }

    /**
     * The signatures an update of the package is expected to carry (SignatureHash, Signature).
     */
    public Cursor getSignaturesForApplication(final String pkgName) {
        return m_db.query(MAM_SIGNATURES_TABLE, null, COLUMN_MAM_PACKAGE + " = ?", new String[] {pkgName}, null, null, null);
    }

    /**
     * The signatures of the installed package (SignatureHash, Signature).
     */
    public Cursor getInstalledAppSignatures(final String pkgName) {
        return m_db.query(MAM_INSTALLED_SIGNATURES_TABLE, null, COLUMN_MAM_PACKAGE + " = ?", new String[] {pkgName}, null,
                null, null);
    }

    /**
     * Adds a row without removing earlier ones, so a package collects several signatures; a null
     * hash is stored as NULL.
     */
    public void insertPackageSignature(final String pkgName, final Integer signatureHash, final String signature) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_PACKAGE, pkgName);
        values.put(COLUMN_MAM_SIGNATURE_HASH, signatureHash);
        values.put(COLUMN_MAM_SIGNATURE, signature);
        m_db.insert(MAM_SIGNATURES_TABLE, null, values);
    }

    /**
     * Same as the expected-signature insert, for the installed package's signatures.
     */
    public void insertInstalledPackageSignature(final String pkgName, final int signatureHash, final String signature) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_PACKAGE, pkgName);
        values.put(COLUMN_MAM_SIGNATURE_HASH, signatureHash);
        values.put(COLUMN_MAM_SIGNATURE, signature);
        m_db.insert(MAM_INSTALLED_SIGNATURES_TABLE, null, values);
    }

    /**
     * Removes every installed signature of the package at once.
     */
    public void removeInstalledPackageSignatures(final String pkgName) {
        m_db.delete(MAM_INSTALLED_SIGNATURES_TABLE, COLUMN_MAM_PACKAGE + " = ?", new String[] {pkgName});
    }

    /**
     * At most one row, since the package name is the installer table's key.
     */
    public Cursor getMAMInstallerCursor(final String pkgName) {
        return m_db.query(MAM_INSTALLER_TABLE, null, COLUMN_MAM_INSTALLER_PACKAGE + " = ?", new String[] {pkgName}, null,
                null, null);
    }

    /**
     * Leaves out the temp file and APK paths, so updateMAMInstallerPackage rewrites everything
     * else and keeps them, and updateMAMInstallerAppState sets them separately.
     */
    private static ContentValues mamInstallerValues(String pkgName, String pkgId, int profileId, int installState,
            String resourceId, String appName, byte[] icon, String downloadUrl) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_INSTALLER_PACKAGE, pkgName);
        values.put(COLUMN_MAM_INSTALLER_PKGID, pkgId);
        values.put(COLUMN_MAM_INSTALLER_PROFILEID, profileId);
        values.put(COLUMN_MAM_INSTALLER_INSTALLSTATE, installState);
        values.put(COLUMN_MAM_INSTALLER_DS_RESOURCEID, resourceId);
        values.put(COLUMN_MAM_INSTALLER_FNAME, appName);
        values.put(COLUMN_MAM_INSTALLER_ICON, icon);
        values.put(COLUMN_MAM_INSTALLER_DOWNLOAD_URL, downloadUrl);
        return values;
    }

    /**
     * Returns -1 when the package is already in the table, since the package name is the key.
     */
    public long insertMAMInstallerPackage(String pkgName, String pkgId, int profileId, int installState, String resourceId,
            String appName, byte[] icon, String downloadUrl) {
        return m_db.insert(MAM_INSTALLER_TABLE, null,
                mamInstallerValues(pkgName, pkgId, profileId, installState, resourceId, appName, icon, downloadUrl));
    }

    /**
     * Returns the number of rows changed, 0 when the package is not scheduled yet.
     */
    public int updateMAMInstallerPackage(String pkgName, String pkgId, int profileId, int installState, String resourceId,
            String appName, byte[] icon, String downloadUrl) {
        return m_db.update(MAM_INSTALLER_TABLE,
                mamInstallerValues(pkgName, pkgId, profileId, installState, resourceId, appName, icon, downloadUrl),
                COLUMN_MAM_INSTALLER_PACKAGE + " = ?", new String[] {pkgName});
    }

    /**
     * Records where the downloaded package waits for installation (its folder and APK) and its
     * install state.
     */
    public void updateMAMInstallerAppState(String pkgName, String tmpFilePath, int installState, String apkPath) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_INSTALLER_TMPFILEPATH, tmpFilePath);
        values.put(COLUMN_MAM_INSTALLER_INSTALLSTATE, installState);
        // An unknown package changes nothing; the APK path and temp folder are written with the
        // new state in one update.
        values.put(COLUMN_MAM_INSTALLER_APKNAME, apkPath);
        m_db.update(MAM_INSTALLER_TABLE, values, COLUMN_MAM_INSTALLER_PACKAGE + " = ?", new String[] {pkgName});
    }

    /**
     * null when the store is missing or has no resource address.
     */
    public String getResourceAddress(final int profileId) {
        Cursor c = m_db.query(STORES_TABLE, new String[] {COLUMN_RESOURCE_ADDRESS}, COLUMN_PROFILEID + " = ?",
                new String[] {String.valueOf(profileId)}, null, null, null);
        String address = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return address;
    }

    /**
     * null when the record is missing or the address is NULL.
     */
    public String getKeyManagementServiceAddress(final int deviceMgmtId) {
        Cursor c = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS});
        String address = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return address;
    }

    /**
     * -1 after insertProfileForDeviceManagement until setDeviceState runs, and 0 when no
     * device-management row exists.
     */
    public long getDeviceLastCheckTime(final int deviceMgmtId) {
        Cursor c = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_DEVICE_LAST_CHECK_TIME});
        long time = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return time;
    }

    /**
     * 0 when no record exists; otherwise the stored DeviceState ordinal.
     */
    public int getLastKnownDeviceState(final int deviceMgmtId) {
        Cursor c = getDeviceManagementDetailsWithColumns(deviceMgmtId, new String[] {COLUMN_DEVICE_STATE});
        int state = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return state;
    }

    /**
     * The app-list rows of the managed app with this package name (of one profile, or of all).
     */
    public Cursor getApplicationByMAMPackageName(final String pkgName, final int profileId) {
        // App-list rows of one profile whose managed package matches; the next overload searches
        // all profiles.
        return m_db.query(APPLIST_TABLE, null, COLUMN_APPLIST_MAM_PACKAGE + " = ? and " + COLUMN_APPLIST_PROFILE_ID + " = ?",
                new String[] {pkgName, String.valueOf(profileId)}, null, null, null);
    }

    /**
     * Rows from every profile that publish this package.
     */
    public Cursor getApplicationByMAMPackageName(final String pkgName) {
        return m_db.query(APPLIST_TABLE, null, COLUMN_APPLIST_MAM_PACKAGE + " = ?", new String[] {pkgName}, null, null, null);
    }

    public String getAppListState(final String pkgName, final int profileId) {
        Cursor c = m_db.query(APPLIST_TABLE, new String[] {COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS},
                COLUMN_APPLIST_MAM_PACKAGE + " = ? and " + COLUMN_APPLIST_PROFILE_ID + " = ?",
                new String[] {pkgName, String.valueOf(profileId)}, null, null, null);
        // "" both when no row matches and when the status is NULL, so callers never receive null.
        String state = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        c.close();
        return state;
    }

    /**
     * null when the profile publishes no app with this package.
     */
    public String getApplicationPkgIdByMAMPackageName(final String pkgName, final int profileId) {
        Cursor c = m_db.query(APPLIST_TABLE, new String[] {COLUMN_APPLIST_MAM_PKGID},
                COLUMN_APPLIST_MAM_PACKAGE + " = ? and " + COLUMN_APPLIST_PROFILE_ID + " = ?",
                new String[] {pkgName, String.valueOf(profileId)}, null, null, null);
        String pkgId = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return pkgId;
    }

    /**
     * Changes nothing unless the package's row belongs to that profile.
     */
    public void setMAMAppState(final int profileId, final String pkgName, final int appState) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_APP_STATE, appState);
        m_db.update(MAM_TABLE, values, COLUMN_MAM_PACKAGE + " = ? and " + COLUMN_MAM_PROFILEID + " = ?",
                new String[] {pkgName, String.valueOf(profileId)});
    }

    /**
     * null when the package has no managed-app row.
     */
    public String getMAMAppName(final String pkgName) {
        Cursor c = getMAMPackageCursor(pkgName, new String[] {COLUMN_MAM_FNAME});
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    /**
     * 0 when the package has no managed-app row.
     */
    public long getMAMLastAppLaunchTime(final String pkgName) {
        Cursor c = getMAMPackageCursor(pkgName, new String[] {COLUMN_MAM_LAST_APP_LAUNCH_TIME});
        long time = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return time;
    }

    /**
     * Stamps the current epoch milliseconds.
     */
    public void updateMAMLastAppLaunchTime(final String pkgName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_LAST_APP_LAUNCH_TIME, System.currentTimeMillis());
        m_db.update(MAM_TABLE, values, COLUMN_MAM_PACKAGE + " = ?", new String[] {pkgName});
    }

    /**
     * Stores the policies the store sent for one managed app, and when they came.
     */
    public void updateMAMAppPolicies(final String pkgName, final int profileId, final String policies) {
        // The row must match both package and profile; the policy time is stamped with the current
        // milliseconds.
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_POLICIES, policies);
        values.put(COLUMN_MAM_POLICYTIME, System.currentTimeMillis());
        m_db.update(MAM_TABLE, values, COLUMN_MAM_PACKAGE + " = ? and " + COLUMN_MAM_PROFILEID + " = ?",
                new String[] {pkgName, String.valueOf(profileId)});
    }

    /**
     * Correlated update: each managed-app row takes the policies of the first app-list row with
     * the same package and profile, and the current time. The where exists limits it to rows with
     * such an app-list row, so rows without one keep their policies instead of becoming NULL;
     * callers append one more condition.
     */
    private static final String MAM_POLICIES_FROM_APPLIST = "update " + MAM_TABLE + " set " + COLUMN_MAM_POLICIES + " = (select "
            + COLUMN_APPLIST_MAM_POLICIES + " from " + APPLIST_TABLE + " where " + COLUMN_APPLIST_MAM_PACKAGE + " = " + MAM_TABLE
            + "." + COLUMN_MAM_PACKAGE + " and " + COLUMN_APPLIST_PROFILE_ID + " = " + MAM_TABLE + "." + COLUMN_MAM_PROFILEID
            + " limit 1), " + COLUMN_MAM_POLICYTIME + " = ? where exists (select 1 from " + APPLIST_TABLE + " where "
            + COLUMN_APPLIST_MAM_PACKAGE + " = " + MAM_TABLE + "." + COLUMN_MAM_PACKAGE + " and " + COLUMN_APPLIST_PROFILE_ID
            + " = " + MAM_TABLE + "." + COLUMN_MAM_PROFILEID + ")";

    /**
     * Copies the policies of the profile's app list (refreshed from the store) to its managed apps.
     */
    public void updateMAMAppPolicies(final int profileId) {
        // The appended condition joins the outer where clause, so the first argument fills the
        // PolicyTime placeholder and the second the profile one.
        m_db.execSQL(MAM_POLICIES_FROM_APPLIST + " and " + COLUMN_MAM_PROFILEID + " = ?",
                new Object[] {System.currentTimeMillis(), profileId});
    }

    /**
     * Copies the app list's policies to the managed app of this package.
     */
    public void updateMAMAppPolicies(final String pkgName) {
        // Same update limited to one package; the argument order is again time first.
        m_db.execSQL(MAM_POLICIES_FROM_APPLIST + " and " + COLUMN_MAM_PACKAGE + " = ?",
                new Object[] {System.currentTimeMillis(), pkgName});
    }

    /**
     * Holds the store-supplied fields only, so an update through updateAppMamTable keeps policies,
     * secrets, state, signatures and times.
     */
    private static ContentValues mamAppValues(String pkgName, int profileId, String pkgId, String resourceId, String appName,
            byte[] icon, String downloadUrl) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_PACKAGE, pkgName);
        values.put(COLUMN_MAM_PROFILEID, profileId);
        values.put(COLUMN_MAM_PKGID, pkgId);
        values.put(COLUMN_MAM_DS_RESOURCEID, resourceId);
        values.put(COLUMN_MAM_FNAME, appName);
        values.put(COLUMN_MAM_ICON, icon);
        values.put(COLUMN_MAM_DOWNLOAD_URL, downloadUrl);
        return values;
    }

    /**
     * Returns -1 when the package already has a row, since the package name is the key.
     */
    public long insertAppMAMTable(String pkgName, int profileId, String pkgId, String resourceId, String appName, byte[] icon,
            String downloadUrl) {
        return m_db.insert(MAM_TABLE, null, mamAppValues(pkgName, profileId, pkgId, resourceId, appName, icon, downloadUrl));
    }

    /**
     * Matched by package alone; the profile id column is rewritten with the given one.
     */
    public int updateAppMamTable(String pkgName, int profileId, String pkgId, String resourceId, String appName, byte[] icon,
            String downloadUrl) {
        return m_db.update(MAM_TABLE, mamAppValues(pkgName, profileId, pkgId, resourceId, appName, icon, downloadUrl),
                COLUMN_MAM_PACKAGE + " = ?", new String[] {pkgName});
    }

    /**
     * Marks that the store offers a newer package of the managed app: its package id, when it
     * was seen and where to download it.
     */
    public void updateMAMAppUpdateAvail(final String pkgName, final String pkgId, final String downloadUrl) {
        // The UpdateAvail column holds the package id of the newer package; the download URL is
        // replaced with the new one.
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAM_UPDATEAVAIL, pkgId);
        values.put(COLUMN_MAM_UPDATEAVAILTIME, System.currentTimeMillis());
        values.put(COLUMN_MAM_DOWNLOAD_URL, downloadUrl);
        m_db.update(MAM_TABLE, values, COLUMN_MAM_PACKAGE + " = ?", new String[] {pkgName});
    }

    /**
     * Keeps the managed apps' shared clipboard: one row, replaced on each copy; the clip itself is
     * stored as a marshalled Parcel of its value.
     */
    public void insertMAMClipboardInfo(final CtxClipboardData data) {
        ContentValues values = new ContentValues();
        // The clip text is stored as plain text, or NULL when there is none.
        values.put(COLUMN_CLIPTEXT, data.mClipText == null ? null : data.mClipText.toString());
        values.put(COLUMN_SECURITY_GROUP, data.mSecurityGroup);
        values.put(COLUMN_TIMESTAMP, data.mTimestamp);
        // Parcel.writeValue records the value's type with it, so the marshalled bytes can be
        // turned back with unmarshall and readValue; the Parcel is recycled even when marshalling
        // throws. Without clip data the ClipData column stays NULL.
        if (data.mClipdata != null) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeValue(data.mClipdata);
                values.put(COLUMN_CLIPDATA, parcel.marshall());
            }
            finally {
                parcel.recycle();
            }
        }
        try {
            // The delete and the insert run in one transaction, so both changes commit together.
            beginTransaction();
            m_db.delete(MAM_CLIPBOARD_TABLE, null, null);
            m_db.insert(MAM_CLIPBOARD_TABLE, null, values);
            setTransactionSuccessful();
        }
        finally {
            endTransaction();
        }
    }

    /**
     * Every stored clipboard row; the caller closes the cursor.
     */
    public Cursor restoreClipboard() {
        return m_db.query(MAM_CLIPBOARD_TABLE, null, null, null, null, null, null);
    }

    /**
     * Removes the shared clip for all managed apps.
     */
    public void resetMAMClipboardInfo() {
        m_db.delete(MAM_CLIPBOARD_TABLE, null, null);
    }

    // ------------------------- APP MANAGEMENT Databse END --------------------------------//
}
