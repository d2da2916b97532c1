/*
 * String resource ids exposed as public static int fields. Five UpperA to UpperE and twenty-six A
 * to Z entries hold fixed integers; the rest copy ids from the generated R class by resource name.
 * The fields are not final, so readers get their current values at run time and any code may
 * reassign them.
 */
package app.resources4;

import com.pelvaro.Receiver.R;

/**
 * Declared abstract with only static fields, so it cannot be instantiated directly and serves as a
 * holder of static values.
 */
public abstract class StringIds
{
    /**
     * These are fixed integers, not R references, so they keep these exact values even if the
     * resource table is rebuilt and must be kept matching by hand. The Upper values rise with the
     * letter and all lie above stringIdZ.
     */
    public static int stringIdUpperA = 2132018567;
    public static int stringIdUpperB = 2132018732;
    public static int stringIdUpperC = 2132018733;
    public static int stringIdUpperD = 2132019239;
    public static int stringIdUpperE = 2132019352;
    /**
     * A to Z also rise with the letter, from stringIdA, the smallest fixed value in this class, to
     * stringIdZ.
     */
    public static int stringIdA = 2132017194;
    public static int stringIdB = 2132017196;
    public static int stringIdC = 2132017198;
    public static int stringIdD = 2132017200;
    public static int stringIdE = 2132017474;
    public static int stringIdF = 2132017579;
    public static int stringIdG = 2132017580;
    public static int stringIdH = 2132017623;
    public static int stringIdI = 2132017930;
    public static int stringIdJ = 2132017933;
    public static int stringIdK = 2132017934;
    public static int stringIdL = 2132017935;
    public static int stringIdM = 2132017937;
    public static int stringIdN = 2132017939;
    public static int stringIdO = 2132017940;
    public static int stringIdP = 2132017942;
    public static int stringIdQ = 2132017944;
    public static int stringIdR = 2132018118;
    public static int stringIdS = 2132018119;
    public static int stringIdT = 2132018207;
    public static int stringIdU = 2132018338;
    public static int stringIdV = 2132018342;
    public static int stringIdW = 2132018345;
    public static int stringIdX = 2132018367;
    public static int stringIdY = 2132018468;
    public static int stringIdZ = 2132018508;
    /**
     * From here on each field copies R.string of the same name, in case-insensitive alphabetical
     * order; renaming or deleting a string resource breaks compilation here.
     */
    public static int appLaunchFailed = R.string.appLaunchFailed;
    public static int battery_optimization_message = R.string.battery_optimization_message;
    public static int calraNiaBanner = R.string.calraNiaBanner;
    public static int cancel = R.string.cancel;
    public static int certificatePort = R.string.certificatePort;
    public static int certificateServer = R.string.certificateServer;
    public static int dialogMessage = R.string.dialogMessage;
    public static int dialogTitle = R.string.dialogTitle;
    /**
     * Alphabetical placement groups the six feature-prefixed resources together.
     */
    public static int featureAuthDomainRefresh = R.string.featureAuthDomainRefresh;
    public static int featureCloudMigration = R.string.featureCloudMigration;
    public static int featureKeepWebCache = R.string.featureKeepWebCache;
    public static int featureShield = R.string.featureShield;
    public static int featureShortTimeout = R.string.featureShortTimeout;
    public static int featureVpn = R.string.featureVpn;
    /**
     * Names with underscores, such as go_to_settings, are kept as they are because they must equal
     * the resource names in R.
     */
    public static int go_to_settings = R.string.go_to_settings;
    public static int launching = R.string.launching;
    public static int location_permission_message = R.string.location_permission_message;
    public static int location_permission_title = R.string.location_permission_title;
    public static int negativeButtonText = R.string.negativeButtonText;
    public static int neutralButtonText = R.string.neutralButtonText;
    public static int ok = R.string.ok;
    public static int pipExitMessage = R.string.pipExitMessage;
    public static int positiveButtonText = R.string.positiveButtonText;
    public static int serviceNotificationText = R.string.serviceNotificationText;
    /**
     * The store-prefixed fields sit together: three expiry strings, then three info strings, one
     * of them the WithDescription variant.
     */
    public static int storeExpiryButton = R.string.storeExpiryButton;
    public static int storeExpiryMessage = R.string.storeExpiryMessage;
    public static int storeExpiryTitle = R.string.storeExpiryTitle;
    public static int storeInfoMessage = R.string.storeInfoMessage;
    public static int storeInfoMessageWithDescription = R.string.storeInfoMessageWithDescription;
    public static int storeInfoTitle = R.string.storeInfoTitle;
    /**
     * The string-prefixed fields run from stringAddFavoriteMessage to stringSslConnectionFailed,
     * each referring to a resource with that exact name.
     */
    public static int stringAddFavoriteMessage = R.string.stringAddFavoriteMessage;
    public static int stringAddFavoriteTitle = R.string.stringAddFavoriteTitle;
    public static int stringCancel = R.string.stringCancel;
    public static int stringCannotGetSslInfo = R.string.stringCannotGetSslInfo;
    public static int stringCannotStartApp = R.string.stringCannotStartApp;
    public static int stringHdxAlreadyRunning = R.string.stringHdxAlreadyRunning;
    public static int stringIcaDownloadFailed = R.string.stringIcaDownloadFailed;
    public static int stringIcaFormatInvalid = R.string.stringIcaFormatInvalid;
    public static int stringIllegalSslPort = R.string.stringIllegalSslPort;
    public static int stringInitSslContextFailed = R.string.stringInitSslContextFailed;
    public static int stringIoExceptionWhenStart = R.string.stringIoExceptionWhenStart;
    public static int stringNegative = R.string.stringNegative;
    public static int stringNoDevices = R.string.stringNoDevices;
    public static int stringNotificationMessage = R.string.stringNotificationMessage;
    public static int stringPositive = R.string.stringPositive;
    public static int stringRemoveFavoriteMessage = R.string.stringRemoveFavoriteMessage;
    public static int stringRemoveFavoriteTitle = R.string.stringRemoveFavoriteTitle;
    public static int stringSelectHub = R.string.stringSelectHub;
    public static int stringSelectTitle = R.string.stringSelectTitle;
    public static int stringSslCertNotTrusted = R.string.stringSslCertNotTrusted;
    public static int stringSslConnectionFailed = R.string.stringSslConnectionFailed;
    /**
     * The last two entries close the alphabetical run.
     */
    public static int teamsNotInstalledMessage = R.string.teamsNotInstalledMessage;
    public static int teamsNotInstalledTitle = R.string.teamsNotInstalledTitle;
}
