/*
 * Defines the SQLite schema for profiles, gateways, settings, app lists, managed apps, device
 * management and data files, as column-name constants and "create table if not exists" scripts,
 * and provides one shared, reference-counted database object that queries those tables. Callers
 * get the shared instance from obtainProfileDatabase. On first use it opens a writable database
 * through HDXDatabaseHelper and records the tablet flag and the featured-categories string. Each
 * obtain is meant to be matched by one releaseProfileDatabase call; the release that brings the
 * count to zero closes the helper and the handle and clears the instance. The query methods run
 * parameterized lookups by id on the shared handle. Some return the raw Cursor, which the caller
 * must close; others read a single value and close the cursor themselves.
 */
package com.pelvaro.client.profilemanager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;

/**
 * The class declares no constructor, so a default one exists, but open is private. An instance
 * built directly is never opened: its m_db stays null and it is outside the reference count, so
 * only the object returned by obtainProfileDatabase can run queries.
 */
public class HDXProfileDatabase
    {

    /**
     * Each table name is joined into its creation script below. Because every script uses "create
     * table if not exists", running a script against a database that already has the table leaves
     * the existing columns and rows untouched, even if the script now lists different columns.
     */
    public static final String STORES_TABLE = "UnifiedStoresTable";
    public static final String GATEWAYS_TABLE = "GatewaysTable";
    public static final String SETTINGS_TABLE = "UnifiedSettingsTable";

    /**
     * Column names in the profiles table
     */
    public static final String COLUMN_PROFILEID          = "_id";
    /**
     * The stores script declares profileName as "text not null unique". Inserting a profile with a
     * name that already exists, or with no name, fails on that constraint.
     */
    public static final String COLUMN_PROFILENAME        = "profileName";
    public static final String COLUMN_PROFILETYPE        = "ProfileType";
    public static final String COLUMN_USERNAME           = "userName";
    public static final String COLUMN_DOMAIN             = "domain";
    public static final String COLUMN_ADDRESS            = "hostName";
    /**
     * This column is not part of the stores table. The only script that uses it is the MAM cookies
     * table, where it is a blob column.
     */
    public static final String COLUMN_COOKIES            = "NscAaacCookie";
    public static final String COLUMN_SHORTCUT_COOKIE    = "shortcutCookie";
    public static final String COLUMN_SAFE_READ_APPLIST  = "safeReadApplist";
    public static final String COLUMN_PASSWORD           = "cipherpassword";
    public static final String COLUMN_PASSWORD_IV_TYPE   = "passwordIV";
    public static final String COLUMN_PASSWORD_ALLOWSAVE = "passwordAllowSave";
    /**
     * The stores table holds this as a plain integer with no foreign-key clause, so the schema
     * itself does not check it against any gateway row.
     */
    public static final String COLUMN_DEFAULT_GATEWAY    = "DefaultGatewayId";
    public static final String COLUMN_USE_RSA_SOFTTOKEN  = "useRSAToken";
    public static final String COLUMN_SERVICE_RECORD_ID  = "serviceRecordId";
    public static final String COLUMN_RESOURCE_ADDRESS  = "ResourceAddress";
    public static final String COLUMN_USING_SMARTCARD_AUTH   = "usingSmartCardAuth";

    /**
     * Column names in the gateways table
     */
    public static final String COLUMN_GATEWAY_ID          = "GatewayID";
    /**
     * ProvisioningSource is used by both the gateways script and the beacons script, so changing
     * this string renames the column in both tables.
     */
    public static final String COLUMN_PROVISIONING_SOURCE = "ProvisioningSource";
    /**
     * GatewayProfileID is an ordinary integer column with no foreign-key clause, so the schema
     * does not tie a gateway row to a row in the stores table.
     */
    public static final String COLUMN_GATEWAY_PROFILEID   = "GatewayProfileID";
    public static final String COLUMN_GATEWAY_NAME        = "GatewayName";
    public static final String COLUMN_GATEWAY_AUTH        = "GatewayAuth";
    public static final String COLUMN_GATEWAY_EDITION     = "GatewayEdition";
    public static final String COLUMN_GATEWAY_REWRITE_MODE    = "GatewayRewriteMode";
    public static final String COLUMN_GATEWAY_ADDRESS     = "GatewayAddress";

    /**
     * STORES_TABLE creation script
     * @hide
     */
    static final String CREATE_STORES_TABLE =
            "create table if not exists " + STORES_TABLE +
            "("
                + COLUMN_PROFILEID          + " integer primary key,"
                + COLUMN_PROFILENAME        + " text not null unique, "
                + COLUMN_PROFILETYPE        + " integer, "
                + COLUMN_USERNAME           + " text, "
                + COLUMN_DOMAIN             + " text, "
                + COLUMN_ADDRESS            + " text, "
                + COLUMN_SHORTCUT_COOKIE    + " integer, "
                + COLUMN_SAFE_READ_APPLIST  + " integer, "
                + COLUMN_PASSWORD           + " blob, "
                + COLUMN_PASSWORD_IV_TYPE   + " integer, "
                + COLUMN_PASSWORD_ALLOWSAVE + " integer, "
                + COLUMN_DEFAULT_GATEWAY    + " integer, "
                + COLUMN_USE_RSA_SOFTTOKEN  + " integer, "
                + COLUMN_SERVICE_RECORD_ID  + " text, "
                + COLUMN_RESOURCE_ADDRESS   + " text, "
                + COLUMN_USING_SMARTCARD_AUTH  + " integer"
                + ");";

    /**
     * GATEWAYS_TABLE creation script
     * @hide
     */
    static final String CREATE_GATEWAYS_TABLE =
            "create table if not exists " + GATEWAYS_TABLE  +
            "("
                + COLUMN_GATEWAY_ID          + " integer primary key, "
                + COLUMN_PROVISIONING_SOURCE + " integer, "
                + COLUMN_GATEWAY_PROFILEID   + " integer, "
                + COLUMN_GATEWAY_NAME        + " text, "
                + COLUMN_GATEWAY_AUTH        + " integer, "
                + COLUMN_GATEWAY_EDITION     + " integer, "
                + COLUMN_GATEWAY_REWRITE_MODE    + " integer, "
                + COLUMN_GATEWAY_ADDRESS     + " text"
                + ");";

    /**
     * Content values for device management table
     */
    public static final String DEVICE_MANAGEMENT_TABLE = "DeviceManagementTable";
    /**
     * This is the integer primary key of the device management table and the value
     * getDeviceManagementId returns. The same table also has COLUMN_PROFILEID ("_id") as an
     * ordinary integer column, and getDeviceManagementId matches the caller's profile id against
     * that column.
     */
    public static final String COLUMN_DEVICE_MANAGEMENT_ID              		   = "_deviceMgmtId";
    public static final String COLUMN_DEVICE_TOKEN              		           = "DeviceToken";
    public static final String COLUMN_DEVICE_ID              		               = "DeviceId";
    public static final String COLUMN_DEVICE_NAME              		               = "DeviceName";
    public static final String COLUMN_DEVICE_TYPE              		               = "DeviceType";
    public static final String COLUMN_DEVICE_MODEL              		           = "DeviceModel";
    public static final String COLUMN_DEVICE_OS_VERSION              		   	   = "DeviceOSVersion";
    public static final String COLUMN_DEVICE_MOBILE_ID              		       = "DeviceMobileIdentity";
    public static final String COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS           = "DeviceManagementEndpointAddress";
    public static final String COLUMN_POLICY_SERVICE_ADDRESS              		   = "PolicyServiceAddress";
    public static final String COLUMN_STA_TICKET_SERVICE_ADDRESS              	   = "STATicketServiceAddress";
    public static final String COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS               = "KeyManagementServiceAddress";
    public static final String COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS              = "SharefileTokenServiceAddress";
    /**
     * DeviceState and DeviceLastCheckTime are the only integer columns in the device management
     * table apart from the two id columns; every other device column is text.
     */
    public static final String COLUMN_DEVICE_STATE              		           = "DeviceState";
    public static final String COLUMN_DEVICE_LAST_CHECK_TIME                       = "DeviceLastCheckTime";

    /** Device management table creation script */
    static final String CREATE_DEVICE_MANAGEMENT_TABLE =
            "create table if not exists " + DEVICE_MANAGEMENT_TABLE +
            "("
                + COLUMN_DEVICE_MANAGEMENT_ID + " integer primary key,"
                + COLUMN_DEVICE_TOKEN + " text, "
                + COLUMN_DEVICE_ID + " text, "
                + COLUMN_DEVICE_NAME + " text, "
                + COLUMN_DEVICE_TYPE + " text, "
                + COLUMN_DEVICE_MODEL + " text, "
                + COLUMN_DEVICE_OS_VERSION + " text, "
                + COLUMN_DEVICE_MOBILE_ID + " text, "
                + COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS + " text, "
                + COLUMN_POLICY_SERVICE_ADDRESS + " text, "
                + COLUMN_STA_TICKET_SERVICE_ADDRESS + " text, "
                + COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS + " text, "
                + COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS + " text, "
                + COLUMN_DEVICE_STATE + " integer, "
                + COLUMN_DEVICE_LAST_CHECK_TIME + " integer, "
                + COLUMN_PROFILEID + " integer"
                + ");";

    /**
     * Column names in the MAM cookies table
     */
    public static final String COLUMN_PROFILE_ID = "ProfileId";
    /**
     * From here on, the columns belong to the MAM cookies script. In that table ProfileId is the
     * integer primary key, so it holds at most one cookie row per profile id, and inserting a
     * second row for the same id violates the key.
     */
    public static final String COLUMN_UPDATE_TIME = "Updated";
    public static final String COLUMN_RANDOM_NUMBER = "RandomNumber";
    public static final String COLUMN_ENCRYPTED_RANDOM_NUMBER = "EncryptedRandomNumber";
    public static final String COLUMN_NETWORK_LOCATION         = "NetworkLocation";
    public static final String COLUMN_NETWORK_LOCATION_HASH         = "NetworkLocationHash";
    /**
     * StorefrontToken and ResourcesToken are declared as blob columns in the MAM cookies table,
     * next to the NscAaacCookie and UrlRewriter blobs.
     */
    public static final String COLUMN_STOREFRONT_TOKEN = "StorefrontToken";
    public static final String COLUMN_RESOURCES_TOKEN  ="ResourcesToken";
    public static final String COLUMN_USING_AG = "UsingAG";
    public static final String COLUMN_OFFLINE_AUTH = "OfflineAuth";
    public static final String COLUMN_URL_REWRITER = "UrlRewriter";


    /** MobileAppManagement Table (MAM table, to manage installed
     *  packages and their policies).
     */
    public static final String MAM_TABLE = "MobileAppManagement";
    /**
     * The MAM table is keyed by appPackageName (text primary key), not by packageID. Two rows may
     * share a packageID but never a package name.
     */
    public static final String COLUMN_MAM_PKGID = "packageID";
    public static final String COLUMN_MAM_PROFILEID = "profileID";
    public static final String COLUMN_MAM_POLICIES = "policies";
    public static final String COLUMN_MAM_POLICYTIME = "policyTime";
    public static final String COLUMN_MAM_UPDATEAVAIL = "UpdateAvail";
    public static final String COLUMN_MAM_UPDATEAVAILTIME = "UpdateAvailTime";
    public static final String COLUMN_MAM_LAST_APP_LAUNCH_TIME =  "LastAppLaunchTime";
    public static final String COLUMN_MAM_APP_LOCKED_REASON = "LockedReason";
    public static final String COLUMN_MAM_LAST_STATE_CHECK_TIME = "LastCheckTime";
    /**
     * Secret1, Secret2 and GeneralSecret are blob columns, and the same names are reused in the
     * offline keys table.
     */
    public static final String COLUMN_MAM_APP_SECRET1 = "Secret1";
    public static final String COLUMN_MAM_APP_SECRET2 = "Secret2";
    public static final String COLUMN_MAM_APP_GENERALSECRET = "GeneralSecret";
    public static final String COLUMN_MAM_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_MAM_FNAME = "fname";
    public static final String COLUMN_MAM_ICON = "icon";
    public static final String COLUMN_MAM_DOWNLOAD_URL = "downloadUrl";
    /**
     * appPackageName is the primary key of the MAM table, but in both signature tables it is an
     * ordinary column with no uniqueness.
     */
    public static final String COLUMN_MAM_PACKAGE = "appPackageName";
    public static final String COLUMN_MAM_SIGNATURE_HASH = "SignatureHash";
    public static final String COLUMN_MAM_SIGNATURE = "Signature";
    public static final String COLUMN_MAM_APP_STATE = "AppState";

    /**
     * This is the only AppState value named here. The AppState column is a plain integer, so the
     * schema accepts any other value.
     */
    public static final int APP_STATE_ENABLED = 1;


    /** Keeps the signatures of MAM apps
     */
    public static final String MAM_SIGNATURES_TABLE = "MobileAppSignatures";

    /**
     * The signatures script declares no primary key or unique clause. One package can have several
     * rows, and an exact duplicate row is not rejected.
     */
    static final String CREATE_MAM_SIGNATURES_TABLE =
            "create table if not exists " + MAM_SIGNATURES_TABLE  +
            "("
                + COLUMN_MAM_PACKAGE + " text, "
                + COLUMN_MAM_SIGNATURE_HASH + " integer, "
                + COLUMN_MAM_SIGNATURE + " text"
                + ");";


    /** The clipboard table holding the current contents of the clipboard
     */
    public static final String MAM_CLIPBOARD_TABLE = "MobileAppClipboard";
    /**
     * The clipboard script declares no key, so the table accepts any number of rows. Each row
     * pairs text and blob content with a security group and an integer timestamp.
     */
    public static final String COLUMN_CLIPTEXT = "ClipText";
    public static final String COLUMN_CLIPDATA = "ClipData";
    public static final String COLUMN_SECURITY_GROUP = "SecurityGroup";
    public static final String COLUMN_TIMESTAMP = "Timestamp";



    /** MAM Cookies table
     * */
    static final String MAM_COOKIES_TABLE = "MobileAppCookies";


    /** MAM table creation script
     */
    static final String CREATE_MAM_TABLE =
            "create table if not exists " + MAM_TABLE  +
            "("
                + COLUMN_MAM_PACKAGE + " text primary key, "
                + COLUMN_MAM_PKGID + " text, "
                + COLUMN_MAM_PROFILEID + " integer, "
                + COLUMN_MAM_POLICIES + " text, "
                + COLUMN_MAM_POLICYTIME + " integer, "
                + COLUMN_MAM_SIGNATURE_HASH + " interger, "
                + COLUMN_MAM_SIGNATURE + " text, "
                + COLUMN_MAM_UPDATEAVAIL + " text, "
                + COLUMN_MAM_UPDATEAVAILTIME + " integer,"
                + COLUMN_MAM_APP_LOCKED_REASON + " integer,"
                + COLUMN_MAM_LAST_STATE_CHECK_TIME + " integer,"
                + COLUMN_MAM_LAST_APP_LAUNCH_TIME + " integer,"
                + COLUMN_MAM_APP_SECRET1 + " blob,"
                + COLUMN_MAM_APP_SECRET2 + " blob,"
                + COLUMN_MAM_APP_GENERALSECRET + " blob,"
                + COLUMN_MAM_APP_STATE + " integer,"
                + COLUMN_MAM_DS_RESOURCEID + " text,"
                + COLUMN_MAM_FNAME + " text, "
                + COLUMN_MAM_ICON  + "  blob, "
                + COLUMN_MAM_DOWNLOAD_URL + " text"
                + ");";



    /**
     * Installer table, tracks MAM apps that are being installed.
     */

    public static final String MAM_INSTALLER_TABLE = "maminstallertable";
    /**
     * Column names in the installer table
     */
    public static final String COLUMN_MAM_INSTALLER_PKGID = "mamPkgGUID";
    /**
     * The installer table uses its own "mam"-prefixed names for package, profile, path and state,
     * so these cannot be read with the MAM table's column constants.
     */
    public static final String COLUMN_MAM_INSTALLER_PROFILEID = "mamprofileID";
    public static final String COLUMN_MAM_INSTALLER_PACKAGE = "mampkgname";
    public static final String COLUMN_MAM_INSTALLER_APKNAME = "mamapkPath";
    public static final String COLUMN_MAM_INSTALLER_TMPFILEPATH = "mamTmpFilePath";
    public static final String COLUMN_MAM_INSTALLER_INSTALLSTATE = "maminstallState";
    /**
     * dsResourceId, icon, fname and downloadUrl are the same strings as the MAM table's column
     * constants. A cursor from either table therefore resolves these columns with either set of
     * constants.
     */
    public static final String COLUMN_MAM_INSTALLER_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_MAM_INSTALLER_ICON          = "icon";
    public static final String COLUMN_MAM_INSTALLER_FNAME         = "fname";
    public static final String COLUMN_MAM_INSTALLER_DOWNLOAD_URL         = "downloadUrl";

    /**
     * The package name is the primary key, so the installer table keeps at most one record per
     * package. Inserting a second record for a package that is already present violates the key.
     */
    static final String CREATE_MAM_INSTALLER_TABLE =
            "create table if not exists " + MAM_INSTALLER_TABLE +
            "("
                + COLUMN_MAM_INSTALLER_PACKAGE + " text primary key, "
                + COLUMN_MAM_INSTALLER_PROFILEID + " integer, "
                + COLUMN_MAM_INSTALLER_APKNAME  + " text, "
                + COLUMN_MAM_INSTALLER_TMPFILEPATH  + " text, "
                + COLUMN_MAM_INSTALLER_INSTALLSTATE + " integer, "
                + COLUMN_MAM_INSTALLER_PKGID + " text, "
                + COLUMN_MAM_INSTALLER_DS_RESOURCEID   + " text,"
                + COLUMN_MAM_INSTALLER_FNAME + " text, "
                + COLUMN_MAM_INSTALLER_ICON  + "  blob, "
                + COLUMN_MAM_INSTALLER_DOWNLOAD_URL + " text"
                + ");";
    /** This table stores the packages and the corresponding signatures
     *  for MAM apps installed on the device.
     */
    public static final String MAM_INSTALLED_SIGNATURES_TABLE = "MobileInstalledAppSignatures";
    /**
     * Same three columns as the MAM signatures table and likewise no key, but stored in a separate
     * table, so rows written to one table never show up in the other.
     */
    static final String CREATE_MAM_INSTALLED_SIGNATURES_TABLE =
            "create table if not exists " + MAM_INSTALLED_SIGNATURES_TABLE  +
            "("
                + COLUMN_MAM_PACKAGE + " text, "
                + COLUMN_MAM_SIGNATURE_HASH + " integer, "
                + COLUMN_MAM_SIGNATURE + " text"
                + ");";
    /** Clipboard record, including when clipboard is set, and which app set it */
    static final String CREATE_MAM_CLIPBOARD_TABLE =
            "create table if not exists " + MAM_CLIPBOARD_TABLE +
            "("
                + COLUMN_CLIPTEXT   + " text, "
                + COLUMN_CLIPDATA + " blob, "
                + COLUMN_SECURITY_GROUP + " text, "
                + COLUMN_TIMESTAMP + " integer"
            + ")";


    /** MAM COOKIE table */
    static final String CREATE_MAM_COOKIES_TABLE =
            "create table if not exists " + MAM_COOKIES_TABLE  +
            "("
                + COLUMN_PROFILE_ID + " integer primary key, "
                + COLUMN_NETWORK_LOCATION         + " text, "
                + COLUMN_NETWORK_LOCATION_HASH         + " integer, "
                + COLUMN_STOREFRONT_TOKEN + " blob, "
                + COLUMN_RESOURCES_TOKEN  +" blob, "
                + COLUMN_USING_AG  + " integer, "
                + COLUMN_COOKIES + " blob, "
                + COLUMN_URL_REWRITER + " blob, "
                + COLUMN_UPDATE_TIME + " integer, "
                + COLUMN_RANDOM_NUMBER + " integer, "
                + COLUMN_ENCRYPTED_RANDOM_NUMBER  + " integer, "
                + COLUMN_OFFLINE_AUTH + " integer"
            + ");";

    /**
     * Enable keyboard booleans
     */
    public static final String COLUMN_ENABLE_KBD = "enableExtendedKeyboard";
    /**
     * Keyboard modifier flags
     */
    public static final String COLUMN_KBD_MAP = "keyboardmap";
    /**
     * Allow local IME
     */
    public static final String COLUMN_LOCALIME = "localIME";
    /**
     * Predictive Text
     */
    public static final String COLUMN_PREDICTIVETEXT = "predictiveText";
    /**
     * SDCard Access level
     */
    public static final String COLUMN_SDCARD_ACCESSLEVEL = "sdCardAccessLevel";
    /**
     * Screenorientation: Portrait, Landscape or Auto
     */
    public static final String COLUMN_SCREEN_ORIENTATION = "screenOrientation";
    /**
     * Session resolution
     */
    public static final String COLUMN_SESSION_RESOLUTION = "sessionResolution";
    /**
     * Keep the display on
     */
    public static final String COLUMN_KEEP_DISPLAY_ON = "keepDisplayOn";
    /*
     * Prompt to save when exiting
     */
    public static final String COLUMN_ASK_BEFORE_EXITING = "askBeforeExiting";
    /*
     * Audio setting
     */
    public static final String COLUMN_AUDIO = "audio";
    /*
     * SSL SDK TLS version setting
     */
    public static final String COLUMN_SSLSDK_TLSV = "sslsdk";
    /**
     * Clipboard access
     */
    public static final String COLUMN_CLIPBOARD_ACCESS = "clipboardAccess";

    /** Settings table script */
    static final String CREATE_SETTINGS_TABLE_CORE =
            "(" + COLUMN_ENABLE_KBD    + " integer, "
                + COLUMN_KBD_MAP        + " long, "
                + COLUMN_SDCARD_ACCESSLEVEL +" integer, "
                + COLUMN_SCREEN_ORIENTATION + " integer, "
                + COLUMN_SESSION_RESOLUTION + " integer, "
                + COLUMN_KEEP_DISPLAY_ON + " integer, "
                + COLUMN_ASK_BEFORE_EXITING + " integer, "
                + COLUMN_AUDIO + " integer, "
                + COLUMN_SSLSDK_TLSV + " integer, "
                + COLUMN_CLIPBOARD_ACCESS + " integer, "
                + COLUMN_LOCALIME        + " integer, "
                + COLUMN_PREDICTIVETEXT  + " integer" + ");";
    /**
     * SETTINGS_TABLE creation script
     * @hide
     */
    static final String CREATE_SETTINGS_TABLE =
            "create table if not exists " + SETTINGS_TABLE +
            CREATE_SETTINGS_TABLE_CORE;

    /**
     * Accessable setting of screen orientation: 0 for auto, 1 for Portrait, and 2 for Landscape
     */
    public static final int ORIENTATION_AUTO = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    /**
     * The orientation values are stored in the integer screenOrientation column of the settings
     * table; nothing in the schema limits it to 0, 1 or 2.
     */
    public static final int ORIENTATION_LANDSCAPE = 2;
    /**
     * Accessable setting of sdcard access level
     */
    public static final int SDCARD_ACCESS_LEVEL_NONE = 0;
    public static final int SDCARD_ACCESS_LEVEL_FULL = 1;
    /**
     * The SD card values do not rise with the amount of access: full is 1 and read-only is 2.
     * Compare them for equality, not with less-than or greater-than.
     */
    public static final int SDCARD_ACCESS_LEVEL_READONLY = 2;
    /**
     * Accessable setting of session resolution
     */
    public static final int RESOLUTION_FROM_SERVER = 0;
    public static final int RESOLUTION_FIT_TO_SCREEN = 1;
    /**
     * The resolution values are not contiguous. DisplaySettingSessionResolutionToString names 0,
     * 1, 6 and 7 and turns any other value, for example 2, into "(unrecognized)".
     */
    public static final int RESOLUTION_0_5_X = 6;
    public static final int RESOLUTION_FOR_METRO_APPS = 7;
    public static final int LOCALIME_ENABLED = 1;
    /**
     * LOCALIME_ENABLED and CLIPBOARD_ACCESS_ENABLED are both 1. They are compared against the
     * integer localIME and clipboardAccess columns of the settings table.
     */
    public static final int CLIPBOARD_ACCESS_ENABLED = 1;
    /**
     * Accessable setting of audio
     */
    public static final int AUDIO_DISABLED = 0;
    public static final int AUDIO_ENABLE_PLAYBACK_ONLY = 1;
    /**
     * The audio values 0, 1 and 2 go in the integer audio column; the schema sets no range, so
     * other integers can still be stored.
     */
    public static final int AUDIO_ENABLE_ALL = 2;
    /**
     * Accessible setting for TLSV enum (Sdk)
     */
    public static final int SSLSDK_TLSV_DEFAULT = 2;
    public static final int SSLSDK_TLSV_TLS11 = 4;
    /**
     * The TLS values are 2, 4 and 8. getSSLSDKSettingsTlsv returns 0 when the settings table has
     * no row, and 0 matches none of these constants, so callers need to handle it separately.
     */
    public static final int SSLSDK_TLSV_TLS12 = 8;
    /**
     * Accessable setting of predictive text
     */
    public static final int PREDICTIVETEXT_DISABLED = 0;
    /**
     * The predictive text values go in the integer predictiveText column of the settings table.
     */
    public static final int PREDICTIVETEXT_ENABLED = 1;

    public static final int DELIVERY_SERVICE_TYPE_NA = 0;

    /**
     * Content values for AppList table
     */
    public static final String COLUMN_APPLIST_ID       = "_id";
    public static final String COLUMN_APPLIST_FOLDERPATH = "folderPath";
    public static final String COLUMN_APPLIST_INNAME = "inName";
    //the app title to be used when displaying
    public static final String COLUMN_APPLIST_FNAME = "fName";
    /**
     * profile ID of the app.
     */
    public static final String COLUMN_APPLIST_PROFILE_ID = "ProfileId";
    public static final String COLUMN_APPLIST_ICON = "icon";
    public static final String COLUMN_APPLIST_SCREENSHOT = "screenshot";
    public static final String COLUMN_APPLIST_SEQ = "sequence";
    public static final String COLUMN_APPLIST_DESCRIPTION = "description";
    public static final String COLUMN_APPLIST_FAVORITE = "favorite";
    public static final String COLUMN_APPLIST_FEATURED = "featured";
    public static final String COLUMN_APPLIST_ISFOLDER = "isfolder";
    public static final String COLUMN_APPLIST_ISCONTENT = "isContent";
    public static final String COLUMN_APPLIST_CONTENTADDRESS = "contentAddress";
    public static final String COLUMN_APPLIST_MOBILE = "mobile";
    public static final String COLUMN_APPLIST_UNIKEY = "unikey";
    public static final String COLUMN_APPLIST_DS_ISDSAPP         = "isDsApp";
    public static final String COLUMN_APPLIST_DS_RESOURCEID      = "dsResourceId";
    public static final String COLUMN_APPLIST_DS_IMAGEURL        = "dsImageUrl";
    public static final String COLUMN_APPLIST_DS_LAUNCHURL       = "dsLaunchUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTIONURL = "dsSubscriptionUrl";
    public static final String COLUMN_APPLIST_DS_RESOURCEDETAILSURL = "dsResourceDetailsURL";
    public static final String COLUMN_APPLIST_DS_RESOURCETYPE = "resourcetype";
    public static final String COLUMN_APPLIST_DS_MACHINEPOWEROFFURL = "dsMachinePowerOffUrl";
    public static final String COLUMN_APPLIST_DS_CLIENTTYPES = "dsClientTypes";
    public static final String COLUMN_APPLIST_DS_KEYWORDS        = "dsKeywords";
    public static final String COLUMN_APPLIST_DS_ISENABLED              = "dsIsEnabled";
    public static final String COLUMN_APPLIST_DS_ISWORKFLOWENABLED   = "dsIsWorkFlowEnabled";
    public static final String COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION = "dsIsWorkFlowWithoutClientInteraction";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS   = "DSSubscriptionStatus";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_ID = "DsSubscriptionId";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION = "DsSubscriptionIndex";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL = "dsSubscriptionQuestionUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_REASON        = "dsSubscriptionReason";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON = "dsSubscriptionResponseReason";
    public static final String COLUMN_APPLIST_SSO = "isSSOEnabled";
    public static final String COLUMN_APPLIST_PRELAUNCH_SERVICEURL = "preLaunchServiceURL";
    public static final String COLUMN_APPLIST_VPN = "isVPNRequired";
    public static final String COLUMN_APPLIST_APPISDESKTOP         = "appIsDesktop";
    public static final String COLUMN_APPLIST_MAM_ISMAMAPP     = "isMAMApp";
    public static final String COLUMN_APPLIST_MAM_DOWNLOAD_URL     = "appDownloadUrl";
    public static final String COLUMN_APPLIST_MAM_PUBLIC_STORE_URL  = "publicStoreUrl";
    public static final String COLUMN_APPLIST_MAM_PKGID    = "mampkgId";
    public static final String COLUMN_APPLIST_MAM_PACKAGE  = "mamPackage";
    public static final String COLUMN_APPLIST_MAM_POLICIES = "mampolicies";
    public static final String COLUMN_APPLIST_MDX_CERTIFICATE_HASH = "mdxCertificateHash";
    public static final String COLUMN_APPLIST_MDX_APPLICATION_TYPE = "mdxApplicationType";
    public static final String COLUMN_APPLIST_FEXTENSIONS = "fileExtension";
    /**
     * AppListTable links each row to a profile through the integer ProfileId column.
     * getApplicationCursor looks rows up by the _id primary key, which is the same "_id" string
     * used for profile ids in the stores table.
     */
    public static final String APPLIST_TABLE = "AppListTable";

    /**
     * APP LIST TABLE creation script
     * @hide
     */
    static final String CREATE_APP_LIST_TABLE =
            "create table if not exists " + APPLIST_TABLE  +
            "("
                + COLUMN_APPLIST_ID       + " integer primary key, "
                + COLUMN_APPLIST_PROFILE_ID        + " integer, "
                + COLUMN_APPLIST_ISFOLDER        + " integer, "
                + COLUMN_APPLIST_INNAME        + " text, "
                + COLUMN_APPLIST_FNAME        + " text, "
                + COLUMN_APPLIST_DESCRIPTION        + " text, "
                + COLUMN_APPLIST_FOLDERPATH        + " text, "
                + COLUMN_APPLIST_FAVORITE        + " integer, "
                + COLUMN_APPLIST_FEATURED        + " integer, "
                + COLUMN_APPLIST_MOBILE        + " integer, "
                + COLUMN_APPLIST_UNIKEY + " integer, "
                + COLUMN_APPLIST_ICON    + " blob, "
                + COLUMN_APPLIST_SCREENSHOT + " blob, "
                + COLUMN_APPLIST_SEQ + " integer,"
                + COLUMN_APPLIST_ISCONTENT + " integer,"
                + COLUMN_APPLIST_CONTENTADDRESS + " text,"
                + COLUMN_APPLIST_DS_ISDSAPP    + " text,"
                + COLUMN_APPLIST_DS_RESOURCEID    + " text,"
                + COLUMN_APPLIST_DS_IMAGEURL      + " text,"
                + COLUMN_APPLIST_DS_LAUNCHURL     + " text,"
                + COLUMN_APPLIST_DS_SUBSCRIPTIONURL     + " text,"
                + COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS     + " text,"
                + COLUMN_APPLIST_DS_SUBSCRIPTION_ID     + " text,"
                + COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION     + " text,"
                + COLUMN_APPLIST_DS_RESOURCEDETAILSURL        + " text, "
                + COLUMN_APPLIST_DS_RESOURCETYPE        + " text, "
                + COLUMN_APPLIST_DS_MACHINEPOWEROFFURL        + " text, "
                + COLUMN_APPLIST_DS_CLIENTTYPES        + " text, "
                + COLUMN_APPLIST_DS_KEYWORDS        + " text, "
                + COLUMN_APPLIST_DS_ISENABLED        + " integer, "
                + COLUMN_APPLIST_DS_ISWORKFLOWENABLED        + " integer, "
                + COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION        + " integer, "
                + COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL    + " text, "
                + COLUMN_APPLIST_DS_SUBSCRIPTION_REASON    + " text, "
                + COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON    + " text, "
                + COLUMN_APPLIST_SSO    + " integer,"
                + COLUMN_APPLIST_PRELAUNCH_SERVICEURL    + " text,"
                + COLUMN_APPLIST_VPN    + " integer,"
                + COLUMN_APPLIST_APPISDESKTOP    + " integer,"
                + COLUMN_APPLIST_MAM_ISMAMAPP    + " integer,"
                + COLUMN_APPLIST_MAM_DOWNLOAD_URL + " text,"
                + COLUMN_APPLIST_MAM_PUBLIC_STORE_URL    + " text,"
                + COLUMN_APPLIST_MAM_PKGID       + " text,"
                + COLUMN_APPLIST_MAM_PACKAGE     + " text, "
                + COLUMN_APPLIST_MAM_POLICIES    + " text, "
                + COLUMN_APPLIST_MDX_CERTIFICATE_HASH + " integer,"
                + COLUMN_APPLIST_MDX_APPLICATION_TYPE + " text,"
                + COLUMN_APPLIST_FEXTENSIONS + " text"
                + ");";

    /**
     * Column names in the beacons table
     */
    public static final String BEACONS_TABLE = "BeaconTable";
    /**
     * BeaconID is the integer primary key of the beacons table. Like the gateways table, the
     * beacons table carries ProvisioningSource and a plain integer profile column with no
     * foreign-key clause.
     */
    public static final String COLUMN_BEACON_ID = "BeaconID";
    public static final String COLUMN_BEACON_PROFILEID = "BeaconProfileID";
    public static final String COLUMN_BEACON_TYPE = "BeaconType";
    public static final String COLUMN_BEACON_ADDRESS = "BeaconAddress";

    /**
     * BEACON TABLE creation script
     * @hide
     */
    static final String CREATE_BEACON_TABLE =
            "create table if not exists " + BEACONS_TABLE  +
            "("
                + COLUMN_BEACON_ID    + " integer primary key, "
                + COLUMN_PROVISIONING_SOURCE    + " integer, "
                + COLUMN_BEACON_PROFILEID    + " integer, "
                + COLUMN_BEACON_TYPE    + " integer, "
                + COLUMN_BEACON_ADDRESS    + " text"
            + ");";


    /**
     * getGatewayCursor checks for -1 and returns null without querying. Any other id, including 0
     * or other negative numbers, still runs a query, which may return an empty cursor.
     */
    public final static int INVALID = -1;
    public static final int PROFILE_TYPE_WI = 1;
    /**
     * getDeviceManagementId returns this -1 when no device management row has the given profile
     * id.
     */
    public final static int INVALID_DEVICE_MANAGEMENT_ID = -1;
    /**
     * This is -1 as a long, the same value SQLiteDatabase.insert returns when an insert fails.
     */
    public final static long INVALID_ROW_ID = -1l;
    /**
     * Because of "if exists", this script does nothing when the settings table is absent. Running
     * CREATE_SETTINGS_TABLE after it produces an empty settings table.
     */
    static final String DROP_SETTINGS_TABLE = "drop table if exists " + SETTINGS_TABLE;

    /**
     * This field is static but is assigned in the instance method open, and each reopen replaces
     * it with a new helper. Its lifetime follows the single shared instance, and close releases
     * it.
     */
    private static HDXDatabaseHelper m_dbHelper;
    /**
     * Every query method uses this writable handle. It is set only in open, so it is non-null only
     * on an instance created through obtainProfileDatabase.
     */
    private SQLiteDatabase m_db;
    /**
     * Holds the context passed to the obtainProfileDatabase call that opened this instance, for as
     * long as that instance lives.
     */
    private Context m_context;

    /**
     * m_instance and m_refCount are read and written only inside the two static synchronized
     * methods, so the class lock orders every obtain and release across threads.
     */
    private static HDXProfileDatabase m_instance;
    /**
     * Number of obtainProfileDatabase calls not yet matched by a release that got past the null
     * checks. When it reaches zero, the database is closed.
     */
    private static int m_refCount = 0;

    /** reference to the Featured Categories.
     */
    private String m_featuredCategories;

    /** reference to see that device is tablet or not.
     */
    static boolean m_isTabletDevice = false;

    /** Debug tag
     */
    private final static String TAG = "ProfileDatabase";

    //data account table
    public static final String DATA_ACCOUNT_TABLE = "DataAccountTable";
    /**
     * The data account, app list and profile tables all use the same "_id" string for their own
     * key column.
     */
    public static final String COLUMN_DATA_ACCOUNT_ID = "_id";
    public static final String COLUMN_DATA_ACCOUNT_USERNAME = "uname";
    public static final String COLUMN_DATA_ACCOUNT_PASSWORD = "passwd";
    public static final String COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE = "passwdIv";
    public static final String COLUMN_DATA_ACCOUNT_SUBDOMAIN = "subdomain";
    public static final String COLUMN_DATA_ACCOUNT_DEVICE_ID = "deviceId";
    public static final String COLUMN_DATA_ACCOUNT_PROFILE_ID = "profileId";
    public static final String COLUMN_DATA_ACCOUNT_USER_ID = "userId";
    public static final String COLUMN_DATA_ACCOUNT_ENCAUTH = "encauth";
    public static final String COLUMN_DATA_ACCOUNT_IS_SSO = "isSSO";
    public static final String COLUMN_DATA_ACCOUNT_AUTH_TOKEN = "authToken";
    public static final String COLUMN_DATA_ACCOUNT_SAML_TOKEN = "samlToken";
    public static final String COLUMN_DATA_ACCOUNT_SAML_IV_TYPE = "samlTokenIv";
    public static final String COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP = "samlTimestamp";
    public static final String COLUMN_DATA_ACCOUNT_SAML_EXPIRY = "samlTokenExpiry";
    public static final String COLUMN_DATA_ACCOUNT_SSO_APP_URL = "ssoAppUrl";
    public static final String COLUMN_DATA_ACCOUNT_USER_FIRSTNAME       = "fname";
    public static final String COLUMN_DATA_ACCOUNT_USER_LASTNAME        = "lname";

    /**
     * AUTOINCREMENT makes SQLite never reuse the id of a deleted account row for a later insert,
     * unlike the plain integer primary keys of the other tables.
     */
    public static final String CREATE_DATA_ACCOUNT_TABLE =
            "create table if not exists " + DATA_ACCOUNT_TABLE +
            "("
                + COLUMN_DATA_ACCOUNT_ID          + " integer primary key autoincrement, "
                + COLUMN_DATA_ACCOUNT_PROFILE_ID + " integer, "
                + COLUMN_DATA_ACCOUNT_USERNAME  + " text, "
                + COLUMN_DATA_ACCOUNT_PASSWORD  + " blob, "
                + COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE + " integer, "
                + COLUMN_DATA_ACCOUNT_SUBDOMAIN + " text, "
                + COLUMN_DATA_ACCOUNT_DEVICE_ID   + " text, "
                + COLUMN_DATA_ACCOUNT_USER_ID     + " text, "
                + COLUMN_DATA_ACCOUNT_ENCAUTH   + " text, "
                + COLUMN_DATA_ACCOUNT_IS_SSO    + " integer, "
                + COLUMN_DATA_ACCOUNT_AUTH_TOKEN + " text, "
                + COLUMN_DATA_ACCOUNT_SAML_TOKEN  + " blob, "
                + COLUMN_DATA_ACCOUNT_SAML_IV_TYPE + " integer, "
                + COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP + " text, "
                + COLUMN_DATA_ACCOUNT_SAML_EXPIRY + " text, "
                + COLUMN_DATA_ACCOUNT_SSO_APP_URL + " text, "
                + COLUMN_DATA_ACCOUNT_USER_FIRSTNAME + " text, "
                + COLUMN_DATA_ACCOUNT_USER_LASTNAME + " text"
                + "); "
                ;


    //device table
    public static final String DATA_DEVICE_TABLE = "DataDeviceTable";
    public static final String COLUMN_DATA_DEVICE_ID = "_id";
    public static final String COLUMN_DATA_DEVICE_USERNAME = "uname";
    public static final String COLUMN_DATA_DEVICE_SUBDOMAIN = "subdomain";
    /**
     * The device script declares no key and types its _id as text, so the table can hold several
     * rows with the same id, user name and subdomain.
     */
    public static final String CREATE_DATA_DEVICE_TABLE =
            "create table if not exists " + DATA_DEVICE_TABLE +
            "("
                + COLUMN_DATA_DEVICE_ID           + " text, "
                + COLUMN_DATA_DEVICE_USERNAME          + " text, "
                + COLUMN_DATA_DEVICE_SUBDOMAIN + " text"
                + ");"
                ;

    //DS file table
    public static final String DATA_LIST_TABLE = "DataListTable";
    public static final String COLUMN_DATA_LIST_ID = "_id";

    /**
     * accountId and _id together form the primary key of both the list table and the search table.
     */
    public static final String COLUMN_DATA_LIST_ACCOUNT_ID = "accountId";
    public static final String COLUMN_DATA_LIST_FILE_NAME = "fileName";
    public static final String COLUMN_DATA_LIST_DISPLAY_NAME = "displayName";
    public static final String COLUMN_DATA_LIST_FILE_PATH = "filePath";
    public static final String COLUMN_DATA_LIST_FILE_TYPE = "fileType";
    public static final String COLUMN_DATA_LIST_PARENT_ID = "parentId";
    public static final String COLUMN_DATA_LIST_GRAND_PARENT_ID = "grandParentId";
    public static final String COLUMN_DATA_LIST_IS_FAVORITE = "isFavorite";
    public static final String COLUMN_DATA_LIST_IS_DIR = "isDir";
    public static final String COLUMN_DATA_LIST_MD5 = "mdfive";
    public static final String COLUMN_DATA_LIST_CREATION_DATE = "creationDate";
    public static final String COLUMN_DATA_LIST_FILE_SIZE = "fileSize";
    public static final String COLUMN_DATA_LIST_CAN_DOWNLOAD = "canDownload";
    public static final String COLUMN_DATA_LIST_CAN_UPLOAD = "canUpload";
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
    public static final String COLUMN_DATA_LIST_STREAM_ID    = "streamId";


    /**
     * Because the primary key is the (_id, accountId) pair, the same file id may appear once per
     * account. A second insert of a pair that is already present violates the key unless the
     * caller asks for replace-on-conflict.
     */
    public static final String CREATE_DATA_LIST_TABLE =
            "create table if not exists " + DATA_LIST_TABLE +
            "("
                + COLUMN_DATA_LIST_ID        + " text, "
                + COLUMN_DATA_LIST_ACCOUNT_ID      + " integer, "
                + COLUMN_DATA_LIST_FILE_NAME       + " text, "
                + COLUMN_DATA_LIST_DISPLAY_NAME     + " text, "
                + COLUMN_DATA_LIST_FILE_PATH        + " text, "
                + COLUMN_DATA_LIST_FILE_TYPE        + " text, "
                + COLUMN_DATA_LIST_PARENT_ID        + " text, "
                + COLUMN_DATA_LIST_GRAND_PARENT_ID  + " text, "
                + COLUMN_DATA_LIST_IS_FAVORITE      + " integer, "
                + COLUMN_DATA_LIST_IS_DIR           + " integer, "
                + COLUMN_DATA_LIST_MD5              + " text, "
                + COLUMN_DATA_LIST_CREATION_DATE    + " text, "
                + COLUMN_DATA_LIST_FILE_SIZE        + " integer, "
                + COLUMN_DATA_LIST_CAN_DOWNLOAD     + " integer, "
                + COLUMN_DATA_LIST_CAN_UPLOAD       + " integer, "
                + COLUMN_DATA_LIST_FLAG             + " integer, "
                + COLUMN_DATA_LIST_PROGENY_EDIT_DATE    + " text, "
                + COLUMN_DATA_LIST_CAN_VIEW         + " integer, "
                + COLUMN_DATA_LIST_CAN_DELETE       + " integer, "
                + COLUMN_DATA_LIST_CREATOR_NAME     + " text, "
                + COLUMN_DATA_LIST_CREATOR_LNAME    + " text, "
                + COLUMN_DATA_LIST_CREATOR_FNAME    + " text, "
                + COLUMN_DATA_LIST_IS_OWNER         + " integer, "
                + COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS   + " integer, "
                + COLUMN_DATA_LIST_FILE_COUNT       + " integer, "
                + COLUMN_DATA_LIST_STREAM_ID        + " text, "
                + "PRIMARY KEY ("+COLUMN_DATA_LIST_ID+", "+COLUMN_DATA_LIST_ACCOUNT_ID+"));"
                ;

    public static final String DATA_SEARCH_TABLE = "DataSearchTable";
    /**
     * Same columns and same composite key as the list table, but a separate table, so rows stored
     * here and rows in the list table never collide on the key.
     */
    public static final String CREATE_DATA_SEARCH_TABLE =
            "create table if not exists " + DATA_SEARCH_TABLE +
            "("
                + COLUMN_DATA_LIST_ID        + " text, "
                + COLUMN_DATA_LIST_ACCOUNT_ID      + " integer, "
                + COLUMN_DATA_LIST_FILE_NAME       + " text, "
                + COLUMN_DATA_LIST_DISPLAY_NAME     + " text, "
                + COLUMN_DATA_LIST_FILE_PATH        + " text, "
                + COLUMN_DATA_LIST_FILE_TYPE        + " text, "
                + COLUMN_DATA_LIST_PARENT_ID        + " text, "
                + COLUMN_DATA_LIST_GRAND_PARENT_ID  + " text, "
                + COLUMN_DATA_LIST_IS_FAVORITE      + " integer, "
                + COLUMN_DATA_LIST_IS_DIR           + " integer, "
                + COLUMN_DATA_LIST_MD5              + " text, "
                + COLUMN_DATA_LIST_CREATION_DATE    + " text, "
                + COLUMN_DATA_LIST_FILE_SIZE        + " integer, "
                + COLUMN_DATA_LIST_CAN_DOWNLOAD     + " integer, "
                + COLUMN_DATA_LIST_CAN_UPLOAD       + " integer, "
                + COLUMN_DATA_LIST_FLAG             + " integer, "
                + COLUMN_DATA_LIST_PROGENY_EDIT_DATE    + " text, "
                + COLUMN_DATA_LIST_CAN_VIEW         + " integer, "
                + COLUMN_DATA_LIST_CAN_DELETE       + " integer, "
                + COLUMN_DATA_LIST_CREATOR_NAME     + " text, "
                + COLUMN_DATA_LIST_CREATOR_LNAME    + " text, "
                + COLUMN_DATA_LIST_CREATOR_FNAME    + " text, "
                + COLUMN_DATA_LIST_IS_OWNER         + " integer, "
                + COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS   + " integer, "
                + COLUMN_DATA_LIST_FILE_COUNT       + " integer, "
                + COLUMN_DATA_LIST_STREAM_ID        + " text, "
                + "PRIMARY KEY ("+COLUMN_DATA_LIST_ID+", "+COLUMN_DATA_LIST_ACCOUNT_ID+"));"
                ;

    static final String MAM_OFFLINE_KEYS_TABLE = "MobileOfflineKeys";
    /**
     * vaultName is used only by the offline keys table, next to the profileID and secret columns
     * shared with the MAM table.
     */
    public static final String COLUMN_MAM_VAULT_NAME = "vaultName";

    /**
     * The offline keys script declares no key. Several rows may share the same profile id and
     * vault name, and exact duplicates are not rejected.
     */
    static final String CREATE_MAM_OFFLINE_KEYS_TABLE=
            "create table if not exists " + MAM_OFFLINE_KEYS_TABLE +
            "("
                + COLUMN_MAM_PROFILEID          + " integer, "
                + COLUMN_MAM_VAULT_NAME          + " text, "
                + COLUMN_MAM_APP_SECRET1            + " blob, "
                + COLUMN_MAM_APP_SECRET2            + " blob, "
                + COLUMN_MAM_APP_GENERALSECRET   + " blob"
                +")";



    /** Open (obtain) the shared profile database.
     * The database is created on first use and reference counted.
     *
     * @param context used to open the database.
     * @returns reference to the HDXProfileDatabase
     */
    public static synchronized HDXProfileDatabase obtainProfileDatabase(Context context) {
    	// Create singleton
    	if (m_instance == null) {
    		try {
				// A new instance is created and opened only when none exists: on the first call,
				// or after a release brought the count to zero. Every other call reuses the open
				// instance.
				m_instance = new HDXProfileDatabase();
				m_instance.open(context);
			} catch (SQLException e) {
				// The SQLException is printed and not rethrown. Execution continues to the count
				// increment and the return of m_instance, so callers get no exception from this
				// method.
				e.printStackTrace();
			}
    	}
    	// Each time reference count
    	++m_refCount;
        // Return the shared instance
        return m_instance;
    }

    /** Close (release) the database.
     * Actually only goes away when reference count is zero.
     */
    public static synchronized void releaseProfileDatabase(HDXProfileDatabase profiledb) {
    	// The count drops only when an instance exists and the argument is non-null; the argument
    	// is not compared with m_instance. For example, two obtains give a count of 2. The first
    	// release makes it 1 and leaves the database open. The second makes it 0, closes the
    	// database and clears the instance. A further release while m_instance is null does
    	// nothing.
    	if(m_instance!=null && profiledb!=null)
	    	if(--m_refCount == 0) {
	            // The database is closed before the instance is cleared, so the next
	            // obtainProfileDatabase call opens a new helper and handle instead of reusing
	            // closed ones.
	            m_instance.close();
	            m_instance = null;
	    	}
    }

    /** Open a connection to the database.
     * @param context Application context.
     * @returns This object.
     */
    private HDXProfileDatabase open(Context context) throws SQLException {
         // The tablet flag is static and is recomputed whenever a new instance is opened, so the
         // latest open decides its value.
         m_isTabletDevice = Platform.isTabletDevice(context);
         // The featured-categories string is read from resources once, when the instance is
         // opened, and reused for the life of the instance.
         m_featuredCategories = context.getString(R.string.pnagentTabletFeaturedCategories);
         // A new helper is assigned to the static field on every open, replacing whatever a
         // previous instance left there.
         m_dbHelper = new HDXDatabaseHelper(context);
         // All reads and lookups below run on this writable handle; no separate read-only handle
         // is opened.
         m_db = m_dbHelper.getWritableDatabase();
         m_context = context;
         return this;
     }

    /** Close the database. There should be only one.
     */
    private void close() {
         // Closes the helper first and then the handle obtained from it. After this, m_db is not
         // usable, and releaseProfileDatabase drops the instance right away.
         m_dbHelper.close();
         m_db.close();
     }

    /** Obtain a cursor to the profile with a profile ID.
     * @param profileId unique ID for the profile.
     * @param columns : the colummns that are required.
     * @returns A cursor to the selected profile.
     */
    public Cursor getProfileWithColumns(int profileId, String[] columns) {
        // The id is passed as a selection argument for the "?" placeholder, not pasted into the
        // SQL. For example, profileId 5 gives "_id = ?" with the argument "5". If no profile has
        // that id, the cursor is empty. The caller owns the cursor and must close it.
        StringBuilder queryStr = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        return m_db.query(STORES_TABLE, columns, queryStr.toString(), new String[] {
            Integer.toString(profileId)
        }, null, null, null);
    }

    /** Obtain a cursor to the profile with a profile ID.
     * @param profileId unique ID for the profile.
     * @returns A cursor to the selected profile.
     */
    public Cursor getProfile(int profileId) {
        // Passing null as the column list makes the query return every column of the matching
        // stores row.
        return getProfileWithColumns( profileId, null);
    }

    /** Reads the settings */
    public Cursor getSettingsCursor()
    {
        // The query has no selection, so it returns every row of the settings table. The caller
        // must close the cursor.
        Cursor returnCursor = m_db.query(SETTINGS_TABLE, null, null, null, null, null, null);
        return returnCursor;
    }

    /** Gets the SSLSDK_TLSV setting */
    public int getSSLSDKSettingsTlsv()
    {
     String[] projection = {
							 COLUMN_SSLSDK_TLSV,
							};
     // Only the TLS column is fetched, and only the first row is read below; any further rows in
     // the settings table are ignored.
     Cursor c = m_db.query(SETTINGS_TABLE, projection, null, null, null, null, null);
	 // This 0 is what the method returns when the settings table has no row.
	 int value = 0;
	 if (c.moveToFirst()) {
		 // The column index is looked up by name rather than assumed to be 0, so this read stays
		 // correct if the projection gains more columns.
		 value = c.getInt(c.getColumnIndex(COLUMN_SSLSDK_TLSV));
		}
	 // Unlike the methods that return a Cursor, this method closes its own cursor before returning
	 // the value.
	 c.close();   	
	 return value;
	}

    /** Gets a cursor to the gateway with a particular ID.
     * All fields returned.
     */
    public Cursor getGatewayCursor(int gatewayId)
    {
      	// Stays null when the caller passes INVALID, so callers must check for null before using
      	// the cursor.
      	Cursor retGateway=null;
  	 	if(gatewayId!=INVALID)
  	 	{	//valid gateway Id
  	 		// Same "?" binding as the profile lookup, matched against the GatewayID primary key;
  	 		// the query returns all columns. The caller must close the cursor.
  	 		StringBuilder queryStr = new StringBuilder(COLUMN_GATEWAY_ID).append(" = ?");
  	 		retGateway = m_db.query(GATEWAYS_TABLE, null, queryStr.toString(), new String[] {
                  Integer.toString(gatewayId)
              }, null, null, null);
  	 	}
        return retGateway;
    }

    /** Gets a cursor to the application with a particular ID
     */
    public Cursor getApplicationCursor(long appId)
    {
    	// The application id is a long and is bound through Long.toString, so ids beyond the int
    	// range are matched without truncation.
    	StringBuilder queryStr = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
    	Cursor retCursor = m_db.query(APPLIST_TABLE,
                null,
                queryStr.toString(),
                new String[] {
                		Long.toString(appId)
                },
                null, null, null);
        return retCursor;
    }

    /** Returns the device management Id of DeviceManagementTable
     * based on profile_id.
     * @param profile_id the profile ID
     * @return the device management Id, or INVALID_DEVICE_MANAGEMENT_ID if none
     */
    public int getDeviceManagementId(int profile_id)
    {
        // Stays INVALID_DEVICE_MANAGEMENT_ID when no row matches.
        int deviceManagementId = INVALID_DEVICE_MANAGEMENT_ID;
        // In the device management table, COLUMN_PROFILEID ("_id") is the profile column, not the
        // primary key, which is _deviceMgmtId. So this selection finds rows by their profile.
        String selection = new StringBuilder(COLUMN_PROFILEID).append(" = ?").toString();
        Cursor c = m_db.query(DEVICE_MANAGEMENT_TABLE,
                               new String[] { COLUMN_DEVICE_MANAGEMENT_ID },
                               selection,
                               new String[] { String.valueOf(profile_id) },
                               null,
                               null,
                               null);
    	// If several rows share the profile id, only the first returned row is read; an empty
    	// result leaves the -1 default.
    	if (c.moveToFirst()) {
    		deviceManagementId = c.getInt(c.getColumnIndex(COLUMN_DEVICE_MANAGEMENT_ID));
    	}
        // The cursor is closed here whether or not a row was found, and only the int is returned.
        c.close();
        return deviceManagementId;
    }

    /** Converts int Display option to readable string,
     * Used for tracing.
     */
    static public String DisplaySettingSessionResolutionToString(int iSetting)
    {
    	String sReturn;
    	// The case labels are the resolution constants, so the names printed stay correct if those
    	// values change.
    	switch (iSetting) {
			case HDXProfileDatabase.RESOLUTION_FROM_SERVER:
				sReturn = "RESOLUTION_FROM_SERVER";
				break;
			case HDXProfileDatabase.RESOLUTION_FIT_TO_SCREEN:
				sReturn = "RESOLUTION_FIT_TO_SCREEN";
				break;
			case HDXProfileDatabase.RESOLUTION_0_5_X:
				sReturn = "RESOLUTION_0_5_X";
				break;
			case HDXProfileDatabase.RESOLUTION_FOR_METRO_APPS:
				sReturn = "RESOLUTION_FOR_METRO_APPS";
				break;
			// Any value without a named constant, such as 2 through 5 or a negative number, is
			// traced as "(unrecognized)" instead of causing an error.
			default:
				sReturn = "(unrecognized)";
				break;
		}
    	return sReturn;	
    }

}
