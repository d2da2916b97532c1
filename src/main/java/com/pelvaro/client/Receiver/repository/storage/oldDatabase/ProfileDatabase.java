/*
 * Keeps an Android SQLite database of connection profiles (the stores table) together with their
 * settings, app and folder lists, gateways, beacons, device management records, managed-app tables
 * and data account records. One shared instance is handed out by obtainProfileDatabase and torn
 * down by releaseProfileDatabase, which count references under the class lock. open fills m_db,
 * the writable database that every other method reads and writes. Most methods bind a single
 * "column = ?" clause and then either return a Cursor the caller must close, or read the first
 * row, close the cursor in a finally block and fall back to null, -1, 0 or false when no row
 * exists. The table schemas sit beside the column names as create statements, and removeProfile
 * clears the per-profile tables before deleting the profile row itself.
 */
package com.pelvaro.client.Receiver.repository.storage.oldDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.profilemanager.HDXProfileDatabase;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ProfileDatabase extends HDXProfileDatabase
{
    private static final String TAG = "ProfileDatabase";
    /**
     * Values stored in COLUMN_SCREEN_ORIENTATION; initialiseSettingsValues writes ORIENTATION_AUTO
     * as the default for a new settings row.
     */
    public static final int ORIENTATION_AUTO = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
    /**
     * Values for an app's mobile-friendly flag; insertApplication and updateApplication write the
     * same 1 or 0 into COLUMN_APPLIST_MOBILE from their boolean argument.
     */
    public static final int FAVORITE_APP_NOTMOBILEFRIENDLY = 0;
    public static final int FAVORITE_APP_MOBILEFRIENDLY = 1;
    /**
     * Values stored in COLUMN_BEACON_TYPE. getAllBeaconsForProfile compares the type for equality,
     * so passing BEACON_TYPE_ALL matches only rows actually stored with 2;
     * getAllBeaconsAllTypesForProfile is the query with no type filter at all.
     */
    public static final int BEACON_TYPE_INTERNAL = 0;
    public static final int BEACON_TYPE_EXTERNAL = 1;
    public static final int BEACON_TYPE_ALL = 2;
    /**
     * Values for COLUMN_SESSION_RESOLUTION; a new settings row starts at RESOLUTION_FIT_TO_SCREEN.
     */
    public static final int RESOLUTION_FROM_SERVER = 0;
    public static final int RESOLUTION_FIT_TO_SCREEN = 1;
    public static final int RESOLUTION_0_5_X = 2;
    public static final int RESOLUTION_FOR_METRO_APPS = 3;
    /**
     * Values for COLUMN_SDCARD_ACCESSLEVEL; a new settings row starts at SDCARD_ACCESS_LEVEL_NONE.
     */
    public static final int SDCARD_ACCESS_LEVEL_NONE = 0;
    public static final int SDCARD_ACCESS_LEVEL_FULL = 1;
    public static final int SDCARD_ACCESS_LEVEL_READONLY = 2;
    /**
     * Values for COLUMN_AUDIO; a new settings row starts at AUDIO_ENABLE_PLAYBACK_ONLY.
     */
    public static final int AUDIO_DISABLED = 0;
    public static final int AUDIO_ENABLE_PLAYBACK_ONLY = 1;
    public static final int AUDIO_ENABLE_ALL = 2;
    /**
     * Values for COLUMN_CLIPBOARD_ACCESS; a new settings row starts with clipboard access enabled.
     */
    public static final int CLIPBOARD_ACCESS_DISABLED = 0;
    public static final int CLIPBOARD_ACCESS_ENABLED = 1;
    /**
     * Values for COLUMN_LOCALIME; initialiseSettingsValues picks LOCALIME_ENABLED only when
     * Platform reports Japanese, Korean or Chinese, and LOCALIME_DISABLED in every other case.
     */
    public static final int LOCALIME_ENABLED = 1;
    public static final int LOCALIME_DISABLED = 0;
    /**
     * Values for COLUMN_PREDICTIVETEXT; initialiseSettingsValues always writes
     * PREDICTIVETEXT_DISABLED, whatever the platform.
     */
    public static final int PREDICTIVETEXT_ENABLED = 1;
    public static final int PREDICTIVETEXT_DISABLED = 0;




    /**
     * Shared -1 sentinels. INVALID_ROW_ID equals the -1 that SQLiteDatabase.insert returns when an
     * insert fails, which createProfileEntry passes straight back to its caller.
     */
    public static final int INVALID = -1;
    public static final long INVALID_ROW_ID = -1;
    /**
     * Web interface type values, with WEB_INTERFACE_TYPE_NA (0) meaning no type.
     */
    public static final int WEB_INTERFACE_TYPE_XENAPP = 1;
    public static final int WEB_INTERFACE_TYPE_XENDESKTOP = 2;
    public static final int WEB_INTERFACE_TYPE_NA = 0;

    public static final int DELIVERY_SERVICE_TYPE_NA = 0;

    /**
     * Values written to COLUMN_PASSWORD_ALLOWSAVE by setPasswordSavePolicy;
     * initialiseProfileValues starts every new profile with saving disallowed.
     */
    public static final int PASSWORD_SAVE_ALLOWED = 1;
    public static final int PASSWORD_SAVE_DISALLOWED = 0;

    /**
     * Stored in COLUMN_DEFAULT_GATEWAY when a profile has no default gateway.
     * getDefaultGatewayPosition returns -1 without scanning gateways when it reads this value, and
     * getGatewayCursor returns null for the same -1.
     */
    public static final int DEFAULT_GATEWAY_ID = -1;
    /**
     * TLS version values for COLUMN_SSLSDK_TLSV; each is a distinct single bit, and a new settings
     * row starts at SSLSDK_TLSV_DEFAULT.
     */
    public static final int SSLSDK_TLSV_DEFAULT = 0x2;
    public static final int SSLSDK_TLSV_TLS11   = 0x4;
    public static final int SSLSDK_TLSV_TLS12   = 0x8;

    public static final int ISNOT_MAM_APP_ = 0;
    public static final int IS_MAM_APP = 1;

    /**
     * Install states kept in COLUMN_MAM_INSTALLER_INSTALLSTATE and written by
     * updateInstallStateMAM; getMAMCursorInstalling selects the rows still at MAM_APP_INSTALLING.
     */
    public static final int MAM_APP_DEFAULT = 0;
    public static final int MAM_APP_DOWNLOADING = 1;
    public static final int MAM_APP_DOWNLOADED = 2;
    public static final int MAM_APP_INSTALLING = 3;
    public static final int MAM_APP_INSTALLED = 4;

    public static final int APP_STATE_ENABLED = 1;
    public static final int APP_STATE_DISABLED = 0;



    public static final String INVALID_PKG_ID = "invalid";


    /**
     * Profile type values stored in COLUMN_PROFILETYPE. isDsAccount treats STOREFRONT and AGDS as
     * DS accounts, the server-address lookups skip WI and WEBUI profiles, and getProfileType falls
     * back to PNA when the profile row is missing.
     */
    public static final int PROFILE_TYPE_PNA = 0;
    public static final int PROFILE_TYPE_WI = 1;
    public static final int PROFILE_TYPE_STOREFRONT = 2;
    public static final int PROFILE_TYPE_AGPNA = 3;
    public static final int PROFILE_TYPE_AGDS = 4;
    public static final int PROFILE_TYPE_WEBUI = 5;


    /**
     * INVALID_PROFILE_ID makes insertMAMAuthInfo do nothing. INVALID_DEVICE_MANAGEMENT_ID is what
     * getDeviceManagementId returns when a profile has no device management row.
     */
    public static final int INVALID_PROFILE_ID = -1;
    public static final int INVALID_DEVICE_MANAGEMENT_ID = -1;
    private static final int DEVICE_NOT_CHECKED = -1;

    /**
     * initialiseProfileValues draws shortcut cookies from 1 to Integer.MAX_VALUE, so a generated
     * cookie never equals this reserved -1.
     */
    public static final int RESERVED_SHORTCUT_COOKIE_VALUE = -1;

    /**
     * Columns of BEACONS_TABLE; COLUMN_BEACON_PROFILEID links each beacon to a stores row, and
     * removeAllBeaconsForProfile deletes by it.
     */
    public static final String COLUMN_BEACON_ID = "BeaconID";
    public static final String COLUMN_BEACON_PROFILEID = "BeaconProfileID";
    public static final String COLUMN_BEACON_TYPE = "BeaconType";
    public static final String COLUMN_BEACON_ADDRESS = "BeaconAddress";

    /**
     * Columns of STORES_TABLE. COLUMN_PROFILEID is the "_id" key, the same string as the app list,
     * data account and data list id columns. In DEVICE_MANAGEMENT_TABLE the "_id" column holds the
     * owning profile's id rather than that table's own key.
     */
    public static final String COLUMN_PROFILEID = "_id";
    public static final String COLUMN_PROFILENAME = "profileName";
    public static final String COLUMN_PROFILETYPE = "ProfileType";
    public static final String COLUMN_USERNAME = "userName";
    public static final String COLUMN_DOMAIN = "domain";
    public static final String COLUMN_ADDRESS = "hostName";
    public static final String COLUMN_DEFAULT_GATEWAY = "DefaultGatewayId";
    public static final String COLUMN_USE_AG = "useAg";
    public static final String COLUMN_SDCARD_ACCESSLEVEL = "sdCardAccessLevel";
    public static final String COLUMN_SCREEN_ORIENTATION = "screenOrientation";
    public static final String COLUMN_SESSION_RESOLUTION = "sessionResolution";
    public static final String COLUMN_ENABLE_KBD = "enableExtendedKeyboard";
    /**
     * Holds the password bytes as a blob, exactly as the caller passed them in.
     * COLUMN_PASSWORD_IV_TYPE is written alongside it whenever setPassword, updateProfileEntry or
     * initialiseProfileValues stores a password.
     */
    public static final String COLUMN_PASSWORD = "cipherpassword";
    public static final String COLUMN_PASSWORD_ALLOWSAVE = "passwordAllowSave";
    public static final String COLUMN_KEEP_DISPLAY_ON = "keepDisplayOn";
    public static final String COLUMN_ASK_BEFORE_EXITING = "askBeforeExiting";
    public static final String COLUMN_AUDIO = "audio";
    public static final String COLUMN_CLIPBOARD_ACCESS = "clipboardAccess";
    /**
     * Columns of MAM_COOKIES_TABLE, which has one row per profile keyed by COLUMN_PROFILE_ID.
     * insertMAMAuthInfo creates that row and clearMAMAuthInfo empties its token and cookie fields.
     */
    public static final String COLUMN_COOKIES = "NscAaacCookie";
    public static final String COLUMN_UPDATE_TIME = "Updated";
    public static final String COLUMN_STOREFRONT_TOKEN = "StorefrontToken";
    public static final String COLUMN_RESOURCES_TOKEN = "ResourcesToken";
    public static final String COLUMN_URL_REWRITER = "UrlRewriter";
    public static final String COLUMN_NETWORK_LOCATION = "NetworkLocation";
    public static final String COLUMN_USING_AG = "UsingAG";
    public static final String COLUMN_NETWORK_LOCATION_HASH = "NetworkLocationHash";
    public static final String COLUMN_RANDOM_NUMBER = "RandomNumber";
    public static final String COLUMN_ENCRYPTED_RANDOM_NUMBER = "EncryptedRandomNumber";
    public static final String COLUMN_OFFLINE_AUTH = "OfflineAuth";
    public static final String COLUMN_TIMESTAMP = "Timestamp";
    /**
     * "ProfileId" differs from COLUMN_PROFILEID ("_id"): it is the foreign profile id in the app
     * list and cookie tables. SQLite compares column names without regard to case, so in
     * removeAllMAMApplicationsForProfile the same string also matches the "profileID" column of
     * MAM_TABLE.
     */
    public static final String COLUMN_PROFILE_ID = "ProfileId";
    public static final String COLUMN_PROVISIONING_SOURCE = "ProvisioningSource";
    public static final String COLUMN_KBD_MAP = "keyboardmap";
    public static final String COLUMN_USE_RSA_SOFTTOKEN = "useRSAToken";
    public static final String COLUMN_DEVICE_ID = "DeviceId";
    public static final String COLUMN_FULLY_CONFIGURED = "ConfigCompleted";
    /**
     * A random positive int per profile, set once at creation by initialiseProfileValues;
     * updateProfileEntry never touches it.
     */
    public static final String COLUMN_SHORTCUT_COOKIE = "shortcutCookie";
    public static final String COLUMN_SSLSDK_TLSV ="sslsdk";
    /**
     * 1 when cached app list data for the profile may be read. New profiles start at 0, and
     * getSafeToReadCachedAppData treats a missing row like 0.
     */
    public static final String COLUMN_SAFE_READ_APPLIST = "safeReadApplist";
    public static final String COLUMN_PASSWORD_IV_TYPE = "passwordIV";
    /**
     * Text id compared for equality by getStoresWithMatchingSRID and
     * doMatchingServiceRecordIdsExist.
     */
    public static final String COLUMN_SERVICE_RECORD_ID = "serviceRecordId";
    public static final String COLUMN_RESOURCE_ADDRESS = "ResourceAddress";
    public static final String COLUMN_USING_SMARTCARD_AUTH ="usingSmartCardAuth";

    /**
     * Columns of GATEWAYS_TABLE; COLUMN_GATEWAY_ID is the key that COLUMN_DEFAULT_GATEWAY in the
     * stores table refers to.
     */
    public static final String COLUMN_GATEWAY_NAME = "GatewayName";
    public static final String COLUMN_GATEWAY_ID = "GatewayID";
    public static final String COLUMN_GATEWAY_ADDRESS = "GatewayAddress";
    public static final String COLUMN_GATEWAY_EDITION = "GatewayEdition";
    public static final String COLUMN_GATEWAY_AUTH = "GatewayAuth";
    public static final String COLUMN_GATEWAY_PROFILEID = "GatewayProfileID";
    public static final String COLUMN_GATEWAY_REWRITE_MODE = "GatewayRewriteMode";


    /**
     * Columns of APPLIST_TABLE, which holds both apps and folders, with COLUMN_APPLIST_ISFOLDER
     * set to 1 for folders. COLUMN_APPLIST_PROFILE_ID is the same "ProfileId" string as
     * COLUMN_PROFILE_ID.
     */
    public static final String COLUMN_APPLIST_ID  = "_id";
    public static final String COLUMN_APPLIST_PROFILE_ID = "ProfileId";
    public static final String COLUMN_APPLIST_INNAME = "inName";
    public static final String COLUMN_APPLIST_FNAME = "fName";
    public static final String COLUMN_APPLIST_DESCRIPTION = "description";
    public static final String COLUMN_APPLIST_ISFOLDER = "isfolder";
    public static final String COLUMN_APPLIST_FOLDERPATH = "folderPath";
    public static final String COLUMN_APPLIST_FAVORITE = "favorite";
    public static final String COLUMN_APPLIST_FEATURED = "featured";
    public static final String COLUMN_APPLIST_MOBILE = "mobile";
    public static final String COLUMN_APPLIST_ICON = "icon";
    public static final String COLUMN_APPLIST_SCREENSHOT = "screenshot";
    public static final String COLUMN_APPLIST_UNIKEY = "unikey";
    /**
     * Sequence number written on each insert or update, so that
     * removeNonMatchingApplicationsForProfile can delete the rows left over from an earlier
     * refresh.
     */
    public static final String COLUMN_APPLIST_SEQ = "sequence";
    public static final String COLUMN_APPLIST_CONTENTADDRESS = "contentAddress";
    public static final String COLUMN_APPLIST_ISCONTENT = "isContent";
    public static final String COLUMN_APPLIST_FEXTENSIONS = "fileExtension";
    public static final String COLUMN_APPLIST_SSO = "isSSOEnabled";
    public static final String COLUMN_APPLIST_PRELAUNCH_SERVICEURL= "preLaunchServiceURL";
    public static final String COLUMN_APPLIST_VPN= "isVPNRequired";
    public static final String COLUMN_APPLIST_APPISDESKTOP= "appIsDesktop";

    public static final String COLUMN_APPLIST_MAM_ISMAMAPP = "isMAMApp";
    public static final String COLUMN_APPLIST_MAM_DOWNLOAD_URL = "appDownloadUrl";

    public static final String COLUMN_APPLIST_MAM_PACKAGE = "mamPackage";

    public static final String COLUMN_APPLIST_MAM_PUBLIC_STORE_URL = "publicStoreUrl";
    public static final String COLUMN_APPLIST_MAM_PKGID = "mampkgId";
    public static final String COLUMN_APPLIST_MAM_POLICIES = "mampolicies";

    public static final String COLUMN_APPLIST_MDX_CERTIFICATE_HASH = "mdxCertificateHash";
    public static final String COLUMN_APPLIST_MDX_APPLICATION_TYPE = "mdxApplicationType";

    // COLUMNs used for DS apps
    public static final String COLUMN_APPLIST_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_APPLIST_DS_LAUNCHURL = "dsLaunchUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTIONURL = "dsSubscriptionUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS = "DSSubscriptionStatus";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_ID = "DsSubscriptionId";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION="DsSubscriptionIndex";
    public static final String COLUMN_APPLIST_DS_IMAGEURL = "dsImageUrl";
    public static final String COLUMN_APPLIST_DS_RESOURCEDETAILSURL = "dsResourceDetailsURL";
    public static final String COLUMN_APPLIST_DS_RESOURCETYPE = "resourcetype";
    public static final String COLUMN_APPLIST_DS_MACHINEPOWEROFFURL = "dsMachinePowerOffUrl";
    public static final String COLUMN_APPLIST_DS_CLIENTTYPES = "dsClientTypes";
    public static final String COLUMN_APPLIST_DS_KEYWORDS = "dsKeywords";
    /**
     * Declared as text in the app list table; getDsIconCursor and coreGetDsAppCursor match it
     * against the string "1".
     */
    public static final String COLUMN_APPLIST_DS_ISDSAPP = "isDsApp";

    public static final String COLUMN_APPLIST_DS_ISENABLED = "dsIsEnabled";
    public static final String COLUMN_APPLIST_DS_ISWORKFLOWENABLED = "dsIsWorkFlowEnabled";
    public static final String COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION = "dsIsWorkFlowWithoutClientInteraction";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL = "dsSubscriptionQuestionUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_REASON = "dsSubscriptionReason";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON = "dsSubscriptionResponseReason";


    public static final String COLUMN_DEVICE_TOKEN = "DeviceToken";
    public static final String COLUMN_SECURITY_GROUP = "SecurityGroup";
    /**
     * Columns of MAM_CLIPBOARD_TABLE. The table has no key, so its rows are told apart only by
     * content, security group and COLUMN_TIMESTAMP.
     */
    public static final String COLUMN_CLIPDATA = "ClipData";
    public static final String COLUMN_CLIPTEXT = "ClipText";
    public static final String COLUMN_LOCALIME = "localIME";
    public static final String COLUMN_PREDICTIVETEXT ="predictiveText";

    /**
     * Columns of DEVICE_MANAGEMENT_TABLE; COLUMN_DEVICE_MANAGEMENT_ID is its key and the value
     * every device management getter and setter selects by.
     */
    public static final String COLUMN_POLICY_SERVICE_ADDRESS = "PolicyServiceAddress";
    public static final String COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS = "DeviceManagementEndpointAddress";
    public static final String COLUMN_STA_TICKET_SERVICE_ADDRESS = "STATicketServiceAddress";
    public static final String COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS = "KeyManagementServiceAddress";
    public static final String COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS = "SharefileTokenServiceAddress";
    public static final String COLUMN_DEVICE_MANAGEMENT_ID= "_deviceMgmtId";
    public static final String COLUMN_DEVICE_STATE= "DeviceState";
    public static final String COLUMN_DEVICE_LAST_CHECK_TIME = "DeviceLastCheckTime";
    public static final String COLUMN_DEVICE_NAME= "DeviceName";
    public static final String COLUMN_DEVICE_TYPE= "DeviceType";
    public static final String COLUMN_DEVICE_MODEL = "DeviceModel";
    public static final String COLUMN_DEVICE_OS_VERSION= "DeviceOSVersion";
    public static final String COLUMN_DEVICE_MOBILE_ID= "DeviceMobileIdentity";


    /**
     * Projection used by doMatchingServiceRecordIdsExist, which only needs a row count and so
     * reads just two columns.
     */
    public static final String[] SERVICE_RECORD_QUERY_COLUMNS = {COLUMN_PROFILEID, COLUMN_SERVICE_RECORD_ID};

    /**
     * Columns of MAM_TABLE and the signature tables. Several share strings with the installer and
     * app list columns, for example "icon", "fname" and "dsResourceId".
     */
    public static final String COLUMN_MAM_UPDATEAVAIL = "UpdateAvail";
    public static final String COLUMN_MAM_PROFILEID = "profileID";
    public static final String COLUMN_MAM_FNAME = "fname";
    public static final String COLUMN_MAM_ICON = "icon";
    public static final String COLUMN_MAM_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_MAM_SIGNATURE = "Signature";
    public static final String COLUMN_MAM_POLICIES = "policies";
    public static final String COLUMN_MAM_PKGID = "packageID";
    public static final String COLUMN_MAM_VAULT_NAME = "vaultName";
    public static final String COLUMN_MAM_APP_SECRET1 = "Secret1";
    public static final String COLUMN_MAM_APP_SECRET2 = "Secret2";
    public static final String COLUMN_MAM_APP_GENERALSECRET = "GeneralSecret";
    public static final String COLUMN_MAM_APP_STATE = "AppState";
    public static final String COLUMN_MAM_APP_LOCKED_REASON = "LockedReason";
    public static final String COLUMN_MAM_UPDATEAVAILTIME = "UpdateAvailTime";
    public static final String COLUMN_MAM_DOWNLOAD_URL = "downloadUrl";
    public static final String COLUMN_MAM_POLICYTIME = "policyTime";
    public static final String COLUMN_MAM_SIGNATURE_HASH = "SignatureHash";
    public static final String COLUMN_MAM_INSTALLER_PKGID = "mamPkgGUID";
    public static final String COLUMN_MAM_INSTALLER_TMPFILEPATH = "mamTmpFilePath";
    public static final String COLUMN_MAM_INSTALLER_APKNAME = "mamapkPath";
    public static final String COLUMN_MAM_INSTALLER_INSTALLSTATE = "maminstallState";
    public static final String COLUMN_MAM_INSTALLER_PACKAGE = "mampkgname";
    public static final String COLUMN_MAM_INSTALLER_PROFILEID = "mamprofileID";
    public static final String COLUMN_MAM_LAST_STATE_CHECK_TIME = "LastCheckTime";
    public static final String COLUMN_MAM_LAST_APP_LAUNCH_TIME = "LastAppLaunchTime";


    /**
     * The installer columns reuse the MAM strings, so CREATE_MAM_TABLE can name
     * COLUMN_MAM_INSTALLER_DS_RESOURCEID and still get the same "dsResourceId" column.
     */
    public static final String COLUMN_MAM_INSTALLER_FNAME = "fname";
    public static final String COLUMN_MAM_INSTALLER_ICON = "icon";
    public static final String COLUMN_MAM_INSTALLER_DOWNLOAD_URL = "downloadUrl";
    public static final String COLUMN_MAM_INSTALLER_DS_RESOURCEID = "dsResourceId";

    /**
     * Columns of DATA_ACCOUNT_TABLE. The password and the SAML token are blobs, each paired with
     * its own IV type column.
     */
    public static final String COLUMN_DATA_ACCOUNT_ID = "_id";
    public static final String COLUMN_DATA_ACCOUNT_USERNAME = "uname";
    public static final String COLUMN_DATA_ACCOUNT_SUBDOMAIN = "subdomain";
    public static final String COLUMN_DATA_ACCOUNT_USER_ID = "userId";
    public static final String COLUMN_DATA_ACCOUNT_ENCAUTH = "encauth";
    public static final String COLUMN_DATA_ACCOUNT_AUTH_TOKEN = "authToken";
    public static final String COLUMN_DATA_ACCOUNT_DEVICE_ID = "deviceId";
    public static final String COLUMN_DATA_ACCOUNT_PROFILE_ID = "profileId";
    public static final String COLUMN_DATA_ACCOUNT_USER_FIRSTNAME = "fname";
    public static final String COLUMN_DATA_ACCOUNT_USER_LASTNAME = "lname";
    public static final String COLUMN_DATA_ACCOUNT_PASSWORD = "passwd";
    public static final String COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE = "passwdIv";
    public static final String COLUMN_DATA_ACCOUNT_IS_SSO = "isSSO";
    public static final String COLUMN_DATA_ACCOUNT_SSO_APP_URL = "ssoAppUrl";
    public static final String COLUMN_DATA_ACCOUNT_SAML_TOKEN = "samlToken";
    public static final String COLUMN_DATA_ACCOUNT_SAML_IV_TYPE = "samlTokenIv";
    public static final String COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP = "samlTimestamp";
    public static final String COLUMN_DATA_ACCOUNT_SAML_EXPIRY = "samlTokenExpiry";

    /**
     * Columns of DATA_DEVICE_TABLE, which holds one device id per user name and subdomain pair as
     * kept by addDeviceForDataAccount.
     */
    public static final String COLUMN_DATA_DEVICE_ID = "_id";
    public static final String COLUMN_DATA_DEVICE_USERNAME = "uname";
    public static final String COLUMN_DATA_DEVICE_SUBDOMAIN = "subdomain";

    /**
     * Columns shared by DATA_LIST_TABLE and DATA_SEARCH_TABLE; rows are keyed by the pair of
     * COLUMN_DATA_LIST_ID and COLUMN_DATA_LIST_ACCOUNT_ID.
     */
    public static final String COLUMN_DATA_LIST_ID = "_id";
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
    public static final String COLUMN_DATA_LIST_STREAM_ID = "streamId";

    /**
     * Two tables with the same layout and no key, so one package may have several signature rows.
     * removePackageSignatures clears only MAM_SIGNATURES_TABLE.
     */
    public static final String MAM_SIGNATURES_TABLE = "MobileAppSignatures";
    public static final String MAM_INSTALLED_SIGNATURES_TABLE = "MobileInstalledAppSignatures";
    /**
     * Starting capacity for the query builders. StringBuilder grows past it when needed, so it
     * does not cap the query length.
     */
    private static final int QUERY_STRING_BUILDER_INITIAL_SIZE = 256;

    /**
     * Settings table. createProfileEntry inserts its row when the stores table is empty, and
     * getSSLSDKSettingsTlsv reads only the first row.
     */
    public static final String SETTINGS_TABLE = "UnifiedSettingsTable";

    public static final String STORES_TABLE = "UnifiedStoresTable";
    public static final String APPLIST_TABLE = "AppListTable";
    public static final String BEACONS_TABLE = "BeaconTable";
    public static final String GATEWAYS_TABLE = "GatewaysTable";
    public static final String DEVICE_MANAGEMENT_TABLE = "DeviceManagementTable";

    /**
     * profileName is declared not null unique, so an insert that reuses a name fails and
     * SQLiteDatabase.insert reports it as -1. _id is an integer primary key, so it takes the next
     * rowid when the insert does not supply one.
     */
    static final String CREATE_STORES_TABLE =
            "create table if not exists " + STORES_TABLE +
                    "(_id integer primary key," +
                    "profileName text not null unique, " +
                    COLUMN_PROFILETYPE + " integer, " +
                    COLUMN_USERNAME + " text, " +
                    COLUMN_DOMAIN + " text, " +
                    COLUMN_ADDRESS + " text, " +
                    COLUMN_SHORTCUT_COOKIE + " integer, " +
                    COLUMN_SAFE_READ_APPLIST + " integer, " +
                    COLUMN_PASSWORD + " blob, " +
                    COLUMN_PASSWORD_IV_TYPE + " integer, " +
                    COLUMN_PASSWORD_ALLOWSAVE + " integer, " +
                    COLUMN_DEFAULT_GATEWAY + " integer, " +
                    COLUMN_USE_RSA_SOFTTOKEN + " integer, " +
                    COLUMN_SERVICE_RECORD_ID + " text, " +
                    COLUMN_RESOURCE_ADDRESS + " text, " +
                    COLUMN_USING_SMARTCARD_AUTH + " integer, " +
                    COLUMN_FULLY_CONFIGURED + " integer" + ");";

    /**
     * GatewayID is an integer primary key, so SQLite assigns it when an insert leaves it out;
     * GatewayProfileID ties each gateway to a profile.
     */
    static final String CREATE_GATEWAYS_TABLE =
            "create table if not exists " + GATEWAYS_TABLE + "(" +
                    COLUMN_GATEWAY_ID + " integer primary key, " +
                    COLUMN_PROVISIONING_SOURCE + " integer, " +
                    COLUMN_GATEWAY_PROFILEID + " integer, " +
                    COLUMN_GATEWAY_NAME + " text, " +
                    COLUMN_GATEWAY_AUTH + " integer, " +
                    COLUMN_GATEWAY_EDITION + " integer, " +
                    COLUMN_GATEWAY_REWRITE_MODE + " integer, " +
                    COLUMN_GATEWAY_ADDRESS + " text" +
            ");";

    /**
     * Beacon rows are keyed by BeaconID and tied to a profile through BeaconProfileID.
     */
    static final String CREATE_BEACON_TABLE =
            "create table if not exists " + BEACONS_TABLE + "(" +
                    COLUMN_BEACON_ID + " integer primary key, " +
                    COLUMN_PROVISIONING_SOURCE + " integer, " +
                    COLUMN_BEACON_PROFILEID + " integer, " +
                    COLUMN_BEACON_TYPE + " integer, " +
                    COLUMN_BEACON_ADDRESS + " text" +
            ");";

    /**
     * No primary key, so repeated inserts for one package add new rows instead of replacing the
     * old ones.
     */
    static final String CREATE_MAM_SIGNATURES_TABLE = "create table if not exists "
            + MAM_SIGNATURES_TABLE
            + "(appPackageName text, "
            + COLUMN_MAM_SIGNATURE_HASH + " integer, "
            + COLUMN_MAM_SIGNATURE + " text"
            + ");";

    static final String CREATE_MAM_INSTALLED_SIGNATURES_TABLE = "create table if not exists "
            + MAM_INSTALLED_SIGNATURES_TABLE
            + "(appPackageName text, "
            + COLUMN_MAM_SIGNATURE_HASH + " integer, "
            + COLUMN_MAM_SIGNATURE + " text"
            + ");";

    public static final String COLUMN_MAM_PACKAGE = "appPackageName";

    public static final String MAM_TABLE = "MobileAppManagement";
    /**
     * appPackageName is the primary key, so MAM_TABLE holds one row per package;
     * setMAMAppLockedReason and removeMAMApp each address a single row by it.
     */
    static final String CREATE_MAM_TABLE =
            "create table if not exists " + MAM_TABLE + "("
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
                    + COLUMN_MAM_INSTALLER_DS_RESOURCEID + " text,"
                    + COLUMN_MAM_FNAME + " text, "
                    + COLUMN_MAM_ICON + "  blob, "
                    + COLUMN_MAM_DOWNLOAD_URL + " text"

                    + ");";

    public static final String MAM_CLIPBOARD_TABLE = "MobileAppClipboard";
    /**
     * No key; each entry carries clip text or data, a security group and a Timestamp.
     */
    static final String CREATE_MAM_CLIPBOARD_TABLE =
            "create table if not exists " + MAM_CLIPBOARD_TABLE + "("
                    + COLUMN_CLIPTEXT + " text, "
                    + COLUMN_CLIPDATA + " blob, "
                    + COLUMN_SECURITY_GROUP + " text, "
                    + COLUMN_TIMESTAMP + " integer"
                    + ")";

    static final String MAM_COOKIES_TABLE = "MobileAppCookies";
    /**
     * ProfileId is the primary key, so each profile has at most one auth row. A second
     * insertMAMAuthInfo for the same profile fails, and insert returns -1 without throwing.
     */
    static final String CREATE_MAM_COOKIES_TABLE =
            "create table if not exists " + MAM_COOKIES_TABLE + "("
                    + COLUMN_PROFILE_ID + " integer primary key, "
                    + COLUMN_NETWORK_LOCATION + " text, "
                    + COLUMN_NETWORK_LOCATION_HASH + " integer, "
                    + COLUMN_STOREFRONT_TOKEN + " blob, "
                    + COLUMN_RESOURCES_TOKEN + " blob, "
                    + COLUMN_USING_AG + " integer, "
                    + COLUMN_COOKIES + " blob, "
                    + COLUMN_URL_REWRITER + " blob, "
                    + COLUMN_UPDATE_TIME + " integer, "
                    + COLUMN_RANDOM_NUMBER + " integer, "
                    + COLUMN_ENCRYPTED_RANDOM_NUMBER + " integer, "
                    + COLUMN_OFFLINE_AUTH + " integer"
                    + ");";

    public static final String MAM_INSTALLER_TABLE = "maminstallertable";
    /**
     * mampkgname is the primary key, giving one installer row per package;
     * deleteAppMAMInstallerEntry and updateInstallStateMAM address rows by it.
     */
    static final String CREATE_MAM_INSTALLER_TABLE =
            "create table if not exists " + MAM_INSTALLER_TABLE + "("
                    + COLUMN_MAM_INSTALLER_PACKAGE + " text primary key, "
                    + COLUMN_MAM_INSTALLER_PROFILEID + " integer, "
                    + COLUMN_MAM_INSTALLER_APKNAME + " text, "
                    + COLUMN_MAM_INSTALLER_TMPFILEPATH + " text, "
                    + COLUMN_MAM_INSTALLER_INSTALLSTATE + " integer, "
                    + COLUMN_MAM_INSTALLER_PKGID + " text, "
                    + COLUMN_MAM_INSTALLER_DS_RESOURCEID + " text,"
                    + COLUMN_MAM_INSTALLER_FNAME + " text, "
                    + COLUMN_MAM_INSTALLER_ICON + "  blob, "
                    + COLUMN_MAM_INSTALLER_DOWNLOAD_URL + " text"
                    + ");";

    static final String MAM_OFFLINE_KEYS_TABLE = "MobileOfflineKeys";
    /**
     * Vault secrets per profile. removeAllMAMApplicationsForProfile deletes from it by profileID
     * and tolerates the table being absent.
     */
    static final String CREATE_MAM_OFFLINE_KEYS_TABLE =
                  "create table if not exists " + MAM_OFFLINE_KEYS_TABLE + "("
                          + COLUMN_MAM_PROFILEID + " integer, "
                          + COLUMN_MAM_VAULT_NAME + " text, "
                          + COLUMN_MAM_APP_SECRET1 + " blob, "
                          + COLUMN_MAM_APP_SECRET2 + " blob, "
                          + COLUMN_MAM_APP_GENERALSECRET + " blob" + ")";

    public static final String DATA_ACCOUNT_TABLE = "DataAccountTable";
    /**
     * _id uses autoincrement, so SQLite never reuses the id of a deleted row; profileId links the
     * account to a stores row.
     */
    public static final String CREATE_DATA_ACCOUNT_TABLE = "create table if not exists " + DATA_ACCOUNT_TABLE + "("
            + COLUMN_DATA_ACCOUNT_ID + " integer primary key autoincrement, "
            + COLUMN_DATA_ACCOUNT_PROFILE_ID + " integer, "
            + COLUMN_DATA_ACCOUNT_USERNAME + " text, "
            + COLUMN_DATA_ACCOUNT_PASSWORD + " blob, "
            + COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE + " integer, "
            + COLUMN_DATA_ACCOUNT_SUBDOMAIN + " text, "
            + COLUMN_DATA_ACCOUNT_DEVICE_ID + " text, "
            + COLUMN_DATA_ACCOUNT_USER_ID + " text, "
            + COLUMN_DATA_ACCOUNT_ENCAUTH + " text, "
            + COLUMN_DATA_ACCOUNT_IS_SSO + " integer, "
            + COLUMN_DATA_ACCOUNT_AUTH_TOKEN + " text, "
            + COLUMN_DATA_ACCOUNT_SAML_TOKEN + " blob, "
            + COLUMN_DATA_ACCOUNT_SAML_IV_TYPE + " integer, "
            + COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP + " text, "
            + COLUMN_DATA_ACCOUNT_SAML_EXPIRY + " text, "
            + COLUMN_DATA_ACCOUNT_SSO_APP_URL + " text, "
            + COLUMN_DATA_ACCOUNT_USER_FIRSTNAME + " text, "
            + COLUMN_DATA_ACCOUNT_USER_LASTNAME +" text); ";


    public static final String DATA_DEVICE_TABLE = "DataDeviceTable";
    /**
     * No key. addDeviceForDataAccount deletes the matching user name and subdomain before
     * inserting, which keeps one row per pair.
     */
    public static final String CREATE_DATA_DEVICE_TABLE = "create table if not exists " + DATA_DEVICE_TABLE + "("
            + COLUMN_DATA_DEVICE_ID+ " text, "
            + COLUMN_DATA_DEVICE_USERNAME + " text, "
            + COLUMN_DATA_DEVICE_SUBDOMAIN + " text);";

    public static final String DATA_LIST_TABLE = "DataListTable";
    /**
     * Composite primary key (_id, accountId), so the same item id can appear once under each data
     * account.
     */
    public static final String CREATE_DATA_LIST_TABLE = "create table if not exists " + DATA_LIST_TABLE + "("
            + COLUMN_DATA_LIST_ID + " text, "
            + COLUMN_DATA_LIST_ACCOUNT_ID + " integer, "
            + COLUMN_DATA_LIST_FILE_NAME + " text, "
            + COLUMN_DATA_LIST_DISPLAY_NAME + " text, "
            + COLUMN_DATA_LIST_FILE_PATH + " text, "
            + COLUMN_DATA_LIST_FILE_TYPE + " text, "
            + COLUMN_DATA_LIST_PARENT_ID + " text, "
            + COLUMN_DATA_LIST_GRAND_PARENT_ID + " text, "
            + COLUMN_DATA_LIST_IS_FAVORITE + " integer, "
            + COLUMN_DATA_LIST_IS_DIR + " integer, "
            + COLUMN_DATA_LIST_MD5 + " text, "
            + COLUMN_DATA_LIST_CREATION_DATE + " text, "
            + COLUMN_DATA_LIST_FILE_SIZE + " integer, "
            + COLUMN_DATA_LIST_CAN_DOWNLOAD + " integer, "
            + COLUMN_DATA_LIST_CAN_UPLOAD + " integer, "
            + COLUMN_DATA_LIST_FLAG + " integer, "
            + COLUMN_DATA_LIST_PROGENY_EDIT_DATE + " text, "
            + COLUMN_DATA_LIST_CAN_VIEW + " integer, "
            + COLUMN_DATA_LIST_CAN_DELETE + " integer, "
            + COLUMN_DATA_LIST_CREATOR_NAME + " text, "
            + COLUMN_DATA_LIST_CREATOR_LNAME + " text, "
            + COLUMN_DATA_LIST_CREATOR_FNAME + " text, "
            + COLUMN_DATA_LIST_IS_OWNER + " integer, "
            + COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS + " integer, "
            + COLUMN_DATA_LIST_FILE_COUNT + " integer, "
            + COLUMN_DATA_LIST_STREAM_ID + " text, "
            + "PRIMARY KEY ("+ COLUMN_DATA_LIST_ID + ", " + COLUMN_DATA_LIST_ACCOUNT_ID + ")"
            + ");";


    public static final String DATA_SEARCH_TABLE = "DataSearchTable";
    /**
     * Same columns and composite key as DATA_LIST_TABLE, held in a separate table.
     */
    public static final String CREATE_DATA_SEARCH_TABLE = "create table if not exists " + DATA_SEARCH_TABLE + "("
            + COLUMN_DATA_LIST_ID + " text, "
            + COLUMN_DATA_LIST_ACCOUNT_ID + " integer, "
            + COLUMN_DATA_LIST_FILE_NAME + " text, "
            + COLUMN_DATA_LIST_DISPLAY_NAME + " text, "
            + COLUMN_DATA_LIST_FILE_PATH + " text, "
            + COLUMN_DATA_LIST_FILE_TYPE + " text, "
            + COLUMN_DATA_LIST_PARENT_ID + " text, "
            + COLUMN_DATA_LIST_GRAND_PARENT_ID + " text, "
            + COLUMN_DATA_LIST_IS_FAVORITE + " integer, "
            + COLUMN_DATA_LIST_IS_DIR + " integer, "
            + COLUMN_DATA_LIST_MD5 + " text, "
            + COLUMN_DATA_LIST_CREATION_DATE + " text, "
            + COLUMN_DATA_LIST_FILE_SIZE + " integer, "
            + COLUMN_DATA_LIST_CAN_DOWNLOAD + " integer, "
            + COLUMN_DATA_LIST_CAN_UPLOAD + " integer, "
            + COLUMN_DATA_LIST_FLAG + " integer, "
            + COLUMN_DATA_LIST_PROGENY_EDIT_DATE + " text, "
            + COLUMN_DATA_LIST_CAN_VIEW + " integer, "
            + COLUMN_DATA_LIST_CAN_DELETE + " integer, "
            + COLUMN_DATA_LIST_CREATOR_NAME + " text, "
            + COLUMN_DATA_LIST_CREATOR_LNAME + " text, "
            + COLUMN_DATA_LIST_CREATOR_FNAME + " text, "
            + COLUMN_DATA_LIST_IS_OWNER + " integer, "
            + COLUMN_DATA_LIST_CAN_MANAGE_PERMISSIONS + " integer, "
            + COLUMN_DATA_LIST_FILE_COUNT + " integer, "
            + COLUMN_DATA_LIST_STREAM_ID + " text, "
            + "PRIMARY KEY ("+ COLUMN_DATA_LIST_ID + ", " + COLUMN_DATA_LIST_ACCOUNT_ID + ")"
            + ");";

    /**
     * _deviceMgmtId is the key. The trailing _id column stores the owning profile id, which
     * getDeviceManagementId and removeDeviceManagementRecordForProfile match against.
     */
    static final String CREATE_DEVICE_MANAGEMENT_TABLE =
            "create table if not exists " + DEVICE_MANAGEMENT_TABLE + "(" +
                    COLUMN_DEVICE_MANAGEMENT_ID + " integer primary key," +
                    COLUMN_DEVICE_TOKEN + " text, " +
                    COLUMN_DEVICE_ID + " text, " +
                    COLUMN_DEVICE_NAME + " text, " +
                    COLUMN_DEVICE_TYPE + " text, " +
                    COLUMN_DEVICE_MODEL + " text, " +
                    COLUMN_DEVICE_OS_VERSION + " text, " +
                    COLUMN_DEVICE_MOBILE_ID + " text, " +
                    COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS + " text, " +
                    COLUMN_POLICY_SERVICE_ADDRESS + " text, " +
                    COLUMN_STA_TICKET_SERVICE_ADDRESS + " text, " +
                    COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS + " text, " +
                    COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS + " text, " +
                    COLUMN_DEVICE_STATE + " integer, " +
                    COLUMN_DEVICE_LAST_CHECK_TIME + " integer, " +
                    COLUMN_PROFILEID + " integer" +
            ");";


    /**
     * Holds only the column list, starting with "(", so CREATE_SETTINGS_TABLE appends it straight
     * after the table name.
     */
    static final String CREATE_SETTINGS_TABLE_CORE =
            "(" +
                    COLUMN_ENABLE_KBD + " integer, " +
                    COLUMN_KBD_MAP + " long, " +
                    COLUMN_SDCARD_ACCESSLEVEL + " integer, " +
                    COLUMN_SCREEN_ORIENTATION + " integer, " +
                    COLUMN_SESSION_RESOLUTION + " integer, " +
                    COLUMN_KEEP_DISPLAY_ON + " integer, " +
                    COLUMN_ASK_BEFORE_EXITING + " integer, " +
                    COLUMN_AUDIO + " integer, " +
                    COLUMN_SSLSDK_TLSV + " integer, " +
                    COLUMN_CLIPBOARD_ACCESS + " integer, " +
                    COLUMN_LOCALIME + " integer, " +
                    COLUMN_PREDICTIVETEXT + " integer" +
                    ");";

    static final String CREATE_SETTINGS_TABLE =
            "create table if not exists " + SETTINGS_TABLE + CREATE_SETTINGS_TABLE_CORE;


    static final String DROP_SETTINGS_TABLE = "drop table if exists " + SETTINGS_TABLE;


    /**
     * One table for the apps and folders of all profiles; ProfileId separates the profiles and
     * isfolder separates folders from apps.
     */
    static final String CREATE_APP_LIST_TABLE =
            "create table if not exists " + APPLIST_TABLE +
                    "(_id integer primary key, " +
                    COLUMN_PROFILE_ID + " integer, " +
                    COLUMN_APPLIST_ISFOLDER + " integer, " +
                    COLUMN_APPLIST_INNAME + " text, " +
                    COLUMN_APPLIST_FNAME + " text, " +
                    COLUMN_APPLIST_DESCRIPTION + " text, " +
                    COLUMN_APPLIST_FOLDERPATH + " text, " +
                    COLUMN_APPLIST_FAVORITE + " integer, " +
                    COLUMN_APPLIST_FEATURED + " integer, " +
                    COLUMN_APPLIST_MOBILE + " integer, " +
                    COLUMN_APPLIST_UNIKEY + " integer, " +
                    COLUMN_APPLIST_ICON + " blob, " +
                    COLUMN_APPLIST_SCREENSHOT + " blob, " +
                    COLUMN_APPLIST_SEQ + " integer," +
                    COLUMN_APPLIST_ISCONTENT + " integer," +
                    COLUMN_APPLIST_CONTENTADDRESS + " text," +
                    // fields for DesktopService apps
                    COLUMN_APPLIST_DS_ISDSAPP + " text," +
                    COLUMN_APPLIST_DS_RESOURCEID + " text," +
                    COLUMN_APPLIST_DS_IMAGEURL + " text," +
                    COLUMN_APPLIST_DS_LAUNCHURL + " text," +
                    COLUMN_APPLIST_DS_SUBSCRIPTIONURL + " text," +
                    COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS + " text," +
                    COLUMN_APPLIST_DS_SUBSCRIPTION_ID + " text," +
                    COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION + " text," +

                    COLUMN_APPLIST_DS_RESOURCEDETAILSURL + " text, " +
                    COLUMN_APPLIST_DS_RESOURCETYPE+ " text, " +
                    COLUMN_APPLIST_DS_MACHINEPOWEROFFURL + " text, " +
                    COLUMN_APPLIST_DS_CLIENTTYPES + " text, " +
                    COLUMN_APPLIST_DS_KEYWORDS + " text, " +
                    COLUMN_APPLIST_DS_ISENABLED + " integer, " +
                    COLUMN_APPLIST_DS_ISWORKFLOWENABLED+ " integer, " +
                    COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION + " integer, " +
                    COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL+ " text, " +
                    COLUMN_APPLIST_DS_SUBSCRIPTION_REASON + " text, " +
                    COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON + " text, " +

                    COLUMN_APPLIST_SSO + " integer," +
                    COLUMN_APPLIST_PRELAUNCH_SERVICEURL + " text," +
                    COLUMN_APPLIST_VPN + " integer," +
                    COLUMN_APPLIST_APPISDESKTOP + " integer," +

                    COLUMN_APPLIST_MAM_ISMAMAPP + " integer," +
                    COLUMN_APPLIST_MAM_DOWNLOAD_URL+ " text," +
                    COLUMN_APPLIST_MAM_PUBLIC_STORE_URL + " text," +
                    COLUMN_APPLIST_MAM_PKGID + " text," +
                    COLUMN_APPLIST_MAM_PACKAGE + " text, " +
                    COLUMN_APPLIST_MAM_POLICIES + " text, " +
                    COLUMN_APPLIST_MDX_CERTIFICATE_HASH + " integer," +
                    COLUMN_APPLIST_MDX_APPLICATION_TYPE + " text," +
                    COLUMN_APPLIST_FEXTENSIONS + " text" +
                    ");";


    public static final String COLUMN_AG_TYPE = "agType";
    public static final String COLUMN_AG_AUTH = "agAuth";

    /**
     * Projection of only "_id", used by getApplicationRowId(int, String) to read an app row's own
     * id.
     */
    private static final String[] COUNTING_CURSOR_COLUMNS = { COLUMN_PROFILEID };
    /**
     * Icon-only projection for getDsIconCursor.
     */
    private static final String[] ICONS_ONY = {COLUMN_APPLIST_ICON};
    /**
     * Set in open from the context given to obtainProfileDatabase.
     */
    private Context m_context;

    /**
     * Projection for getAllAppsForProfileIconInfoOnly: the icon blob, the DS image URL and the row
     * id.
     */
    private static final String[] ICON_INFO_ONLY = {COLUMN_APPLIST_ICON, COLUMN_APPLIST_DS_IMAGEURL, COLUMN_APPLIST_ID};

    /**
     * The shared instance and its user count, read and changed only inside the static synchronized
     * obtain and release methods.
     */
    private static ProfileDatabase m_instance;
    private static int m_refCount = 0;

    /**
     * The helper is static while the database handle belongs to the instance; open sets both and
     * close closes both.
     */
    private static DatabaseHelper m_dbHelper;
    private SQLiteDatabase m_db;
    /**
     * Set on each open from Platform.isTabletDevice; getAppsAndFoldersForPath uses it to put
     * folders first on tablets and last on other devices.
     */
    static boolean m_isTabletDevice;

    public static synchronized ProfileDatabase obtainProfileDatabase(Context context)
    {
        // Creates and opens the instance only on the first call after a full release. An
        // SQLException from open is caught and printed here, not thrown to the caller.
        if (null == m_instance)
        {
            try
            {
                m_instance = new ProfileDatabase();
                m_instance.open(context);
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        // Every call increments the count, including the one that created the instance, so each
        // obtain must be matched by exactly one releaseProfileDatabase.
        ++m_refCount;

        return m_instance;
    }

    public static synchronized void releaseProfileDatabase(ProfileDatabase db)
    {
        // A null argument, or an instance that is already closed, leaves the count unchanged. The
        // argument is only checked for null; it is not compared with m_instance.
        if ((null != m_instance) && (null != db))
        {
            --m_refCount;

            // Example: two obtains give a count of 2. The first release drops it to 1 and keeps
            // the database open; the second drops it to 0, closes it and clears m_instance, so the
            // next obtain opens a fresh one.
            if (0 == m_refCount)
            {
                m_instance.close();
                m_instance = null;
            }
        }
    }

    /**
     * Open the database.
     *
     * @throws SQLException if the database could be neither opened or created
     */
    private ProfileDatabase open(Context context) throws SQLException
    {
        // The tablet flag is set before the database is opened, so it is ready for the first app
        // list query.
        m_isTabletDevice = Platform.isTabletDevice(context);
    	m_dbHelper = new DatabaseHelper(context);
        // getWritableDatabase creates or upgrades the file through the helper, and throws
        // SQLiteException, a subclass of SQLException, if the file cannot be opened.
        m_db = m_dbHelper.getWritableDatabase();
        m_context = context;
        return this;
    }

    private void close()
    {
        // Closes the helper and then the handle. After this every query on the instance fails,
        // which is why release also clears m_instance.
        m_dbHelper.close();
        m_db.close();
    }


    /**
     * Get a cursor over all of the store entries
     *
     * @return Cursor over all stores, sorted by name
     */
    public Cursor getAllProfileEntries()
    {
        // Returns every column of every stores row, sorted by profileName; the caller owns the
        // cursor and must close it.
        String sqlOrderByProfileName = COLUMN_PROFILENAME + " ASC";

        Cursor cursor = m_db.query(STORES_TABLE, null, null, null, null, null, sqlOrderByProfileName);

        return cursor;
    }


    /**
     * Get a count of all profiles
     *
     * @return profile count
     */
    public int getAllProfilesCount()
    {
        // Counts by loading the stores rows and reading the cursor size; the result is 0 when the
        // query yields no cursor or no rows.
        int count = 0;
        String sqlOrderByProfileName = COLUMN_PROFILENAME + " ASC";
        Cursor cursor = m_db.query(STORES_TABLE, null, null, null, null, null, sqlOrderByProfileName);
        if (cursor != null)
        {
        	try
        	{
        		count = cursor.getCount();
        	}
        	finally
        	{
        		cursor.close();
        	}
        }

        return count;
    }

    @NonNull
    private Cursor singleQueryAllColumns(@NonNull String queryColumn, @NonNull Object queryParameter) {
        // Binds the value with String.valueOf, so an int id such as 5 is passed as "5". A null
        // value becomes the text "null" and never matches a NULL column. The caller closes the
        // returned cursor.
        String query = queryColumn + " = ?";
        Cursor cursor = m_db.query(STORES_TABLE, null, query, new String[]{String.valueOf(queryParameter)}, null, null, null);

        return cursor;
    }
    @NonNull
    private Cursor singleQueryColumns(@NonNull String queryColumn, @NonNull Object queryParameter, @NonNull String... resultColumns) {
        // Like singleQueryAllColumns but returns only resultColumns, and binds the parameter the
        // same way.
        String query = queryColumn + " = ?";
        Cursor cursor = m_db.query(STORES_TABLE, resultColumns, query, new String[]{String.valueOf(queryParameter)}, null, null, null);

        return cursor;
    }

    private String getStringFromColumnByColumn(String queryColumn, String valueColumn, Object queryParameter) {
        Cursor cursor = singleQueryColumns(queryColumn, queryParameter, valueColumn);
        try {
            // Reads only the first matching row, and returns null when no row matches.
            if(!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(cursor.getColumnIndex(valueColumn));
        } finally {
            cursor.close();
        }
    }

    private int getIntFromColumnByColumn(String queryColumn, String valueColumn, Object queryParameter) {
        Cursor cursor = singleQueryColumns(queryColumn, queryParameter, valueColumn);
        try {
            // Returns -1 when no row matches, so a caller cannot tell a missing row from a stored
            // -1. getSafeToReadCachedAppData and getProfileType rely on this sentinel.
            if(!cursor.moveToFirst()) {
                return -1;
            }

            return cursor.getInt(cursor.getColumnIndex(valueColumn));
        } finally {
            cursor.close();
        }
    }
    private boolean getBooleanFromColumnByColumn(String queryColumn, String valueColumn, Object queryParameter) {
        boolean result = false, retVal;
        Cursor cursor = singleQueryColumns(queryColumn, queryParameter, valueColumn);
        try {
            // true only when the first row exists and its value is exactly 1; a missing row or any
            // other value, for example 2, gives false.
            if(cursor.moveToFirst()) {
                retVal =cursor.getInt(cursor.getColumnIndex(valueColumn)) == 1;
                if(retVal)
                    result = true;
            }

            return result;
        } finally {
            cursor.close();
        }
    }
    /**
     * Get the profile name
     */
    public String getProfileName(int profileId) {
        // Returns null when no profile has this id.
        return getStringFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILENAME, profileId);
    }

    /**
     * Get a row for a given profile
     */
    public Cursor getProfileByName(String profileName)
    {
        // profileName is unique, so the cursor holds at most one row; the caller closes it.
        return singleQueryAllColumns(COLUMN_PROFILENAME, profileName);
    }


    /**
     * Get a row for a given URL
     */
    public Cursor getProfileByServerAddress(String serverAddress)
    {
        // Exact text match on hostName using SQLite's default case-sensitive comparison, so
        // "Host.example" and "host.example" do not match each other. The caller closes the cursor.
        return singleQueryAllColumns(COLUMN_ADDRESS, serverAddress);
    }


    /**
     * Create a new store entry for the list of names.
     *
     * @param profileName name of profile to be created
     * @param profileType type of profile to be created
     * @param userName user name set in the profile
     * @param password password set in the profile
     * @param domainName domain name set in the profile
     * @param hostAddress URL address set in the profile
     * @return row ID of the inserted row, or -1 if an error occurred
     */
    public long createProfileEntry(String profileName, int profileType,
                                   String userName, byte[] password, int passwordIvType, String domainName,
                                   String hostAddress, int defaultGatewayId, boolean bUseRSASoftToken, String serviceRecordId, boolean bUsingSmartCardAuth, boolean bAutoDetecting)
            throws IllegalArgumentException
    {
        // Backslashes in the address become forward slashes before storing, so "host\store" is
        // saved as "host/store". A null hostAddress throws NullPointerException here.
        ContentValues values = initialiseProfileValues(profileName, profileType, userName, password, passwordIvType, domainName, hostAddress.replace('\\', '/'), defaultGatewayId, bUseRSASoftToken, serviceRecordId, bUsingSmartCardAuth, bAutoDetecting);

        // check if our settings entry has been intialised yet, and if not this is the time to do it
        Cursor c = this.getAllProfileEntries();
        try
        {
            // The settings row is created only when no profiles exist yet. The check runs before
            // the new profile is inserted, so the count covers earlier profiles only.
            if ((null == c) || (1 > c.getCount()))
            {
                ContentValues settingsValues = new ContentValues();
                initialiseSettingsValues(settingsValues);
                m_db.insert(SETTINGS_TABLE, null, settingsValues);
            }
        }
        finally
        {
            if (null != c)
                c.close();
        }

        // Returns -1 when the insert fails, for example when profileName already exists, because
        // SQLiteDatabase.insert reports failure that way instead of throwing.
        long rowId = m_db.insert(STORES_TABLE, null, values);

        return rowId;
    }


    public static ContentValues initialiseProfileValues(String profileName, int profileType,
                                                        String userName, byte[] password, int passwordIvType, String domainName,
                                                        String hostAddress, int defaultGatewayId, boolean bUseRSASoftToken, String serviceRecordId, boolean bUsingSmartCardAuth, boolean bAutoDetecting)
    {
        // Builds the full row for a new profile without writing it. Booleans given to
        // ContentValues are stored by SQLite as 1 or 0, which is why getBooleanFromColumnByColumn
        // tests for 1.
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILENAME, profileName);
        values.put(COLUMN_PROFILETYPE, profileType);
        values.put(COLUMN_USERNAME, userName);
        values.put(COLUMN_DOMAIN, domainName);
        values.put(COLUMN_ADDRESS, hostAddress);
        values.put(COLUMN_USE_RSA_SOFTTOKEN, bUseRSASoftToken ? 1 : 0);
        values.put(COLUMN_DEFAULT_GATEWAY, defaultGatewayId);
        values.put(COLUMN_SERVICE_RECORD_ID, serviceRecordId);
        values.put(COLUMN_USING_SMARTCARD_AUTH, bUsingSmartCardAuth ? 1 : 0);
        // Marks the profile as fully configured unless it is still being auto-detected;
        // setConfigurationCompleted can change this later.
        values.put(COLUMN_FULLY_CONFIGURED, !bAutoDetecting);
        Random rng = new Random();
        // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE - 1, and the +1 shifts that to 1 to
        // MAX_VALUE, so the cookie is never 0 or RESERVED_SHORTCUT_COOKIE_VALUE.
        values.put(COLUMN_SHORTCUT_COOKIE, rng.nextInt(Integer.MAX_VALUE) + 1);

        values.put(COLUMN_SAFE_READ_APPLIST, 0); // false
        values.put(COLUMN_PASSWORD, password); // encrypted value
        // New profiles start with password saving disallowed, whether or not a password was
        // supplied.
        values.put(COLUMN_PASSWORD_ALLOWSAVE, false);
        values.put(COLUMN_PASSWORD_IV_TYPE, passwordIvType);

        return values;
    }


    public static void initialiseSettingsValues(ContentValues settingsValues)
    {
        // Fills in the defaults for the settings row; the caller inserts the values.
        settingsValues.put(COLUMN_ENABLE_KBD, 1);

        // Default keyboard map value, replaced below by a second value when Platform reports
        // Japanese, Korean or Chinese.
        long kbdMap = 60263761301L;

        settingsValues.put(COLUMN_KBD_MAP, kbdMap);
        settingsValues.put(COLUMN_SDCARD_ACCESSLEVEL, SDCARD_ACCESS_LEVEL_NONE);
        settingsValues.put(COLUMN_SCREEN_ORIENTATION, ORIENTATION_AUTO);
        settingsValues.put(COLUMN_SESSION_RESOLUTION, RESOLUTION_FIT_TO_SCREEN);
        settingsValues.put(COLUMN_KEEP_DISPLAY_ON, 0);
        settingsValues.put(COLUMN_ASK_BEFORE_EXITING, 1);
        settingsValues.put(COLUMN_AUDIO, AUDIO_ENABLE_PLAYBACK_ONLY);
        settingsValues.put(COLUMN_SSLSDK_TLSV, SSLSDK_TLSV_DEFAULT);
        settingsValues.put(COLUMN_CLIPBOARD_ACCESS, CLIPBOARD_ACCESS_ENABLED);
        // Only in those three cases are the local input method enabled and the keyboard map
        // swapped; every other case keeps the first value and disables the local input method.
        if (Platform.isJapanese() || Platform.isKorean() || Platform.isChinese()) {
            settingsValues.put(COLUMN_LOCALIME, LOCALIME_ENABLED);
            long kbdm=266422191509L;
            settingsValues.put(COLUMN_KBD_MAP, kbdm);
        } else {
            settingsValues.put(COLUMN_LOCALIME, LOCALIME_DISABLED);
        }
        settingsValues.put(COLUMN_PREDICTIVETEXT, PREDICTIVETEXT_DISABLED);
    }

    /**
     * Update the address, type and default gateway of a profile entry.
     *
     * @param profileId the ID of the store entry to update.
     * @param profileType type of the profile
     * @param address URL set in the profile
     * @param defaultGatewayId default gateway of the profile
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateProfileAddress(long profileId, int profileType, String address, int defaultGatewayId)
            throws SQLiteException
    {
        // Same backslash-to-slash rule as createProfileEntry; returns false when no row has
        // profileId.
        String s = address.replace('\\', '/');

        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILETYPE, profileType);
        values.put(COLUMN_ADDRESS, s);
        values.put(COLUMN_DEFAULT_GATEWAY, defaultGatewayId);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[]{ Long.toString(profileId) });

        return (rowsImpacted > 0);
    }

    /**
     * Update profile entry with the given details.
     *
     * @param profileId the ID of the store entry to update.
     * @param profileName name of profile to be created
     * @param profileType type of profile to be created
     * @param userName user name set in the profile
     * @param password password set in the profile
     * @param domainName domain name set in the profile
     * @param address URL set in the profile
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateProfileEntry(long profileId, int profileType, String profileName,
                                      String userName, byte[] password, int passwordIvType,
                                      String domainName, String address, int defaultGatewayId,
                                      boolean bUseRSASoftToken, boolean bUsingSmartCardAuth, boolean bUsingSmartcard)
            throws SQLiteException
    {

        // update format of user passed URL
        String s = address.replace('\\', '/');

        // Overwrites name, type, credentials, address, default gateway and token and smart card
        // flags in one update. The shortcut cookie, safe-read flag, configuration state and
        // password save policy stay as they were. Renaming to a name another profile already uses
        // breaks the unique constraint, and the update throws.
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILENAME, profileName);
        values.put(COLUMN_PROFILETYPE, profileType);
        values.put(COLUMN_USERNAME, userName);
        values.put(COLUMN_PASSWORD, password);
        values.put(COLUMN_PASSWORD_IV_TYPE, passwordIvType);
        values.put(COLUMN_DOMAIN, domainName);
        values.put(COLUMN_ADDRESS, s);
        values.put(COLUMN_DEFAULT_GATEWAY, defaultGatewayId);
        values.put(COLUMN_USE_RSA_SOFTTOKEN, bUseRSASoftToken ? 1 : 0);

        values.put(COLUMN_USING_SMARTCARD_AUTH,bUsingSmartCardAuth ? 1 : 0);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[]{ Long.toString(profileId) });

        return (rowsImpacted > 0);
    }

    public boolean setProfileDefaultGatewayId(int profileId, int defaultGatewayId)
    {
        // Changes only COLUMN_DEFAULT_GATEWAY; passing DEFAULT_GATEWAY_ID clears the default.
        // Returns false when no profile has this id.
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEFAULT_GATEWAY, defaultGatewayId);
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[]{ Integer.toString(profileId) });

        return (rowsImpacted > 0);
    }

    /**
     * Updates an ag entry
     *
     * @param gatewayId the ID of the ag entry to update.
     * @param profileId the ID of the store entry to update.
     * @param name name of agent
     * @param auth agent authentication settings
     * @param type edition of agent
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateGatewayEntry(int gatewayId, int profileId, String name,
                                      int auth, int type, int rewrite, boolean def, String address)
            throws SQLiteException
    {
        // Rewrites every gateway column except the id and the provisioning source, including the
        // rewrite mode. Returns false when gatewayId matches no row.
        ContentValues values = new ContentValues();
        values.put(COLUMN_GATEWAY_NAME, name);
        values.put(COLUMN_GATEWAY_PROFILEID, profileId);
        values.put(COLUMN_GATEWAY_AUTH, auth);
        values.put(COLUMN_GATEWAY_EDITION, type);
        values.put(COLUMN_GATEWAY_REWRITE_MODE, rewrite);
        values.put(COLUMN_GATEWAY_ADDRESS, address);

        // Update the values as needed
        StringBuilder query = new StringBuilder(COLUMN_GATEWAY_ID).append(" = ?");
        int rowsImpacted = m_db.update(GATEWAYS_TABLE, values, query.toString(),
                new String[]{ Integer.toString(gatewayId) });

        return (rowsImpacted > 0);
    }


	/**
     * Updates an ag entry
     *
     * @param gatewayId the ID of the ag entry to update.
     * @param profileId the ID of the store entry to update.
     * @param name name of agent
     * @param auth agent authentication settings
     * @param type edition of agent
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateGatewayEntry(int gatewayId, int profileId, String name,
                                      int auth, int type, String address)
            throws SQLiteException
    {
        // Works like the overload above but leaves GatewayRewriteMode unchanged.
        ContentValues values = new ContentValues();
        values.put(COLUMN_GATEWAY_NAME, name);
        values.put(COLUMN_GATEWAY_PROFILEID, profileId);
        values.put(COLUMN_GATEWAY_AUTH, auth);
        values.put(COLUMN_GATEWAY_EDITION, type);
        values.put(COLUMN_GATEWAY_ADDRESS, address);

        // Update the values as needed
        StringBuilder query = new StringBuilder(COLUMN_GATEWAY_ID).append(" = ?");
        int rowsImpacted = m_db.update(GATEWAYS_TABLE, values, query.toString(),
                new String[]{ Integer.toString(gatewayId) });

        return (rowsImpacted > 0);
    }

    /**
     * Update the credentials stored in an account
     */
    public boolean updateAccountCredentials(int profileId, String username, String domain) {
        // Changes the user name and domain only; the stored password and its IV type stay in
        // place.
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, username);
        values.put(COLUMN_DOMAIN, domain);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[]{ Integer.toString(profileId) });

        return rowsImpacted > 0;
    }

    /**
     * Get a cursor for a given profile
     */
    @Override
    public Cursor getProfileWithColumns(int profileId, @NonNull String[] columns)
    {
        // Returns a cursor over the requested columns of the profile row; the caller closes it.
        return singleQueryColumns(COLUMN_PROFILEID, profileId, columns);
    }

    @Override
    public Cursor getProfile(int profileId)
    {
        // Returns a cursor over all columns of the profile row, which is empty when the id is
        // unknown.
        return singleQueryAllColumns(COLUMN_PROFILEID, profileId);
    }

    @Override
    public Cursor getSettingsCursor()
    {
        // Returns every column of every settings row; the caller closes the cursor.
        return m_db.query(SETTINGS_TABLE, null, null, null, null, null, null);
    }



    /**
     * Remove a profile from our database
     */
    public boolean removeProfile(Context context, long rowId)
    {
        // Deletes the profile's apps, managed-app data, gateways, beacons and device management
        // record before the stores row. These deletes do not share a transaction, so a caller that
        // wants all or nothing must wrap the call in beginTransaction and endTransaction.
        boolean bResult = false;
        removeAllApplicationsForProfile(rowId);

        removeAllMAMApplicationsForProfile(rowId);
        removeAllGatewaysForProfile(rowId);
        removeAllBeaconsForProfile(rowId);
        removeDeviceManagementRecordForProfile(rowId);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsAffected = m_db.delete(STORES_TABLE,
                query.toString(), new String[]{ Long.toString(rowId) });

        // The data account is looked up by profile id after the stores row is gone. This still
        // works because the data account table keeps its own profileId column.
        int dataAccountId = getDataAccountIdForProfileId((int)rowId);
        removeDataAccountWithAccountId(dataAccountId);

        // The result reports only whether the stores row was deleted, not what happened in the
        // dependent tables.
        if (0 < rowsAffected)
            bResult = true;

        return bResult;
    }

    /**
     * Returns whether we are safe to read cached application data for this profile
     */
    public boolean getSafeToReadCachedAppData(int profileId) {
        // -1 comes back when no row matches, so an unknown profile reads as not safe, just like a
        // stored 0; any other stored value counts as safe.
        int safeRead = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_SAFE_READ_APPLIST, profileId);
        return safeRead != 0 && safeRead != -1;
    }

    public boolean setSafeToReadCachedAppData(int profileId, boolean bSafe) {
        ContentValues values = new ContentValues();
        // Stores 1 or 0; a false return means no profile has this id.
        values.put(COLUMN_SAFE_READ_APPLIST, bSafe ? 1 : 0);
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});

        return (rowsImpacted > 0);
    }


    public boolean isConfigurationCompleted(int profileId) {
        // true only when the stored flag is 1, so a missing profile reads as not configured.
        boolean result = getBooleanFromColumnByColumn(COLUMN_PROFILEID, COLUMN_FULLY_CONFIGURED, profileId);
        return result;
    }

    public boolean setConfigurationCompleted(int profileId, boolean completed)
    {
        ContentValues values = new ContentValues();
        // completed is stored as 1 or 0 by SQLite.
        values.put(COLUMN_FULLY_CONFIGURED, completed);
        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});

        return (rowsImpacted > 0);
    }

    public boolean isWiAccount(int profileId) {
        boolean result = false;
        // A missing profile gives -1, which is not a profile type, so the result is false;
        // isWebUiAccount below works the same way.
        int retVal = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, profileId);
        if(retVal == PROFILE_TYPE_WI)
            result = true;
        return result;
    }

    public boolean isWebUiAccount(int profileId) {
        boolean result = false;
        int retVal = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, profileId);
        if(retVal == PROFILE_TYPE_WEBUI)
            result = true;
        return result;
    }


    public boolean isDsAccount(int profileId)
    {
        boolean bDsAccount = false;

        // STOREFRONT (2) and AGDS (4) count as DS accounts. A missing profile gives -1 and takes
        // the default branch.
        int profileType = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, profileId);

        switch (profileType)
        {
            case ProfileDatabase.PROFILE_TYPE_STOREFRONT:
            case ProfileDatabase.PROFILE_TYPE_AGDS:
                bDsAccount = true;
                break;
            default:
                break;
        }

        return bDsAccount;
    }

    @Override
    public int getSSLSDKSettingsTlsv(){
        String[] columns = new String[]{COLUMN_SSLSDK_TLSV};
        int tlsv = 0;
        // Reads the first settings row and returns 0 when there is none, a value that matches none
        // of the SSLSDK_TLSV constants.
        Cursor c = m_db.query(SETTINGS_TABLE,columns,null,null,null,null,null);
        try{
            if(c.moveToFirst()){
                tlsv = c.getInt(c.getColumnIndex(COLUMN_SSLSDK_TLSV));
            }
        }finally{
            c.close();
        }

        return tlsv;
    }
    /**
     * Sets whether the password may be saved for the profile.
     *
     * @param profileId the row ID of the entry to update
     * @param bAllowSavePassword whether saving the password is allowed
     *
     */
    public void setPasswordSavePolicy(int profileId, boolean bAllowSavePassword)
    {
        ContentValues values = new ContentValues();
        // The update's row count is ignored, so an unknown profile id is skipped without any
        // signal.
        values.put(COLUMN_PASSWORD_ALLOWSAVE, bAllowSavePassword ? 1 : 0);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});
    }


    public void removePassword(int profileId)
    {
        ContentValues values = new ContentValues();
        // Sets the password to NULL but keeps COLUMN_PASSWORD_IV_TYPE as it was.
        values.putNull(COLUMN_PASSWORD);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});
    }

    public void setPassword(int profileId, byte[] password, int passwordIv)
    {
        ContentValues values = new ContentValues();
        // The password bytes and the IV type are written in the same update so they stay paired.
        values.put(COLUMN_PASSWORD, password);
        values.put(COLUMN_PASSWORD_IV_TYPE, passwordIv);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});
    }

    @Override
    public Cursor getGatewayCursor(int rowId) {
        Cursor c = null;

        // -1 (DEFAULT_GATEWAY_ID) yields null rather than an empty cursor, so callers must check
        // for null; in every other case the caller closes the cursor.
        if (-1 != rowId) {
            StringBuilder query = new StringBuilder(COLUMN_GATEWAY_ID).append(" = ?");
            c = m_db.query(GATEWAYS_TABLE, null, query.toString(), new String[]{Integer.toString(rowId)},
                    null, null, null);
        }

        return c;
    }

    //
    // Transactional routines
    //

    public void beginTransaction()
    {
        // Thin wrappers over m_db. The usual pattern, used by the managed-app methods below, is
        // beginTransaction, then the writes and setTransactionSuccessful inside try, then
        // endTransaction in finally. A transaction ended without setTransactionSuccessful is
        // rolled back, and a call made inside a caller's transaction joins it.
        m_db.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        m_db.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        m_db.endTransaction();
    }

    public boolean inTransaction()
    {
        // true while the current thread has a transaction pending on m_db.
        return m_db.inTransaction();
    }


    //
    // The following profile specific routines manage the application list database table.
    //


    /**
     * Insert an application into the database.
     *
     * @param profileId ID of the store this application belongs to
     * @param inName internal name of this application
     * @param fName friendly name of this application
     * @param description description of this application
     * @param folderPath path to organize this data
     * @param bFeatured whether this application is featured
     * @param bMobile whether this application is mobile friendly
     * @param bUnicodeInjection whether this application supports Unicode injection
     * @param appIcon bitmap icon data that goes with this application, or null
     * @param sequenceNumber sequence number for matching, not displayed to the user
     * @param bContent content flag
     * @param contentAddress URL of the content to launch
     */
    public void insertApplication(int profileId, String inName, String fName, String description,
                                  String folderPath, boolean bFeatured, boolean bMobile,
                                  boolean bUnicodeInjection, Bitmap appIcon, int sequenceNumber,
                                  boolean bContent, String contentAddress, ArrayList<String> fileExtensions,
    								boolean bAppIsDesktop)
    {
        // New apps are never folders and never favorites; favorite state is set later through
        // createFavorite or updateDsSubscriptionInfo.
        ContentValues values = new ContentValues();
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
        // The file extensions are stored as one string, joined by Util.convertArrayListToString
        // with ',' as the separator.
        values.put(COLUMN_APPLIST_FEXTENSIONS, Util.convertArrayListToString(fileExtensions, ','));
        values.put(COLUMN_APPLIST_APPISDESKTOP, bAppIsDesktop ? 1 : 0);
        
        

        // The content address is stored only when bContent is set and the address is non-null.
        // Otherwise the row is marked as not content and the address column stays NULL.
        if (bContent && (null != contentAddress))
        {
            values.put(COLUMN_APPLIST_ISCONTENT, 1);
            values.put(COLUMN_APPLIST_CONTENTADDRESS, contentAddress);
        }
        else
        {
            values.put(COLUMN_APPLIST_ISCONTENT, 0);
        }

        byte[] pngData;
        if (null != appIcon)
        {
            // Icons are stored as PNG bytes. PNG is lossless, so the quality argument of 100 has
            // no effect on the output.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            appIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            pngData = out.toByteArray();
            values.put(COLUMN_APPLIST_ICON, pngData);
        }
        else
        {
            values.put(COLUMN_APPLIST_ICON, (byte[]) null);
        }

        // All rows written in one refresh share this sequence number, which
        // removeNonMatchingApplicationsForProfile uses to drop the rest.
        values.put(COLUMN_APPLIST_SEQ, sequenceNumber);

        m_db.insert(APPLIST_TABLE, null, values);
    }


    private static String convertEmptyStringToNull(String strValue) {
        return (TextUtils.isEmpty(strValue) ? null : strValue);
    }

    public void updateDsSubscriptionInfo(Context context,
                                         int appRowId,
    		String resourceId, String subscriptionId, String subscriptionStatus, boolean bFavorite)
    {
        ContentValues values = new ContentValues();
        // Writes the subscription id, status and resource id, plus the favorite flag, for the app
        // row with this _id.
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_ID, subscriptionId);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, subscriptionStatus);
        values.put(COLUMN_APPLIST_DS_RESOURCEID, resourceId);
        values.put(COLUMN_APPLIST_FAVORITE,bFavorite ? 1:0);
        
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");

        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Integer.toString(appRowId)});
    }
    
    public void updateDsSubscriptionInfo(Context context,
            int appRowId,
            String resourceId, String subscriptionId, String subscriptionStatus)
{
        // Works like the overload above but leaves the favorite flag unchanged.
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_ID, subscriptionId);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, subscriptionStatus);
        values.put(COLUMN_APPLIST_DS_RESOURCEID, resourceId);

        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");

        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Integer.toString(appRowId)});
}
    /**
     * Update application with the given details.
     *
     * @param applicationRow the ID of the application entry to update.
     * @param appDescription description of this application
     * @param folderPath path to organize this data
     * @param bFeatured whether this application is featured
     * @param bMobile whether this application is mobile friendly
     * @param bUnicodeInjection whether this application supports Unicode injection
     * @param appIcon bitmap icon data that goes with this application, or null
     * @param sequenceNumber sequence number for matching, not displayed to the user
     * @param bContent content flag
     * @param contentAddress URL of the content to launch
     */
    public void updateApplication(long applicationRow, String appDescription, String folderPath,
                                  boolean bFeatured, boolean bMobile, boolean bUnicodeInjection,
                                  Bitmap appIcon, int sequenceNumber, boolean bContent,
                                  String contentAddress, ArrayList<String> fileExtensions, boolean bAppIsDesktop)
    {
        // Updates every field except the profile id, the names and the favorite flag. Unlike
        // insertApplication, a row that is no longer content has its content address cleared to
        // NULL.
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_DESCRIPTION, appDescription);
        values.put(COLUMN_APPLIST_FOLDERPATH, folderPath);
        values.put(COLUMN_APPLIST_FEATURED, bFeatured ? 1 : 0);
        values.put(COLUMN_APPLIST_MOBILE, bMobile ? 1 : 0);
        values.put(COLUMN_APPLIST_UNIKEY, bUnicodeInjection ? 1 : 0);
        values.put(COLUMN_APPLIST_FEXTENSIONS, Util.convertArrayListToString(fileExtensions, ','));
        values.put(COLUMN_APPLIST_APPISDESKTOP, bAppIsDesktop ? 1 : 0);
        

        byte[] pngData;
        // A null icon clears any stored icon rather than keeping the old one.
        if (null != appIcon)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            appIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            pngData = out.toByteArray();

            values.put(COLUMN_APPLIST_ICON, pngData);
        }
        else
        {
            values.put(COLUMN_APPLIST_ICON, (byte[]) null);
        }
        values.put(COLUMN_APPLIST_SEQ, sequenceNumber);

        if (bContent && (null != contentAddress))
        {
            values.put(COLUMN_APPLIST_ISCONTENT, 1);
            values.put(COLUMN_APPLIST_CONTENTADDRESS, contentAddress);
        }
        else
        {
            values.put(COLUMN_APPLIST_CONTENTADDRESS, (String) null);
            values.put(COLUMN_APPLIST_ISCONTENT, 0);
        }

        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Long.toString(applicationRow)});
    }

    /**
     * Insert a folder into the database
     *
     * @param profileId the ID of the store this folder belongs to
     * @param folder the path of this folder
     * @param sequenceNumber sequence number for matching, not displayed to the user
     */
    public void insertFolder(int profileId, String folder, int sequenceNumber)
    {
        String fName;
        String folderPath;

        // Splits on the last backslash: "Work\Tools" gives the name "Tools" and the path "Work",
        // while "Work" gives the name "Work" and a NULL path, which getAppsAndFoldersForPath
        // treats as the top level.
        int lastSeparatorIndex = folder.lastIndexOf("\\");
        if (-1 == lastSeparatorIndex)
        {
            folderPath = null;
            fName = folder;
        }
        else
        {
            fName = folder.substring(lastSeparatorIndex + 1);
            folderPath = folder.substring(0, lastSeparatorIndex);
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_PROFILE_ID, profileId);
        // Folder rows carry only the profile, folder flag, name, path and sequence; all other
        // columns stay NULL.
        values.put(COLUMN_APPLIST_ISFOLDER, 1);
        values.put(COLUMN_APPLIST_FNAME, fName);
        values.put(COLUMN_APPLIST_FOLDERPATH, folderPath);
        values.put(COLUMN_APPLIST_SEQ, sequenceNumber);

        m_db.insert(APPLIST_TABLE, null, values);
    }


    /**
     * Remove all non matching applications and folders for the specified profile. Any
     * application or folder that the sequence number does not match will be deleted.
     *
     * @param profileId ID of the store this application list belongs to
     * @param sequenceNumber produced when inserting/updating applications
     */
    public void removeNonMatchingApplicationsForProfile(int profileId, int sequenceNumber)
    {
        // Example: after this profile's rows are inserted or updated with sequence 7, rows still
        // holding 6 are deleted. Under SQL rules a NULL sequence compares as unknown, so rows
        // without a sequence are kept.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID)
                .append(" = ? and ").append(COLUMN_APPLIST_SEQ).append(" != ?");

        m_db.delete(APPLIST_TABLE, query.toString(),
            new String[] { Integer.toString(profileId), Integer.toString(sequenceNumber) });
    }


    /**
     * Get a cursor over the applications for a given profile, path
     * and matcher string.
     *
     * @param profileId ID of the store this application belongs to
     * @param path path searched for, if appMatcher is null
     * @param appMatcher matching string for application name
     * @return Cursor with application data
     */
    public Cursor getAppsAndFoldersForPath(int profileId, String path, String appMatcher)
    {
        // Results are sorted by the folder flag, then by friendly name ignoring case.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ?");

        // List should be sorted alphabetically
        String orderBy;
        // isfolder DESC puts folders (1) before apps (0) on tablets, and ASC puts them after the
        // apps on other devices.
        if (m_isTabletDevice)
            orderBy = COLUMN_APPLIST_ISFOLDER + " DESC, " + COLUMN_APPLIST_FNAME + " COLLATE NOCASE"; // true = folders on top
        else
            orderBy = COLUMN_APPLIST_ISFOLDER + " ASC, " + COLUMN_APPLIST_FNAME + " COLLATE NOCASE";  // false = folders on bottom

        Cursor c;

        if (null == appMatcher)
        {
            // Without a matcher, the path selects one level: null selects rows whose folderPath is
            // NULL, and any other value selects rows whose folderPath equals path exactly.
            if (null == path)
            {
                query.append(" and ").append(COLUMN_APPLIST_FOLDERPATH).append(" is null");
                c = m_db
                        .query(APPLIST_TABLE, null, query.toString(), new String[]{Integer.toString(profileId)},
                               null, null, orderBy);
            }
            else
            {
                query.append(" and ").append(COLUMN_APPLIST_FOLDERPATH).append(" = ?");
                c = m_db.query(APPLIST_TABLE, null, query.toString(),
                               new String[]{Integer.toString(profileId), path},
                               null, null, orderBy);
            }
        }
        else
        {
            // With a matcher, the path is ignored and only this profile's apps are searched, by
            // friendly name containing the matcher. SQLite LIKE ignores ASCII case, and any % or _
            // in the matcher act as wildcards; for example "note" matches "Team Notes".
            String s = "%" + appMatcher + "%";
            query.append(" and ").append(COLUMN_APPLIST_ISFOLDER).append(" = ?");
            query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?");
            c = m_db.query(APPLIST_TABLE, null, query.toString(),
                           new String[]{Integer.toString(profileId), "0", s},
                           null, null, orderBy);
        }

        return c;
    }


    /**
     * Get all applications matching the given the application matcher string.
     *
     * @param appMatcher matching string for application name
     * @param columns columns to be returned in the database cursor, or null for all columns
     * @param limit how many records should be returned
     * @return Cursor with application data, or null
     */
    public Cursor getAllMatchingApplications(String appMatcher, String[] columns, int limit)
    {
        // Searches the apps of every profile, with folders excluded. A null matcher returns null,
        // not an empty cursor.
        Cursor c = null;

        if (appMatcher != null)
        {
            // An empty matcher selects all apps directly instead of running LIKE with "%%".
            boolean bEmptyString = appMatcher.equals("");


            StringBuilder query = new StringBuilder();

            if (!bEmptyString) {
                String s = "%" + appMatcher + "%";

                query.append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?")
                     .append(" and ")
                     .append(COLUMN_APPLIST_ISFOLDER).append(" = ?");

                // A limit of 0 means no LIMIT clause; results are sorted by friendly name ignoring
                // case.
                c = m_db.query(APPLIST_TABLE, columns, query.toString(),
                               new String[]{s, "0"},
                               null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE", limit == 0 ? null : Integer.toString(limit));

            } else {
                query.append(COLUMN_APPLIST_ISFOLDER).append(" = ?");

                c = m_db.query(APPLIST_TABLE,
                               columns,
                               query.toString(),
                               new String[]{"0"},
                               null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE",
                               limit == 0 ? null : Integer.toString(limit));
            }
        }

        return c;
    }


    /**
     * Get a cursor over all favorite applications
     *
     * @param profileId ID of the store of the favorite applications
     * @return Cursor with application data
     */
    public Cursor getFavoritesForProfile(int profileId, String matcher)
    {
    	// Favorites are rows whose favorite flag is not 0. A non-null matcher narrows them by name
    	// with LIKE, as getAppsAndFoldersForPath does.
    	StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID)
                .append(" = ? and ").append(COLUMN_APPLIST_FAVORITE).append(" != ?");

        Cursor c;

        if (matcher != null)
        {
            String s = "%" + matcher + "%";
            query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?");
            c = m_db.query(APPLIST_TABLE, null, query.toString(),
                           new String[]{Integer.toString(profileId), "0", s},
                           null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }
        else
        {
	        c = m_db
        		.query(APPLIST_TABLE, null, query.toString(), new String[]{Integer.toString(profileId), "0"},
        				null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }

        return c;
    }


    /**
     * Get a cursor over all featured applications
     *
     * @param profileId ID of the store of the featured applications
     * @return Cursor with application data
     */
    public Cursor getFeaturedForProfile(int profileId, String matcher)
    {
    	// Featured rows are those whose featured flag is not 0, optionally narrowed by name the
    	// same way.
    	StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ").append(COLUMN_APPLIST_FEATURED).append(" != ?");

        Cursor c;

        if (matcher != null)
        {
            String s = "%" + matcher + "%";
	        query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" LIKE ").append("?");
	        c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[]{Integer.toString(profileId), "0", s}, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }
        else
        {
        	c = m_db.query(APPLIST_TABLE, null, query.toString(), new String[]{Integer.toString(profileId), "0"}, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        }

        return c;
    }


    /**
     * Get a cursor over all favorite applications for all profiles
     *
     * @return Cursor with application data
     */

    public Cursor getAllFavoritesForAllProfiles(String[] columnNames)
    {
        // Returns the favorites of every profile; null columnNames returns every column.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_FAVORITE).append(" != ?");

        Cursor c;

        c = m_db.query(APPLIST_TABLE, columnNames, query.toString(),
                       new String[]{"0"},
                       null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");

        return c;
    }

    public Cursor getAllFavoritesForAllProfiles()
    {
       return getAllFavoritesForAllProfiles(null);
    }


    /**
     * Set the application favorite flag, causing it to appear as a favorite in the UI
     *
     * @param rowId the application favorite to be toggled
     */
    public void createFavorite(Context context, long rowId)
    {
        // Sets the favorite flag to 1 on the app row with this _id.
        setAppFavoriteFlag(context, rowId, true);
    }


    /**
     * Clear the application favorite flag, removing it as a favorite
     *
     * @param rowId the application favorite to be toggled
     */
    public void removeFavorite(Context context, long rowId)
    {
        setAppFavoriteFlag(context, rowId, false);
    }


    private void setAppFavoriteFlag(Context context, long rowId, boolean bFavorite)
    {
        // Updates by app row id only, so it applies to whichever profile owns the row; an unknown
        // id changes nothing.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_FAVORITE, bFavorite  ? 1 : 0);
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Long.toString(rowId)});
    }

    public void setFavoriteStatus(long rowId, String status){
    	// Writes COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, not the favorite flag, for the row with
    	// this _id.
    	StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
    	ContentValues values = new ContentValues();
    	values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, status);
        m_db.update(APPLIST_TABLE, values, query.toString(), new String[] {Long.toString(rowId)});
    }
    /**
     * Get an application row matching the given criteria. See inline comments for details.
     *
     * @param profileId the profile to be searched for
     * @param inName name of the application to be searched for, may be null
     * @param fName friendly name of the application to be searched for, may be null
     * @return cursor over the requested DB columns for the matching applications
     * @throws IllegalArgumentException if both inName and fName are null
     */
    public Cursor getApplicationByName(int profileId, String inName, String fName, String[] columns)
    {
        // Profile ID always has to match
        List<String> params = new ArrayList<String>();

        // Conditions are joined with "and", so when both names are given both must match.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ?");
        params.add(Integer.toString(profileId));

        if (null != fName)
        {
            query.append(" and ").append(COLUMN_APPLIST_FNAME).append(" = ?");
            params.add(fName);
        }


        if (null != inName)
        {
            // For DS accounts the internal name is compared against dsResourceId instead of
            // inName; calling isDsAccount costs one extra query on the stores table.
            if (isDsAccount(profileId))
            {
                query.append(" and ").append(COLUMN_APPLIST_DS_RESOURCEID).append(" = ?");
            }
            else
            {
                query.append(" and ").append(COLUMN_APPLIST_INNAME).append(" = ?");
            }

            params.add(inName);
        }

        //
        // Ensure we have something to search for
        //

        if (1 == params.size()) // that's just the profile ID
            throw new IllegalArgumentException("ProfileDatabase.getApplicationByName(): " +
                    "must specify at least one of inName or fName");


        //
        // Do the search
        //

        String[] paramsArray = new String[params.size()];
        params.toArray(paramsArray);

        // The caller closes the cursor; null columns returns every column.
        return m_db.query(APPLIST_TABLE, columns, query.toString(), paramsArray, null, null, null);
    }


    /**
     * Remove all applications and folders inserted for the given profile.
     *
     * @param profileId ID of the store profile for which DB records are to be removed
     */
    public void removeAllApplicationsForProfile(long profileId)
    {
        // Removes folders as well as apps, since both live in APPLIST_TABLE under the same profile
        // id.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ?");

        m_db.delete(APPLIST_TABLE, query.toString(), new String[]{Long.toString(profileId)});
    }
    public void removeAllMAMApplicationsForProfile(long profileId)
    {
        // One argument array serves all four deletes, although each table names its profile column
        // differently (ProfileId, mamprofileID, profileID). The match on "ProfileId" in MAM_TABLE
        // works because SQLite ignores case in column names.
        String [] whereArgs = new String[]{Long.toString(profileId)};
        StringBuilder mamquery = new StringBuilder(COLUMN_PROFILE_ID).append(" = ?");
        m_db.delete(MAM_TABLE, mamquery.toString(), whereArgs);
        StringBuilder cookiequery = new StringBuilder(COLUMN_PROFILE_ID).append(" = ?");
        m_db.delete(MAM_COOKIES_TABLE, cookiequery.toString(), whereArgs);
        StringBuilder installerquery = new StringBuilder(COLUMN_MAM_INSTALLER_PROFILEID).append(" = ?");
        m_db.delete(MAM_INSTALLER_TABLE, installerquery.toString(), whereArgs);
        String offlinekeysquery = "profileID = ?";
        // Only the offline keys delete is guarded, because that table may be missing from
        // databases created before it existed; the exception is logged and the method returns
        // normally.
        try {
            m_db.delete(MAM_OFFLINE_KEYS_TABLE, offlinekeysquery, whereArgs);
        }
        catch (SQLiteException e) {
            Log.i(TAG, "Catching exception as profile was created in a previous release when the MobileOfflineKeys table did not exist: " + e.toString());
        }
    }


	/**
     * Remove all gateways associated with this profile.
     *
     * @param rowId the profile of the ag entry to update
     */
    public void removeAllGatewaysForProfile(long rowId)
    {
        // Deletes by GatewayProfileID; the profile's COLUMN_DEFAULT_GATEWAY is not reset here.
        StringBuilder query = new StringBuilder(COLUMN_GATEWAY_PROFILEID).append(" = ?");

        m_db.delete(GATEWAYS_TABLE, query.toString(), new String[]{Long.toString(rowId)});
    }

    public void removeAllBeaconsForProfile(long rowId)
    {
        // Deletes the profile's beacons of every type.
        StringBuilder query = new StringBuilder(COLUMN_BEACON_PROFILEID).append(" = ?");

        m_db.delete(BEACONS_TABLE, query.toString(), new String[]{Long.toString(rowId)});
    }

    @Override
    public Cursor getApplicationCursor(long rowId)
    {
        // Returns a cursor over the app or folder row with this _id; the caller closes it.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");
        return m_db.query(APPLIST_TABLE, null, query.toString(), new String[]{Long.toString(rowId)}, null, null, null);
    }


    /**
     * Get the row id for the application matching the given criteria. See inline comments in getApplicationByName() for details.
     *
     * @param profileId the profile to be searched for
     * @param inName name of the application to be searched for, may be null
     * @param fName friendly name of the application to be searched for, may be null
     * @return row ID, or -1 if the application was not found.
     * @throws IllegalArgumentException if both inName and fName are null
     */
    public long getApplicationRowId(int profileId, String inName, String fName)
    {
        long rowId = -1;
        String[] columns = {COLUMN_APPLIST_ID};
        Cursor c = getApplicationByName(profileId, inName, fName, columns);

        try
        {
            // A row id is returned only when exactly one row matches. No match, or duplicates such
            // as two apps with the same friendly name, give -1. The IllegalArgumentException from
            // getApplicationByName passes through to the caller.
            if ((c.getCount() == 1) && (c.moveToFirst()))
            {
                rowId = c.getLong(c.getColumnIndexOrThrow(COLUMN_APPLIST_ID));
            }
        }
        finally
        {
            c.close();
        }

        return rowId;
    }

    /**
     * Get position of profile entry within ordered list
     *
     * @param profileId
     * @return position of matching store, or 0 if no match
     */
    public int getProfilePositionById(int profileId)
    {
        int returnValue = 0;

        // Walks the stores rows in the same name order as getAllProfileEntries and returns the
        // index of the row with the matching id.
        String sqlOrderByProfileName = COLUMN_PROFILENAME + " ASC";
        Cursor cursor = m_db.query(STORES_TABLE, null, null, null,
                null, null, sqlOrderByProfileName);

        try
        {
            if (cursor.moveToFirst())
            {
                int position = 0;
                while (!cursor.isAfterLast())
                {
                    int cur_profileId = cursor.getInt(cursor
                            .getColumnIndex(COLUMN_PROFILEID));
                    if (cur_profileId == profileId)
                    {
                        // Example: names "A", "B" and "C" with ids 7, 3 and 9 give position 1 for
                        // id 3. A missing id also returns 0, the same value as the first position.
                        returnValue = position;
                        break;
    }
                    cursor.moveToNext();
                    position++;
                }
            }
        }
        finally
        {
            cursor.close();
        }

        return returnValue;
    }


	/**
     * Find a store by name.
     *
     * @param profileName name of the store to be searched for
     * @return row ID, -1 if the store was not found
     */
    public int getRowIdForProfileByName(String profileName)
    {
        int rowId = -1;
        // Reads the first row of the name lookup, which by the unique constraint is the only one;
        // returns -1 when no profile has that name.
        Cursor accountCursor = getProfileByName(profileName);
        try
        {
            if (accountCursor.getCount() > 0)
            {
                if (accountCursor.moveToFirst())
                {
                    int idColIndex = accountCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                    rowId = accountCursor.getInt(idColIndex);
                }
            }
        }
        finally
        {
            accountCursor.close();
        }

        return rowId;
    }


    /**
     * Find the non-WI store entry matching the given server address
     *
     * @return row ID of matching store or -1 if no match.
     */
    public int getRowIdForProfileByServerAddress(String serverAddress)
    {
        // Search for the following:
        // raw,         "host.example/path"
        // as https,    "https://host.example/path"
        // no path,     "host.example:port"
        // host only,   "host.example"

        // convert the provided address to url format
        URL serverUrl;
        try
        {
            // Addresses that include a scheme parse directly. Without one, as in
            // "host.example/path", the constructor throws and the https form is tried next.
            serverUrl = new URL(serverAddress);
        }
        catch (MalformedURLException e)
        {
            // primary url parse failed, try with explicit "https://"
            e.printStackTrace();

            // An address that already starts with a scheme but still fails to parse gains nothing
            // from an https prefix, so the lookup gives up with -1.
            if (serverAddress.startsWith("http://") || serverAddress.startsWith("https://"))
                return -1;

            try
            {
                serverUrl = new URL("https://" + serverAddress);
            }
            catch (MalformedURLException e2)
            {
                // failed multiple ways to recognize what we were given, give up
                e2.printStackTrace();
                return -1;
            }
        }

        // The raw lookup uses the address lowercased with the default locale, while serverUrl
        // keeps the original case for the rebuilt forms below.
        int rowId = findNonWIRowId(serverAddress.toLowerCase(Locale.getDefault()), serverUrl);

        return rowId;
    }

    private int findNonWIRowId(String serverAddress, URL serverUrl)
    {
        // Tries a series of address forms in order and stops at the first match that is neither WI
        // nor WEBUI: the raw lowercased string, https with host, port and path, https with host
        // and path, https with host and port, the bare host, and finally the host of every stored
        // address. Each exact lookup checks only the first row returned for that address.
        int rowId = -1;
        String lookupServerAddress = serverAddress;

        Cursor accountsCursor = getProfileByServerAddress(lookupServerAddress);
        try
        {
            if (accountsCursor.getCount() > 0)
            {
                if (accountsCursor.moveToFirst())
                {
                    int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                    int profileType = accountsCursor.getInt(profileTypeColIndex);
                    // A WI or WEBUI profile in the first row does not count as a match, so rowId
                    // stays -1 and the next form is tried.
                    if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                    {
                        int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                        rowId = accountsCursor.getInt(idColIndex);
                    }
                }
            }
        }
        finally
        {
            accountsCursor.close();
        }

        if (-1 == rowId)
        {
            // no match found for raw entry, try with "https" scheme, port and path
            // "https://host.example/path"
            try
            {
                lookupServerAddress = (new URL("https", serverUrl.getHost(), serverUrl.getPort(), serverUrl.getPath())).toExternalForm();
                accountsCursor = getProfileByServerAddress(lookupServerAddress);
                try
                {
                    if (accountsCursor.getCount() > 0)
                    {
                        if (accountsCursor.moveToFirst())
                        {
                            int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                            int profileType = accountsCursor.getInt(profileTypeColIndex);
                            if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                            {
                                int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                rowId = accountsCursor.getInt(idColIndex);
                            }
                        }
                    }
                }
                finally
                {
                    accountsCursor.close();
                }
            }
            catch (MalformedURLException e)
            {
                // bail
                e.printStackTrace();
            }
        }

        if (-1 == rowId)
        {
            // explicit "https" with port and path
            try
            {
                lookupServerAddress = (new URL("https", serverUrl.getHost(), serverUrl.getPort(), serverUrl.getPath())).toExternalForm();
                accountsCursor = getProfileByServerAddress(lookupServerAddress);
                try
                {
                    if (accountsCursor.getCount() > 0)
                    {
                        if (accountsCursor.moveToFirst())
                        {
                            int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                            int profileType = accountsCursor.getInt(profileTypeColIndex);
                            if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                            {
                                int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                rowId = accountsCursor.getInt(idColIndex);
                            }
                        }
                    }
                }
                finally
                {
                    accountsCursor.close();
                }
            }
            catch (MalformedURLException e)
            {
                // bail
                e.printStackTrace();
            }
        }

        if (-1 == rowId)
        {
            // "https" with path but without port
            try
            {
                lookupServerAddress = (new URL("https", serverUrl.getHost(), serverUrl.getPath())).toExternalForm();
                accountsCursor = getProfileByServerAddress(lookupServerAddress);
                try
                {
                    if (accountsCursor.getCount() > 0)
                    {
                        if (accountsCursor.moveToFirst())
                        {
                            int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                            int profileType = accountsCursor.getInt(profileTypeColIndex);
                            if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                            {
                                int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                rowId = accountsCursor.getInt(idColIndex);
                            }
                        }
                    }
                }
                finally
                {
                    accountsCursor.close();
                }
            }
            catch (MalformedURLException e)
            {
                // bail
                e.printStackTrace();
            }
        }

        if (-1 == rowId)
        {
            // "https" with path but without port
            try
            {
                lookupServerAddress = (new URL("https", serverUrl.getHost(), serverUrl.getPath())).toExternalForm();
                accountsCursor = getProfileByServerAddress(lookupServerAddress);
                try
                {
                    if (accountsCursor.getCount() > 0)
                    {
                        if (accountsCursor.moveToFirst())
                        {
                            int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                            int profileType = accountsCursor.getInt(profileTypeColIndex);
                            if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                            {
                                int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                rowId = accountsCursor.getInt(idColIndex);
                            }
                        }
                    }
                }
                finally
                {
                    accountsCursor.close();
                }
            }
            catch (MalformedURLException e)
            {
                // bail
                e.printStackTrace();
            }
        }

        if (-1 == rowId)
        {
            // no match found, try for simple prepended scheme format without path
            try
            {
                // lookupServerAddress = "https://host.example:port"
                lookupServerAddress = (new URL("https", serverUrl.getHost(), serverUrl.getPort(), "")).toExternalForm();
                accountsCursor = getProfileByServerAddress(lookupServerAddress);
                try
                {
                    if (accountsCursor.getCount() > 0)
                    {
                        if (accountsCursor.moveToFirst())
                        {
                            int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                            int profileType = accountsCursor.getInt(profileTypeColIndex);
                            if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                            {
                                int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                rowId = accountsCursor.getInt(idColIndex);
                            }
                        }
                    }
                }
                finally
                {
                    accountsCursor.close();
                }
            }
            catch (MalformedURLException e)
            {
                // bail
                e.printStackTrace();
            }
        }

        if (-1 == rowId)
        {
            // explicit "https" with port, without path
            try
            {
                lookupServerAddress = (new URL("https", serverUrl.getHost(), serverUrl.getPort(), "")).toExternalForm();
                accountsCursor = getProfileByServerAddress(lookupServerAddress);
                try
                {
                    if (accountsCursor.getCount() > 0)
                    {
                        if (accountsCursor.moveToFirst())
                        {
                            int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                            int profileType = accountsCursor.getInt(profileTypeColIndex);
                            if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                            {
                                int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                rowId = accountsCursor.getInt(idColIndex);
                            }
                        }
                    }
                }
                finally
                {
                    accountsCursor.close();
                }
            }
            catch (MalformedURLException e)
            {
                // bail
                e.printStackTrace();
            }
        }

        // Next comes the bare host, for example "h.example", which matches a profile whose stored
        // address is just the host name.
        if (-1 == rowId)
        {
            // no match found, try again for host name only format
            // "host.example"
            lookupServerAddress = serverUrl.getHost();
            accountsCursor = getProfileByServerAddress(lookupServerAddress);
            try
            {
                if (accountsCursor.getCount() > 0)
                {
                    if (accountsCursor.moveToFirst())
                    {
                        int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                        int profileType = accountsCursor.getInt(profileTypeColIndex);
                        if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                        {
                            int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                            rowId = accountsCursor.getInt(idColIndex);
                        }
                    }
                }
            }
            finally
            {
                accountsCursor.close();
            }
        }

        if (-1 == rowId)
        {
            // look for a host-only match across all
            lookupServerAddress = serverUrl.getHost();
            if (null != lookupServerAddress)
            {
                accountsCursor = getAllProfileEntries();
                try
                {
                    int accountsCount = accountsCursor.getCount();
                    if (accountsCount > 0)
                    {
                        if (accountsCursor.moveToFirst())
                        {
                            for (int i = 0; i < accountsCount; ++i)
                            {
                                String storedServerAddress = accountsCursor.getString(accountsCursor.getColumnIndex(COLUMN_ADDRESS));
                                try
                                {
                                    // see if we match the host of a stored raw url
                                    URL url = new URL(storedServerAddress);
                                    String urlHost = url.getHost();
                                    if (lookupServerAddress.equalsIgnoreCase(urlHost))
                                    {
                                        int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                                        int profileType = accountsCursor.getInt(profileTypeColIndex);
                                        if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                                        {
                                            int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                            rowId = accountsCursor.getInt(idColIndex);
                                            break;
                                        }
                                    }
                                }
                                catch (MalformedURLException e)
                                {
                                    e.printStackTrace();
                                    try
                                    {
                                        // try again assuming a missing scheme (i.e. --> https === default)
                                        // "https://" + "host.example"
                                        URL url = new URL("https://" + storedServerAddress);
                                        String urlHost = url.getHost();
                                        if (lookupServerAddress.equalsIgnoreCase(urlHost))
                                        {
                                            int profileTypeColIndex = accountsCursor.getColumnIndex(COLUMN_PROFILETYPE);
                                            int profileType = accountsCursor.getInt(profileTypeColIndex);
                                            if(profileType != PROFILE_TYPE_WI && profileType != PROFILE_TYPE_WEBUI)
                                            {
                                                int idColIndex = accountsCursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID);
                                                rowId = accountsCursor.getInt(idColIndex);
                                                break;
                                            }
                                        }
                                    }
                                    catch (MalformedURLException e2)
                                    {
                                        e2.printStackTrace();
                                    }
                                }
                                // Advances the cursor on every path that did not break, including
                                // addresses that failed both parses.
                                accountsCursor.moveToNext();
                            }
                        }
                    }
                }
                finally
                {
                    accountsCursor.close();
                }
            }
        }

        return rowId;
    }


    /**
     * Update all given application rows with the (DS) icon data given.
     *
     * @param appRowIds unique IDs of all DB rows to update. The method set the icon data for each of these.
     *
     * @param imageUrl The URL that the PNG @param pngData was downloaded from
     * @param pngData  the DS application icon data downloaded from the image URL given (so we can match other applications sharing the same icon and URL)
     */
    public void updateDsApplicationIcon(List<Integer> appRowIds, String imageUrl, byte[] pngData)
    {
        // Writes the same icon to every listed row in one update. The image URL is written only
        // when non-empty, so an empty one leaves each row's stored URL as it was.
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_ICON, pngData);
        if (!TextUtils.isEmpty(imageUrl))
            values.put(COLUMN_APPLIST_DS_IMAGEURL, imageUrl);

        // Builds a quoted IN list, so ids 3 and 8 give "_id IN ('3', '8')"; SQLite converts the
        // quoted values to integers when comparing them with the integer _id. The list must hold
        // at least one id, because the trim below removes the last ", " that the loop appended.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" IN (");
        for (Integer appRowId : appRowIds) {
            query.append('\'').append(appRowId).append('\'').append(", ");
        }
        query.setLength(query.length() - 2);
        query.append(')');

        // Wrapped in a transaction so all rows change together; called inside a caller's
        // transaction, it joins that one.
        try {
            beginTransaction();

            m_db.update(APPLIST_TABLE, values, query.toString(), null);

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public Cursor getDsIconCursor(String imageUrl) {
        // Selects rows from any profile whose DS image URL equals imageUrl and whose isDsApp text
        // is "1", returning only the icon so that an icon already downloaded can be reused. The
        // caller closes the cursor.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_DS_IMAGEURL).append(" = ? and ").append(COLUMN_APPLIST_DS_ISDSAPP).append(" = ?");

        return m_db.query(APPLIST_TABLE, ICONS_ONY, query.toString(), new String[]{imageUrl, "1"}, null, null, null);
    }

    private Cursor coreGetDsAppCursor(int profileId, String dsResourceId, String[] columnsToReturn)
    {
        // Matches the DS apps of one profile by resource id; the caller chooses the projection and
        // closes the cursor.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).append(" = ? and ")
                .append(COLUMN_APPLIST_DS_ISDSAPP).append(" = ? and ")
                .append(COLUMN_APPLIST_DS_RESOURCEID).append(" = ?");

        return m_db.query(APPLIST_TABLE, columnsToReturn, query.toString(),
                          new String[]{Integer.toString(profileId), "1", dsResourceId},
                          null, null, null);
    }

    public Cursor getAllAppsForProfile(int profileId)
    {
        // Returns apps only, with folders excluded, in no set order.
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).
                append(" = ?").append(" and ").append(COLUMN_APPLIST_ISFOLDER).append(" = ?");
        return m_db.query(APPLIST_TABLE, null, query.toString(), new String[]{Integer.toString(profileId),
                "0"}, null, null, null);
    }

    public Cursor getAllAppsForProfileIconInfoOnly(int profileId)
    {
        StringBuilder query = new StringBuilder(COLUMN_APPLIST_PROFILE_ID).
                append(" = ?").append(" and ").append(COLUMN_APPLIST_ISFOLDER).append(" = ?");
        // Returns the same rows as getAllAppsForProfile but with just the icon, image URL and row
        // id, so icons can be refreshed without loading every column.
        return m_db.query(APPLIST_TABLE, ICON_INFO_ONLY, query.toString(), new String[]{Integer.toString(profileId),
                "0"}, null, null, null);
    }

    public int getProfileIdForApp(int appRowId)
    {
        int profileId = -1;

        StringBuilder query = new StringBuilder(COLUMN_APPLIST_ID).append(" = ?");

        // At most one row matches an _id, so the name ordering has no effect; returns -1 when no
        // app has this id.
        Cursor c = m_db.query(APPLIST_TABLE, new String[]{COLUMN_APPLIST_PROFILE_ID}, query.toString(),
                new String[]{Integer.toString(appRowId)}, null, null, COLUMN_APPLIST_FNAME + " COLLATE NOCASE");
        try
        {
            if (c.moveToFirst() && (c.getCount() > 0))
            {
                profileId = c.getInt(c.getColumnIndex(COLUMN_APPLIST_PROFILE_ID));
            }
        }
        finally
        {
            c.close();
        }

        return profileId;
    }
    public int getApplicationRowId(int profileId, String dsResourcesId)
    {
        int rowId = -1;

        // COUNTING_CURSOR_COLUMNS projects "_id", so reading COLUMN_PROFILEID below yields the app
        // row's own id, not a profile id. Returns -1 when no DS app has that resource id, and the
        // first row when several do.
        Cursor c = coreGetDsAppCursor(profileId, dsResourcesId, COUNTING_CURSOR_COLUMNS);

        try
        {
            int totalResources = c.getCount();
            if (totalResources > 0 && c.moveToFirst())
            {
                int rowIdIndex = c.getColumnIndex(COLUMN_PROFILEID);
                rowId = c.getInt(rowIdIndex);
            }
        }
        finally
        {
            c.close();
        }

        return rowId;
    }

    public void removeDataAccountWithAccountId(int accountId) {

    }


    public void assosiateSSODataAccountForXenAppProfile(int profileId, String ssoAppUrl) {

    }

    public void updateSSODataAccountCredentialsForXenAppProfile(int accountId, int profileId,
                                                                String samlUserName, String deviceId, byte[] encryptedSamlToken, int samlTokenIv,
                                                                String samlTokenTimeStamp, String samlTokenSubDomain, String samlTokenExpiry) {

        // Overwrites the account's credentials with the SSO values: password, user id and auth
        // fields are blanked and isSSO is set to 1. A null or empty device id is stored as the
        // empty string.
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ACCOUNT_USERNAME, samlUserName);
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD, "");
        values.put(COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE, 0);
        values.put(COLUMN_DATA_ACCOUNT_SUBDOMAIN, samlTokenSubDomain);
        values.put(COLUMN_DATA_ACCOUNT_DEVICE_ID, TextUtils.isEmpty(deviceId) ? "" :deviceId);
        values.put(COLUMN_DATA_ACCOUNT_USER_ID, "");
        values.put(COLUMN_DATA_ACCOUNT_ENCAUTH, "");
        values.put(COLUMN_DATA_ACCOUNT_IS_SSO, 1);
        values.put(COLUMN_DATA_ACCOUNT_AUTH_TOKEN, "");
        values.put(COLUMN_DATA_ACCOUNT_SAML_TOKEN, encryptedSamlToken);
        values.put(COLUMN_DATA_ACCOUNT_SAML_IV_TYPE, samlTokenIv);
        values.put(COLUMN_DATA_ACCOUNT_SAML_TIMESTAMP, samlTokenTimeStamp);
        values.put(COLUMN_DATA_ACCOUNT_SAML_EXPIRY, samlTokenExpiry);

        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        // The where clause appends the two int ids directly as digits instead of binding them. An
        // account that does not match both ids is simply left unchanged.
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_PROFILE_ID).append(" = ").append(profileId)
                .append(" and ").append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);

        m_db.update(DATA_ACCOUNT_TABLE, values, queryStringBuilder.toString(), null);

        // The device table is refreshed only when the user name, subdomain and device id are all
        // non-empty, and this happens even if the update above changed no row.
        if(!TextUtils.isEmpty(samlUserName) && !TextUtils.isEmpty(samlTokenSubDomain)  && !TextUtils.isEmpty(deviceId)  ) {
            addDeviceForDataAccount(samlUserName, samlTokenSubDomain, deviceId);
        }
    }

    public void updateSSODataAccountAppUrl(int accountId, String ssoAppUrl){
        ContentValues values = new ContentValues();
        // Sets the SSO app URL on the account with this _id.
        values.put(COLUMN_DATA_ACCOUNT_SSO_APP_URL, ssoAppUrl);

        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);
        m_db.update(DATA_ACCOUNT_TABLE, values, queryStringBuilder.toString(), null);
    }
    public String getDataAccountUsername(int dataAccountId)
    {
        // Reads the first account row with this _id and returns null when none exists; the id is
        // appended to the clause as digits.
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(dataAccountId);

        String uname = null;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if(c != null) {
            try {

                if(c.getCount() > 0) {

                    c.moveToFirst();
                    uname = c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_USERNAME));
                }

            } finally {
                if(c != null)
                    c.close();
            }
        }

        return uname;
    }

    public byte[] getDataAccountPassword(int accountId){
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);

        // Returns null when no account has this id; otherwise returns the blob as stored.
        byte[] passwd = null;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if(c != null) {
            try {

                if(c.getCount() > 0) {

                    c.moveToFirst();
                    passwd = c.getBlob(c.getColumnIndex(COLUMN_DATA_ACCOUNT_PASSWORD));
                }

            } finally {
                if(c != null)
                    c.close();
            }
        }

        return passwd;
    }

    public int getDataAccountPasswordIvType(int dataAccountId){
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(dataAccountId);

        // Returns -1 when no account has this id.
        int passwdIvType = -1;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if(c != null) {
            try {

                if(c.getCount() > 0) {

                    c.moveToFirst();
                    passwdIvType = c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_PASSWORD_IV_TYPE));
                }

            } finally {
                if(c != null)
                    c.close();
            }
        }

        return passwdIvType;
    }

    public String getDataAccountSubDomain(int accountId){
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);

        // Returns null when no account has this id.
        String subDomain = null;
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if(c != null) {
            try {

                if(c.getCount() > 0) {

                    c.moveToFirst();
                    subDomain = c.getString(c.getColumnIndex(COLUMN_DATA_ACCOUNT_SUBDOMAIN));
                }

            } finally {
                if(c != null)
                    c.close();
            }
        }

        return subDomain;
    }

    public boolean isDataAccountSSOEnabled(int accountId){
        // true only when the stored isSSO value is 1; a missing account reads as false.
        boolean isSSO = false;
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_ID).append(" = ").append(accountId);
        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if(c != null) {
            try {

                if(c.getCount() > 0) {
                    c.moveToFirst();
                    if(c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_IS_SSO)) == 1) {
                        isSSO = true;
                    } else {
                        isSSO = false;
                    }
                }

            } finally {
                if(c != null)
                    c.close();
            }
        }

        return isSSO;
    }

    public int getDataAccountIdWithProfileId(int profileId){
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_PROFILE_ID).append(" = ").append(profileId);

        // Returns -1 when no account is linked to the profile, and the first row when several are.
        int accountId = -1;

        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if(c != null) {
            try {

                if(c.getCount() > 0) {

                    c.moveToFirst();
                    accountId = c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_ID));
                }

            } finally {
                if(c != null)
                    c.close();
            }
        }

        return accountId;
    }

    private void addDeviceForDataAccount(String uname, String subDomain, String deviceId){

        // Deletes any device row for this user name and subdomain before inserting, so the pair
        // maps only to the most recent device id.
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_DEVICE_USERNAME).append(" = ? and ").append(COLUMN_DATA_DEVICE_SUBDOMAIN).append(" = ?");

        m_db.delete(DATA_DEVICE_TABLE, queryStringBuilder.toString(), new String[]{uname,subDomain});

        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_DEVICE_ID, deviceId);
        values.put(COLUMN_DATA_DEVICE_USERNAME, uname);
        values.put(COLUMN_DATA_DEVICE_SUBDOMAIN, subDomain);

        m_db.insert(DATA_DEVICE_TABLE, null, values);
    }

    public String getDeviceForDataAccount(String uname, String subDomain){
        // Returns an empty string, not null, when either input is empty or no device row exists.
        String deviceId = "";
        if(!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(subDomain)) {
            StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
            queryStringBuilder.append(COLUMN_DATA_DEVICE_USERNAME).append(" = ? and ").append(COLUMN_DATA_DEVICE_SUBDOMAIN).append(" = ?");

            Cursor c = m_db.query(DATA_DEVICE_TABLE, null, queryStringBuilder.toString(), new String[]{uname, subDomain}, null, null, null);
            if (c != null) {
                try {

                    if (c.getCount() > 0) {

                        c.moveToFirst();
                        deviceId = c.getString(c.getColumnIndex(COLUMN_DATA_DEVICE_ID));
                    }

                } finally {
                    if (c != null)
                        c.close();
                }
            }
        }

        return deviceId;
    }

    public int getDataAccountIdForProfileId(int profileId){

        // Returns -1 when no account row has this profileId; removeProfile passes the result on
        // without checking it.
        int dataAccountId = -1;

        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DATA_ACCOUNT_PROFILE_ID).append(" = ").append(profileId);

        Cursor c = m_db.query(DATA_ACCOUNT_TABLE, null, queryStringBuilder.toString(), null, null, null, null);
        if(c != null) {
            try {

                if(c.getCount() > 0) {

                    c.moveToFirst();
                    dataAccountId = c.getInt(c.getColumnIndex(COLUMN_DATA_ACCOUNT_ID));
                }

            } finally {
                if(c != null)
                    c.close();
            }
        }

        return dataAccountId;
    }

    public int getProfileType(int profileId) {
        // Falls back to PROFILE_TYPE_PNA when no row exists; a stored -1 falls back the same way.
        int result = PROFILE_TYPE_PNA;

        int profileType = getIntFromColumnByColumn(COLUMN_PROFILEID, COLUMN_PROFILETYPE, profileId);
        if (-1 != profileType)
            result = profileType;

        return result;
}

    public boolean updateProfileType(int profileId, int profileType) {
        ContentValues values = new ContentValues();
        // Returns false when no profile has this id.
        values.put(COLUMN_PROFILETYPE, profileType);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] { Integer.toString(profileId) });

        return (rowsImpacted > 0);
    }

    public void updateStoreServiceRecordId(int profileId, String srid)
    {
        ContentValues values = new ContentValues();
        // Stores the id as given, without checking other profiles; doMatchingServiceRecordIdsExist
        // is the separate check.
        values.put(COLUMN_SERVICE_RECORD_ID, srid);

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");

        m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileId)});
    }

    public ArrayList<String> getGatewayNamesForProfile(int rowId) {
        ArrayList<String> gatewayNames = new ArrayList<String>();

        // Collects names in the order the query returns rows, which has no ORDER BY; null names
        // are added as null.
        Cursor c = getGatewayCursorForProfile(rowId);
        try {
            final int rows = c.getCount();
            if (rows > 0 && c.moveToFirst()) {
                int gatewayNameIndex = c.getColumnIndex(ProfileDatabase.COLUMN_GATEWAY_NAME);
                for (int i = 0; i < rows; ++i) {
                    gatewayNames.add(c.getString(gatewayNameIndex));
                    c.moveToNext();
                }
            }
        }
        finally {
            c.close();
        }

        return gatewayNames;
    }

    public int getDefaultGatewayPosition(int profileRowId) {
        // Returns the index of the default gateway within getGatewayCursorForProfile's row order,
        // or -1. Example: gateways with ids 10, 12 and 15 and a default of 12 give 1. A default of
        // DEFAULT_GATEWAY_ID, a default id not among the gateways, or no gateways at all each give
        // -1.
        int defaultGatewayPosition = -1;

        Cursor c = getProfile(profileRowId);
        try {
            if (c.moveToFirst()) {
                int defaultGatewayId =
                        c.getInt(c.getColumnIndex(ProfileDatabase.COLUMN_DEFAULT_GATEWAY));

                if (DEFAULT_GATEWAY_ID != defaultGatewayId) {
                    Cursor gateways = getGatewayCursorForProfile(profileRowId);
                    try {
                        if (gateways.moveToFirst()) {
                            boolean bFound = false;
                            defaultGatewayPosition = 0;
                            while (gateways.isAfterLast() == false) {
                                if (gateways.getInt(gateways.getColumnIndex(ProfileDatabase.COLUMN_GATEWAY_ID)) == defaultGatewayId) {
                                    bFound = true;
                                    break;
                                }

                                ++defaultGatewayPosition;
                                gateways.moveToNext();
                            }

                            if (!bFound)
                                defaultGatewayPosition = -1;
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

    public Cursor getGatewayCursorForProfile(int profileId) {
        // Returns every column of the profile's gateways with no ORDER BY; the caller closes the
        // cursor.
        StringBuilder query = new StringBuilder().append(COLUMN_GATEWAY_PROFILEID).append(" = ?");
        return m_db.query(GATEWAYS_TABLE, null, query.toString(), new String[]{Integer.toString(profileId)},
                null, null, null);
    }


    public Cursor getAllBeaconsForProfile(int profileId, int type) {
        // Matches the type exactly; see BEACON_TYPE_ALL.
        StringBuilder query = new StringBuilder(COLUMN_BEACON_PROFILEID).append(" = ? and ").append(COLUMN_BEACON_TYPE).append(" = ?");
        return m_db.query(BEACONS_TABLE, null, query.toString(), new String[]{Integer.toString(profileId), Integer.toString(type)},
                null, null, null);
    }

    public String getServiceRecordForProfile(int profileId) {
        // Returns null when no profile has this id.
        return getStringFromColumnByColumn(COLUMN_PROFILEID, COLUMN_SERVICE_RECORD_ID, profileId);
    }

    public boolean doMatchingServiceRecordIdsExist(String serviceRecordId)
    {
        boolean bResult = false;

        // Counts the stores rows holding this service record id, so a profile that already holds
        // the id counts itself.
        Cursor c = getStoresWithMatchingSRID(serviceRecordId, ProfileDatabase.SERVICE_RECORD_QUERY_COLUMNS);
        int count = 0;
        try
        {
            count = c.getCount();
        }
        finally
        {
            c.close();
        }

        if (count > 0)
        {
            bResult = true;
        }
        return bResult;
    }

    public Cursor getStoresWithMatchingSRID(String serviceRecordId, String[] columns)
    {
        // Binding goes through singleQueryColumns, so a null id becomes the text "null".
        return singleQueryColumns(ProfileDatabase.COLUMN_SERVICE_RECORD_ID, serviceRecordId, columns);
    }

    // Device management APIs

    public void updateDeviceRegistrationDetails(int deviceManagementId, String deviceName,
                                                 String deviceType, String deviceModel, String deviceOsVersion, String deviceMobileId){
        // Writes the device description fields on the row with this management id; no row is
        // created if none exists.
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_NAME, deviceName);
        values.put(COLUMN_DEVICE_TYPE, deviceType);
        values.put(COLUMN_DEVICE_MODEL, deviceModel);
        values.put(COLUMN_DEVICE_OS_VERSION, deviceOsVersion);
        values.put(COLUMN_DEVICE_MOBILE_ID, deviceMobileId);

        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(),
                new String[]{String.valueOf(deviceManagementId)});

    }

    public void addDeviceId(int deviceManagementId, String deviceId){
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        ContentValues values = new ContentValues();
        // Changes only COLUMN_DEVICE_ID.
        values.put(COLUMN_DEVICE_ID, deviceId);

        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(), new String[]{String
                .valueOf(deviceManagementId)});

    }

    public void addDeviceToken(int deviceManagementId, String deviceToken){
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_TOKEN, deviceToken);

        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString()
                , new String[]{String.valueOf(deviceManagementId)});
    }

    public void setDeviceState(int deviceManagementId, int state){

        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        // Stamps the state with the current time in milliseconds since the epoch, stored as
        // DeviceLastCheckTime.
        Calendar c = Calendar.getInstance();
        long ctime = c.getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_STATE, state);
        values.put(COLUMN_DEVICE_LAST_CHECK_TIME, ctime);

        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(), new String[]{String
                .valueOf(deviceManagementId)});


    }

    public Cursor getDeviceManagementDetailsWithColumns(int deviceManagementId, String[] columns)
    {
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        // The caller closes the cursor; each getter below reads one column from it.
        Cursor cursor = m_db.query(DEVICE_MANAGEMENT_TABLE, columns, queryStringBuilder.toString(),
                new String[]{String.valueOf(deviceManagementId)}, null, null, null);
        return cursor;
    }

    @Override
    public int getDeviceManagementId(int profileId) {
        int deviceManagementId = INVALID_DEVICE_MANAGEMENT_ID;

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");

        // Selects by the _id column, which in this table holds the profile id; returns
        // INVALID_DEVICE_MANAGEMENT_ID when the profile has no row.
        Cursor cursor =
                m_db.query(DEVICE_MANAGEMENT_TABLE, new String[]{COLUMN_DEVICE_MANAGEMENT_ID},
                        query.toString(), new String[]{String.valueOf(profileId)}, null, null, null);
        try {
            if ((cursor.moveToFirst())) {
                deviceManagementId = cursor.getInt(cursor
                        .getColumnIndex(COLUMN_DEVICE_MANAGEMENT_ID));
            }
        } finally {
            cursor.close();
        }

        return deviceManagementId;
    }

    public String getDeviceManagementEndpointAddress(int deviceManagementId){
        // Returns null when no row exists for this management id, as do the other single-column
        // getters that follow.
        String deviceManagementServiceAddress = null;

        Cursor cursor =
                getDeviceManagementDetailsWithColumns(deviceManagementId,
                        new String[]{COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS});

        try {
            if ((cursor.moveToFirst())) {
                deviceManagementServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS));
            }
        } finally {
            cursor.close();
        }

        return deviceManagementServiceAddress;

    }

    public String getPolicyServiceAddress(int deviceManagementId){
        String policyServiceAddress = null;

        Cursor cursor =
                getDeviceManagementDetailsWithColumns(deviceManagementId,
                        new String[]{COLUMN_POLICY_SERVICE_ADDRESS});

        try {
            if ((cursor.moveToFirst())) {
                policyServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_POLICY_SERVICE_ADDRESS));
            }
        } finally {
            cursor.close();
        }

        return policyServiceAddress;

    }

    public String getSTATicketServiceAddress(int deviceManagementId){
        String staTicketServiceAddress = null;

        Cursor cursor =
                getDeviceManagementDetailsWithColumns(deviceManagementId,
                        new String[]{COLUMN_STA_TICKET_SERVICE_ADDRESS});

        try {
            if ((cursor.moveToFirst())) {
                staTicketServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_STA_TICKET_SERVICE_ADDRESS));
            }
        } finally {
            cursor.close();
        }

        return staTicketServiceAddress;
    }


    public String getDeviceId(int deviceManagementId){
        String deviceId = null;

        Cursor cursor =
                getDeviceManagementDetailsWithColumns(deviceManagementId,
                        new String[]{COLUMN_DEVICE_ID});

        try {
            if ((cursor.moveToFirst())) {
                deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID));
            }
        } finally {
            cursor.close();
        }

        return deviceId;
    }


    public String getDeviceToken(int deviceManagementId){
        String deviceToken = null;

        Cursor cursor =
                getDeviceManagementDetailsWithColumns(deviceManagementId,
                        new String[]{COLUMN_DEVICE_TOKEN});

        try {
            if ((cursor.moveToFirst())) {
                deviceToken = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_TOKEN));
            }
        } finally {
            cursor.close();
        }

        return deviceToken;

    }

    public void removeDeviceManagementRecordForProfile(long profileId) {
        // Matches against the profile id stored in this table's _id column.
        StringBuilder queryString = new StringBuilder(COLUMN_PROFILEID).append(" = ?");

        m_db.delete(DEVICE_MANAGEMENT_TABLE,
                queryString.toString(),
                new String[]{String.valueOf(profileId)});
    }

    public String getDeviceName(int deviceManagementId)
    {
        String deviceName = null;

        Cursor cursor =
                getDeviceManagementDetailsWithColumns(deviceManagementId,
                        new String[]{COLUMN_DEVICE_NAME});
        try {
            if ((cursor.moveToFirst())) {
                deviceName = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_NAME));
            }
        } finally {
            cursor.close();

        }
        return deviceName;
    }

    /*
    * Clear the stored user name, password and domain of a profile
    * */
    public boolean clearLoginCredentials(int profileIdRow){

        // The user name and domain become empty strings while the password becomes NULL; the IV
        // type is left as it was.
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERNAME, "");
        values.put(COLUMN_PASSWORD, (String)null);
        values.put(COLUMN_DOMAIN,"");

        StringBuilder query = new StringBuilder(COLUMN_PROFILEID).append(" = ?");
        int rowsImpacted = m_db.update(STORES_TABLE, values, query.toString(), new String[] {Integer.toString(profileIdRow)});

        return (rowsImpacted > 0);
    }


    public ArrayList<String> getAgAddressList(int profileId) {

        ArrayList<String> agAddressList = new ArrayList<String>();
        // Collects the profile's gateway addresses in row order, skipping NULL addresses.
        String query = new StringBuilder(COLUMN_GATEWAY_PROFILEID).append(" = ?").toString();

        Cursor cursor = m_db.query(GATEWAYS_TABLE, new String[]{COLUMN_GATEWAY_ADDRESS},
                query, new String[]{Integer.toString(profileId)}, null, null, null);

        try {
            if ((cursor.moveToFirst())) {
                while (false == cursor.isAfterLast()) {
                    String agAdress = cursor.getString(cursor.getColumnIndex(COLUMN_GATEWAY_ADDRESS));
                    if (agAdress != null) {
                        agAddressList.add(agAdress);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return agAddressList;
    }


    public ArrayList<Integer> getNonWIProfilesWithServerHost(String serverHost) {
        ArrayList<Integer> profileIdList = new ArrayList<Integer>();

        // The SQL filter excludes WI and WEBUI profiles. Host matching happens in Java because the
        // host has to be parsed out of each stored address.
        String query = new StringBuilder().append(COLUMN_PROFILETYPE).append(" <> ? ").
                append(" AND ").append(COLUMN_PROFILETYPE).append(" <> ? ").toString();

        Cursor cursor = m_db.query(STORES_TABLE, new String[]{ProfileDatabase.COLUMN_PROFILEID, COLUMN_ADDRESS},
                query, new String[]{String.valueOf(PROFILE_TYPE_WI), String.valueOf(PROFILE_TYPE_WEBUI)}, null, null, null);

        try {
            if ((cursor.moveToFirst())) {

                while (false == cursor.isAfterLast()) {

                    try {
                        // Stored addresses without a scheme fail to parse and are skipped, as are
                        // other malformed ones.
                        URL addressUrl = new URL(cursor.getString(cursor.getColumnIndex(ProfileDatabase.COLUMN_ADDRESS)));
                        if (addressUrl.getHost().compareToIgnoreCase(serverHost) == 0) {
                            int profileId = cursor.getInt(cursor.getColumnIndex(ProfileDatabase.COLUMN_PROFILEID));
                            if (profileId != -1) {
                                profileIdList.add(profileId);
                            }
                        }
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return profileIdList;
    }

    public boolean isDeviceOSVersionSame(int deviceManagementId, String currentOsVersion) {
        // Starts out as "same". A missing row or an empty stored version also reports same; only a
        // non-empty stored version that differs ignoring case reports different.
        boolean bDeviceOSVersionSame = true;

        Cursor cursor = getDeviceManagementDetailsWithColumns(deviceManagementId,
                new String[]{COLUMN_DEVICE_OS_VERSION});

        try {
            if ((cursor.moveToFirst())) {

                String deviceOsVersion = cursor.getString(cursor
                        .getColumnIndex(COLUMN_DEVICE_OS_VERSION));

                Log.d("isDeviceOSVersionSame", "Current OS version: " + currentOsVersion + ", OS version in database: " + deviceOsVersion);


                if (!TextUtils.isEmpty(deviceOsVersion) &&
                        deviceOsVersion.compareToIgnoreCase(currentOsVersion) != 0) {
                    bDeviceOSVersionSame = false;
                }

            }


        } finally {
            cursor.close();
        }

        return bDeviceOSVersionSame;

    }

    public void updateDeviceOSVersion(int deviceManagementId, String deviceOsVersion) {
        StringBuilder queryStringBuilder = new StringBuilder(QUERY_STRING_BUILDER_INITIAL_SIZE);
        queryStringBuilder.append(COLUMN_DEVICE_MANAGEMENT_ID).append(" = ?");

        ContentValues values = new ContentValues();
        // Changes only the OS version column.
        values.put(COLUMN_DEVICE_OS_VERSION, deviceOsVersion);

        m_db.update(DEVICE_MANAGEMENT_TABLE, values, queryStringBuilder.toString(), new String[]{String
                .valueOf(deviceManagementId)});
    }

    public Cursor getMAMPackageCursor(long profileID) {
        // Returns all MAM_TABLE rows for the profile; the caller closes the cursor.
        String whereClause = "profileID = ?";
        Cursor c = m_db.query(MAM_TABLE, null, whereClause, new String[]{
                        String.valueOf(profileID)},
                null, null, null);

        return c;
    }

    public Cursor getMAMCursorInstalling() {
        // Returns installer rows from all profiles whose state is MAM_APP_INSTALLING.
        String whereClause = "maminstallState = ?";
        Cursor c = m_db.query(MAM_INSTALLER_TABLE, null, whereClause, new String[]{
                        String.valueOf(MAM_APP_INSTALLING)},
                null, null, null);

        return c;
    }

    public void deleteAppMAMInstallerEntry(String pkgName) {
        // Deletes the installer row for the package inside its own transaction.
        String whereClause = "mampkgname = ?";
        try {
            beginTransaction();

            m_db.delete(MAM_INSTALLER_TABLE, whereClause, new String[]{pkgName});

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }

    }

    public void setMAMAppLockState(int profileId, int lockReason) {

        ContentValues values = new ContentValues();
        // Sets LockedReason on every package of the profile at once, without a transaction.
        values.put("LockedReason", lockReason);

        String whereClause = "profileID= ?";
        m_db.update(MAM_TABLE, values, whereClause, new String[]{String.valueOf(profileId)});
    }

    public void setMAMAppLockedReason(String pkgName, int lockreason) {
        try {
            beginTransaction();
            ContentValues values = new ContentValues();
            // Sets LockedReason on a single package's row, inside a transaction.
            values.put("LockedReason", lockreason);

            String whereClause = "appPackageName= ?";
            m_db.update(MAM_TABLE, values, whereClause, new String[]{pkgName});

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void removePackageSignatures(String pkgName) {
        // Removes every signature row for the package from MAM_SIGNATURES_TABLE only;
        // MAM_INSTALLED_SIGNATURES_TABLE keeps its rows.
        String whereClause = COLUMN_MAM_PACKAGE + " = ?";
        try {
            beginTransaction();

            m_db.delete(MAM_SIGNATURES_TABLE, whereClause, new String[]{pkgName});

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void insertMAMAuthInfo(int profileId) {
        // Creates the profile's auth row with empty tokens, an unknown network location, no
        // gateway use, zeroed random numbers and the current time. INVALID_PROFILE_ID does
        // nothing, and an existing row makes the insert fail without an exception.
        if (profileId != INVALID_PROFILE_ID) {

            ContentValues values = new ContentValues();
            values.put(COLUMN_PROFILE_ID, profileId);
            values.put(ProfileDatabase.COLUMN_STOREFRONT_TOKEN, "");
            values.put(COLUMN_COOKIES, "");
            values.put(ProfileDatabase.COLUMN_URL_REWRITER, "");
            values.put(ProfileDatabase.COLUMN_NETWORK_LOCATION, NetworkLocation.Unknown.name());
            values.put(ProfileDatabase.COLUMN_USING_AG, 0);

            Calendar c = Calendar.getInstance();
            long ctime = c.getTimeInMillis();
            values.put(ProfileDatabase.COLUMN_UPDATE_TIME, ctime);

            values.put(ProfileDatabase.COLUMN_RANDOM_NUMBER, 0);
            values.put(ProfileDatabase.COLUMN_ENCRYPTED_RANDOM_NUMBER, 0);
            values.put(ProfileDatabase.COLUMN_OFFLINE_AUTH, 0);

            m_db.insert(ProfileDatabase.MAM_COOKIES_TABLE, null, values);
        }
    }

    public Cursor getMAMAuthInfoCursor(int profileId) {
        // Returns the profile's auth row; there is at most one because ProfileId is the key.
        String whereClause = "ProfileId = ?";
        Cursor cursor = m_db.query(MAM_COOKIES_TABLE, null, whereClause,
                new String[]{String.valueOf(profileId)}, null, null, null);
        return cursor;
    }

    public void setResourceAddress(int profileId, String url) {

        ContentValues values = new ContentValues();
        // Sets COLUMN_RESOURCE_ADDRESS on the stores row with this id.
        values.put(ProfileDatabase.COLUMN_RESOURCE_ADDRESS, url);

        String whereClause = "_id = ?";
        m_db.update(ProfileDatabase.STORES_TABLE, values, whereClause,
                new String[]{String.valueOf(profileId)});
    }

    public void clearMAMAuthInfo(int profileId) {

        ContentValues values = new ContentValues();
        // Clears tokens, cookies and the rewriter to NULL and resets the location and offline
        // flag, but keeps the random numbers, the update time and the gateway flag.
        values.putNull(ProfileDatabase.COLUMN_STOREFRONT_TOKEN);
        values.putNull(ProfileDatabase.COLUMN_COOKIES);
        values.putNull(ProfileDatabase.COLUMN_URL_REWRITER);
        values.put(ProfileDatabase.COLUMN_NETWORK_LOCATION, NetworkLocation.Unknown.name());
        values.put(ProfileDatabase.COLUMN_OFFLINE_AUTH, 0);

        String whereClause = "ProfileId = ?";
        m_db.update(ProfileDatabase.MAM_COOKIES_TABLE, values, whereClause,
                new String[]{String.valueOf(profileId)});
    }

	
    public void removeMAMApp(String pkgName) {

        // Deletes the package's MAM_TABLE row inside a transaction; its installer and signature
        // rows are not touched.
        String whereClause = COLUMN_MAM_PACKAGE + " = ?";
        try {
            beginTransaction();

            m_db.delete(MAM_TABLE, whereClause, new String[]{pkgName});

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }
    public void updateInstallStateMAM(Context context, int state, String pkgName) {
        ContentValues values = new ContentValues();
        // Sets the install state of one package's installer row inside a transaction; state is
        // expected to be one of the MAM_APP_* values.
        values.put(ProfileDatabase.COLUMN_MAM_INSTALLER_INSTALLSTATE, state);

        StringBuilder query = new StringBuilder(ProfileDatabase.COLUMN_MAM_INSTALLER_PACKAGE).append(" = ?");

        try {
            beginTransaction();

            m_db.update(MAM_INSTALLER_TABLE, values, query.toString(), new String[] {pkgName});

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public Cursor getAllBeaconsAllTypesForProfile(int profileId) {
        // Returns every beacon of the profile regardless of type; the caller closes the cursor.
        StringBuilder query = new StringBuilder(COLUMN_BEACON_PROFILEID).append(" = ?");
        return m_db.query(BEACONS_TABLE, null, query.toString(), new String[]{Integer.toString(profileId)},
                null, null, null);
    }
}
