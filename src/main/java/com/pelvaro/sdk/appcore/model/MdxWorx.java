/*
 * A static facade over a lazily created MamSdk that answers app requests for policies, crypto,
 * account data, tickets, dictionaries and tunneling checks. Nearly every entry point first calls
 * ensureInitialized, which builds the MamSdk only when a Context is available, so calls made with
 * a null Context work only after setMamSdk or an earlier call that passed a Context. Many calls
 * branch on the MAM client type: SECURE_HUB calls are forwarded to SecureHubMamClient, and other
 * types get an empty or default cursor, null, or false. Policy change events enter through
 * translatePolicyEvent and are sent as Messages to the Messengers registered per policy name in
 * POLICY_MESSENGERS.
 */
package com.pelvaro.sdk.appcore.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.dispatch.DeviceIdentity;
import com.pelvaro.sdk.appcore.dispatch.SdkDictionary;
import com.pelvaro.sdk.appcore.mdx.SecureHubMamClient;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Only static members; the private constructor at the end stops instantiation, so all state below
 * is shared process-wide through class fields.
 */
public class MdxWorx {
    public static final String ACCOUNT_TYPE_MDX = "MDX";
    public static final String COLUMN_ACCOUNT_AUTH_TYPE = "AccountAuthType";
    public static final String COLUMN_ACCOUNT_TYPE = "AccountType";
    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_KEY = "pinnedPublicKey";
    public static final String COLUMN_PINNING_REQUIRED = "pinningRequired";
    public static final String COLUMN_POLICIES_XML = "PoliciesXML";
    public static final String COLUMN_VAULT_STATUS = "VaultStatus";
    public static final String TYPE_UNKNOWN = "Unknown";

    private static final Logger LOGGER = Logger.getLogger("MdxWorx");

    // Policies that applications are not allowed to overwrite
    private static final Set<String> SECURE_POLICIES = new HashSet<>(Arrays.asList("MvpnNetworkAccess", "MamSdkMvpnNetworkAccess", "NetworkAccess", "MaxOfflinePeriod"));

    /**
     * Written by the refresh callbacks in getStaTicketBackground and read by that method after its
     * ConditionVariable opens.
     */
    private static String staTicket;

    /**
     * Set either by setMamSdk or lazily by ensureInitialized; a null value makes most entry points
     * return their failure value.
     */
    private static MamSdk mamSdk;

    /**
     * Monitor used by the dictionary read, edit, save and notify methods so their calls into the
     * shared dictionary run one at a time.
     */
    private static final Object DICTIONARY_LOCK;

    private static IMdxDictionary dictionary;

    /**
     * Matches any single apostrophe, double quote, '<', '>' or '&'; setUserAgent rejects an
     * interpolator that contains one anywhere, because it uses find() rather than matches().
     */
    private static Pattern illegalUserAgentPattern;

    /**
     * Maps a policy name to the Messengers that want its changes; every read and write
     * synchronizes on this map.
     */
    private static final Map<String, List<Messenger>> POLICY_MESSENGERS;

    /**
     * Cached reflective handle to the tunneling helper; it stays null while lookup fails, so each
     * isHostnameTunneled call retries the lookup until it succeeds.
     */
    private static Method willHostnameTunnelMethod = null;

    /**
     * Null until setUserAgent accepts a value; getUserAgent returns it as stored.
     */
    private static Pair<String, String> userAgent = null;

    static {
        DICTIONARY_LOCK = new Object();
        dictionary = new SdkDictionary();
        illegalUserAgentPattern = Pattern.compile("['\"<>&]");
        POLICY_MESSENGERS = new HashMap<>();
    }

    /**
     * Handles an initial event, where the "newValue" entry is a nested Bundle holding every policy
     * value. Each registered policy name gets a message with oldValue null and newValue taken from
     * that bundle, which is null if the policy is absent from it. Names nobody registered are
     * never sent.
     */
    private static void notifyInitialPolicies(Bundle bundle) {
        Bundle bundle2 = bundle.getBundle("newValue");
        Map<String, List<Messenger>> map = POLICY_MESSENGERS;
        synchronized (map) {
            for (String str : map.keySet()) {
                Bundle bundle3 = new Bundle();
                bundle3.putString("policyName", str);
                bundle3.putString("oldValue", null);
                bundle3.putString("newValue", bundle2.getString(str));
                sendPolicyChange(str, bundle3);
            }
        }
    }

    /**
     * Returns false without touching the dictionary when no MamSdk can be obtained; otherwise the
     * result comes from the dictionary store, called under DICTIONARY_LOCK.
     */
    public static boolean editDictionary(Context context, Object obj) {
        LOGGER.enter("editDictionary");
        boolean z = false;
        if (ensureInitialized(context)) {
            synchronized (DICTIONARY_LOCK) {
                z = dictionary.editDictionary(context, obj);
            }
        }
        LOGGER.exit("editDictionary", Boolean.valueOf(z));
        return z;
    }

    public static boolean editDictionary(Context context, String dictionaryContainer, Bundle editedDictionary) {
        return false;
    }

    /**
     * Handles a single-policy event: the incoming "name" becomes "policyName" in a fresh bundle,
     * and the old and new values are copied over, so receivers see the same keys as with initial
     * events.
     */
    private static void notifyPolicyChange(Bundle bundle) {
        String string = bundle.getString("name");
        Bundle bundle2 = new Bundle();
        bundle2.putString("policyName", string);
        bundle2.putString("oldValue", bundle.getString("oldValue"));
        bundle2.putString("newValue", bundle.getString("newValue"));
        Map<String, List<Messenger>> map = POLICY_MESSENGERS;
        // The map lock is held while sending, so registrations made meanwhile wait until every
        // Messenger has been sent the message.
        synchronized (map) {
            sendPolicyChange(string, bundle2);
        }
    }

    /**
     * Called only while POLICY_MESSENGERS is locked. Each registered Messenger gets its own
     * Message with what 0 and the shared bundle as data; a failed send is logged and the loop goes
     * on to the next Messenger.
     */
    private static void sendPolicyChange(String str, Bundle bundle) {
        List<Messenger> list = POLICY_MESSENGERS.get(str);
        if (list != null) {
            for (Messenger messenger : list) {
                Message obtain = Message.obtain();
                obtain.what = 0;
                obtain.setData(bundle);
                try {
                    messenger.send(obtain);
                } catch (Exception unused) {
                    LOGGER.warning("Exception trying to send policy change notification for " + str);
                }
            }
        }
    }

    /**
     * Same gating and locking as editDictionary: false when uninitialized, otherwise whatever the
     * dictionary store reports.
     */
    public static boolean saveDictionary(Context context, Object dictionaryContainer) {
        LOGGER.enter("saveDictionary");
        boolean z = false;
        if (ensureInitialized(context)) {
            synchronized (DICTIONARY_LOCK) {
                z = dictionary.saveDictionary(context, dictionaryContainer);
            }
        }
        LOGGER.exit("saveDictionary", Boolean.valueOf(z));
        return z;
    }

    public static boolean saveDictionary(Context context, String dictionaryContainer, Bundle policy) {
        return false;
    }

    /**
     * Returns its argument so the callbacks can set and pass the value along in one step; a null
     * argument clears the ticket.
     */
    static String setStaTicket(String str) {
        staTicket = str;
        return str;
    }

    /**
     * Needs MamSdk set up beforehand because it passes a null Context. An empty array means the
     * SDK was unavailable or the crypto layer threw a CryptoException.
     */
    public static byte[] PBDecrypt(byte[] encryptedData, byte[] salt, int iterCount, char[] passwordChars) {
        byte[] bArr = new byte[0];
        if (!ensureInitialized((Context) null)) {
            return bArr;
        }
        try {
            CryptoAPI cryptoAPI = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoAPI.CryptoType.CITRIX_CRYPTO);
            bArr = cryptoAPI.PBDecrypt(encryptedData, salt, iterCount, passwordChars);
        } catch (CryptoException e2) {
            LOGGER.critical("Failed to decrypt bytes", e2);
        }
        LOGGER.exit("PBDecrypt");
        return bArr;
    }

    /**
     * Mirrors PBDecrypt: a zero-length array comes back when initialization or encryption fails,
     * and the failure is logged as critical.
     */
    public static byte[] PBEncrypt(byte[] rawData, byte[] cryptHashKey, int iterCount, char[] passwordChars) {
        byte[] s = new byte[0];
        if (!ensureInitialized((Context) null)) {
            return s;
        }
        try {
            s = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoAPI.CryptoType.CITRIX_CRYPTO).PBEncrypt(rawData, cryptHashKey, iterCount, passwordChars);
        } catch (CryptoException e2) {
            LOGGER.critical("Failed to encrypt bytes", e2);
        }
        LOGGER.exit("PBEncrypt", s);
        return s;
    }

    /**
     * Only the SECURE_HUB client type can clear the cert cache; any other type is logged and
     * yields false, as does a failed initialization.
     */
    public static boolean clearCertCache(Context context, boolean dirScanRequired, boolean forceUpdate) {
        LOGGER.exit("clearCertCache");
        boolean z = false;
        if (ensureInitialized(context)) {
            MamState.MAMClientType mAMClientType = mamSdk.getMamClientType();
            if (mAMClientType == MamState.MAMClientType.SECURE_HUB) {
                z = SecureHubMamClient.clearCertCache(context, dirScanRequired, forceUpdate);
            } else {
                LOGGER.critical("API 'clearCertCache' is not supported by " + mAMClientType);
            }
        }
        return z;
    }

    /**
     * Returns false unless the SDK is available and the client type is SECURE_HUB, in which case
     * the SecureHubMamClient result is returned.
     */
    public static boolean createWorxHomeLogonNotification(Context context) {
        LOGGER.enter("createWorxHomeLogonNotification: context is " + (context == null ? "null" : "not null"));
        boolean z = false;
        if (ensureInitialized(context) && mamSdk.getMamClientType() == MamState.MAMClientType.SECURE_HUB) {
            z = SecureHubMamClient.createWorxHomeLogonNotification(context);
        }
        return z;
    }

    /**
     * Unlike the other dictionary calls, this one calls the store without taking DICTIONARY_LOCK.
     */
    public static boolean deleteDictionary(Context context, String dictionaryContainer) {
        LOGGER.enter("deleteDictionary", dictionaryContainer);
        boolean z = false;
        if (ensureInitialized(context)) {
            z = dictionary.deleteDictionary(context, dictionaryContainer);
        }
        LOGGER.exit("deleteDictionary", dictionaryContainer, Boolean.valueOf(z));
        return z;
    }

    public static int edpCheckCompliance(Context context) {
        return 0;
    }

    public static List<File> edpGetMigrationFileList(Context context) {
        return null;
    }

    public static int edpGetMigrationStatus() {
        return 0;
    }

    public static boolean edpMigrateFile(File f2) {
        return false;
    }

    public static void edpSetMigrationStatus(int status, int reason) {
    }

    /**
     * Fills the caller's array in place through CryptoAPI. The result is false when the SDK is
     * unavailable or a CryptoException occurs, so callers must check it before using the bytes.
     */
    public static boolean fillWithRandom(byte[] bytes) {
        boolean fillWithRandom;
        if (!ensureInitialized((Context) null)) {
            return false;
        }
        try {
            fillWithRandom = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoAPI.CryptoType.CITRIX_CRYPTO).fillWithRandom(bytes);
        } catch (CryptoException e2) {
            LOGGER.critical("Failed to get random bytes", e2);
            fillWithRandom = false;
        }
        LOGGER.exit("fillWithRandom", Boolean.valueOf(fillWithRandom));
        return fillWithRandom;
    }

    /**
     * Returns null when uninitialized. SECURE_HUB returns that client's account cursor. Any other
     * type gets a one-row cursor with columns AccountType and AccountAuthType: for example
     * MAM_SERVICES yields ("MDX", "Unknown") and UNKNOWN yields ("Unknown", "Unknown"). The exit
     * log records the account type chosen, which is "MDX" for SECURE_HUB.
     */
    public static Cursor getAccountInfo(Context context) {
        boolean a2 = ensureInitialized(context);
        Object obj = TYPE_UNKNOWN;
        Cursor cursor = null;
        if (a2) {
            MamState.MAMClientType mAMClientType = mamSdk.getMamClientType();
            obj = "MDX";
            if (mAMClientType == MamState.MAMClientType.SECURE_HUB) {
                LOGGER.enter("getAccountInfo");
                cursor = SecureHubMamClient.getAccountInfoCursor(context);
            } else {
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"AccountType", "AccountAuthType"});
                if (mAMClientType == MamState.MAMClientType.UNKNOWN) {
                    obj = TYPE_UNKNOWN;
                }
                matrixCursor.addRow(new Object[]{obj, TYPE_UNKNOWN});
                cursor = matrixCursor;
            }
        }
        LOGGER.exit("getAccountInfo", obj);
        return cursor;
    }

    public static boolean getClientCertForeground(Activity activity, int i2) {
        LOGGER.exit("getClientCertForeground");
        ensureInitialized((Context) activity);
        return false;
    }

    /**
     * Uses a null Context, so it returns null unless the SDK was initialized earlier; the stored
     * value is cast to String.
     */
    public static String getClientPropertyValueForKey(String key) {
        String str = null;
        if (ensureInitialized((Context) null)) {
            str = (String) mamSdk.getClientProperties().get(key);
        }
        LOGGER.exit("getClientPropertyValueForKey", key, str);
        return str;
    }

    /**
     * Only SECURE_HUB can supply the SAML token cursor; other client types and an uninitialized
     * SDK return null.
     */
    public static Cursor getDataSAMLTokenXMLImpl(Context context, String targetURLString) {
        Cursor cursor = null;
        if (ensureInitialized(context)) {
            MamState.MAMClientType mAMClientType = mamSdk.getMamClientType();
            if (mAMClientType == MamState.MAMClientType.SECURE_HUB) {
                cursor = SecureHubMamClient.getDataSAMLTokenXML(context, targetURLString);
            } else {
                LOGGER.critical("API 'getShareFileConnectorBackground' is not supported by " + mAMClientType);
            }
        }
        LOGGER.exit("getDataSAMLTokenXMLImpl", cursor);
        return cursor;
    }

    public static Cursor getEncryptionKey(Context context) {
        LOGGER.critical("API 'getEncryptionKey' is not supported by " + mamSdk.getMamClientType());
        return null;
    }

    public static HashMap<String, String> getFeatureFlags(Context context) {
        LOGGER.exit("getFeatureFlags, return = null");
        ensureInitialized(context);
        return null;
    }

    /**
     * Reads the identity store directly and skips ensureInitialized, so it can be called before
     * any SDK setup.
     */
    public static String getGeneratedCustomerId() {
        String customerId = DeviceIdentity.getCustomerId();
        LOGGER.exit("getGeneratedCustomerId", customerId);
        return customerId;
    }

    /**
     * The initialization attempt does not gate the result; the device id is read even if the SDK
     * could not be created.
     */
    public static String getGeneratedDeviceId(Context context) {
        ensureInitialized(context);
        String deviceId = DeviceIdentity.getDeviceId(context);
        LOGGER.exit("getGeneratedDeviceId", deviceId);
        return deviceId;
    }

    /**
     * Non-SECURE_HUB clients get an empty cursor that still has the PoliciesXML column, so callers
     * can look up the column without a null check; null is returned only when uninitialized.
     */
    public static Cursor getMDMPoliciesXML(Context context) {
        Cursor cursor = null;
        if (ensureInitialized(context)) {
            if (mamSdk.getMamClientType() == MamState.MAMClientType.SECURE_HUB) {
                cursor = SecureHubMamClient.getMdmPoliciesCursor(context);
            } else {
                LOGGER.critical("API 'getMDMPoliciesXML' is not supported by " + mamSdk.getMamClientType());
                cursor = new MatrixCursor(new String[]{COLUMN_POLICIES_XML});
            }
        }
        LOGGER.exit("getMDMPoliciesXML", cursor);
        return cursor;
    }

    /**
     * Turns the client type into a number: MAM_SERVICES gives 4, SECURE_HUB 2, the remaining named
     * case 3, and any other type gives 0. An SDK that cannot be set up also gives 0, and in that
     * case no exit log is written.
     */
    public static int getManagingAgent() {
        int i2 = 0;
        if (!ensureInitialized((Context) null)) {
            return 0;
        }
        switch (mamSdk.getMamClientType()) {
            case MAM_SERVICES:
                i2 = 4;
                break;
            case SECURE_HUB:
                i2 = 2;
                break;
            case INTUNE:
                i2 = 3;
                break;
            default:
                break;
        }
        LOGGER.exit("getManagingAgent", Integer.valueOf(i2));
        return i2;
    }

    /**
     * Like getMDMPoliciesXML, the fallback is an empty cursor with pinnedPublicKey and host
     * columns rather than null.
     */
    public static Cursor getPinnedPublicKeys(Context context, String hostname) {
        LOGGER.enter("getPinnedPublicKeys");
        Cursor cursor = null;
        if (ensureInitialized(context)) {
            if (mamSdk.getMamClientType() == MamState.MAMClientType.SECURE_HUB) {
                cursor = SecureHubMamClient.getPinnedPublicKeysCursor(context, hostname);
            } else {
                LOGGER.critical("API 'getPinnedPublicKeys' is not supported by " + mamSdk.getMamClientType());
                cursor = new MatrixCursor(new String[]{COLUMN_KEY, "host"});
            }
        }
        LOGGER.exit("getPinnedPublicKeys", cursor);
        return cursor;
    }

    /**
     * Returns null if the SDK is unavailable, otherwise the map taken from the SDK's current
     * Policies object.
     */
    public static HashMap<String, String> getPoliciesHashMap() {
        if (!ensureInitialized((Context) null)) {
            return null;
        }
        HashMap<String, String> policiesHashMap = mamSdk.getPolicies().getPoliciesHashMap();
        LOGGER.exit("getPoliciesHashMap", policiesHashMap);
        return policiesHashMap;
    }

    /**
     * Reads the raw policy XML bytes from ConfigAPI and decodes them with the platform default
     * charset; a null or zero-length array gives null rather than an empty string.
     */
    public static String getPoliciesXML() {
        String str;
        LOGGER.enter("getPoliciesXML");
        if (!ensureInitialized((Context) null)) {
            return null;
        }
        byte[] policiesXml = ConfigAPI.getInstance().getPolicies(MamSdk.getAppContext()).getPoliciesXml();
        if (policiesXml != null && policiesXml.length > 0) {
            str = new String(policiesXml);
        } else {
            str = null;
        }
        LOGGER.exit("getPoliciesXML", str);
        return str;
    }

    /**
     * Unlike most methods, the value is read from ConfigAPI whether or not initialization
     * succeeded; null results when no Policies object exists or the policy has no value.
     */
    public static String getPolicyValue(Context context, String policy) {
        String str;
        LOGGER.enter("getPolicyValue", policy);
        ensureInitialized(context);
        Policies policies = ConfigAPI.getInstance().getPolicies(context);
        if (policies != null) {
            str = policies.getPolicyValue(policy);
        } else {
            str = null;
        }
        LOGGER.exit("getPolicyValue", policy, str);
        return str;
    }

    /**
     * Returns the SECURE_HUB connector bundle, or null for any other client type or an
     * uninitialized SDK.
     */
    public static Bundle getShareFileConnectorBackground(Context context) {
        Bundle bundle = null;
        if (ensureInitialized(context)) {
            MamState.MAMClientType mAMClientType = mamSdk.getMamClientType();
            if (mAMClientType == MamState.MAMClientType.SECURE_HUB) {
                bundle = SecureHubMamClient.getShareFileConnectorBackground(context);
            } else {
                LOGGER.critical("API 'getShareFileConnectorBackground' is not supported by " + mAMClientType);
            }
        }
        LOGGER.exit("getSharefileConnectorBackground", bundle);
        return bundle;
    }

    /**
     * Starts the SECURE_HUB connector activity under the given requestCode; other client types
     * only log and return false.
     */
    public static boolean getShareFileConnectorForeground(Activity activity, int requestCode) {
        boolean z = false;
        if (ensureInitialized((Context) activity)) {
            MamState.MAMClientType mAMClientType = mamSdk.getMamClientType();
            if (mAMClientType == MamState.MAMClientType.SECURE_HUB) {
                z = SecureHubMamClient.startShareFileConnectorActivity(activity, requestCode);
            } else {
                LOGGER.critical("API 'getShareFileConnectorForeground' is not supported by " + mAMClientType);
            }
        }
        LOGGER.exit("getShareFileConnectorForeground", Boolean.valueOf(z));
        return z;
    }

    /**
     * Blocks the calling thread until the refresh callback opens the ConditionVariable; block()
     * has no timeout, so if the callback never fires the caller waits forever. The returned ticket
     * comes from the static staTicket field, which the callback sets.
     */
    public static String getStaTicketBackground(Context context) {
        LOGGER.enter("getStaTicketBackground");
        String str = null;
        if (ensureInitialized(context)) {
            final ConditionVariable done = new ConditionVariable();
            mamSdk.refreshSTATicket(context, null, new MamSdkCallback() {
                @Override
                public void onFailure(MamSdkResults result) {
                    MdxWorx.LOGGER.error("Refresh STA Ticket Failed!");
                    done.open();
                    MdxWorx.setStaTicket((String) null);
                }

                @Override
                public void onSuccess(MamSdkResults result) {
                    MdxWorx.LOGGER.info("Refresh STA Ticket Successful!");
                    // The ticket is stored before open() so that the woken thread reads the new
                    // value.
                    MdxWorx.setStaTicket(result.staTicket);
                    done.open();
                }
            });
            done.block();
            str = staTicket;
            // Only whether the SDK's own ticket is empty is logged, never its value.
            LOGGER.info("STA ticket:" + (TextUtils.isEmpty(mamSdk.getSTATicket()) ? "null" : "..."));
        }
        LOGGER.exit("getStaTicketBackground");
        return str;
    }

    /**
     * Returns whether the SDK started the ticket activity; the ticket itself arrives later, not in
     * this return value.
     */
    public static boolean getStaTicketForeground(Activity activity, final int requestCode) {
        LOGGER.enter("getStaTicketForeground");
        boolean z = false;
        if (ensureInitialized((Context) activity)) {
            z = mamSdk.startSTATicketActivityForResult(activity, requestCode);
        }
        LOGGER.exit("getStaTicketForeground");
        return z;
    }

    /**
     * Other client types get a one-row cursor holding the integer 2 under VaultStatus; null comes
     * back only when uninitialized.
     */
    public static Cursor getUEVaultStatus(Context context) {
        Cursor cursor = null;
        if (ensureInitialized(context)) {
            if (mamSdk.getMamClientType() == MamState.MAMClientType.SECURE_HUB) {
                cursor = SecureHubMamClient.getUeVaultCursor(context);
            } else {
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{COLUMN_VAULT_STATUS});
                cursor = matrixCursor;
                matrixCursor.addRow(new Object[]{2});
            }
        }
        LOGGER.exit("getUEVaultStatus");
        return cursor;
    }

    public static Pair<String, String> getUserAgent() {
        return userAgent;
    }

    /**
     * Null when no SDK is available; otherwise the name the SDK reports for this Context.
     */
    public static String getUserName(Context context) {
        String str;
        if (ensureInitialized(context)) {
            str = mamSdk.getUserName(context);
        } else {
            str = null;
        }
        LOGGER.exit("getUserName", str);
        return str;
    }

    /**
     * Reads the "SUPPORT_EMAIL" client property, so it carries the same need for prior
     * initialization as getClientPropertyValueForKey.
     */
    public static String getXMSupportEmailAddress() {
        String clientPropertyValueForKey = getClientPropertyValueForKey("SUPPORT_EMAIL");
        LOGGER.exit("getXMSupportEmailAddress", clientPropertyValueForKey);
        return clientPropertyValueForKey;
    }

    public static boolean hasRequiredKeys() {
        LOGGER.exit("hasRequiredKeys, return = true");
        return true;
    }

    /**
     * True only for SECURE_HUB when that client reports the cert available; the false argument is
     * passed as is.
     */
    public static boolean isAppCertAvailable(Context context) {
        boolean z;
        if (ensureInitialized(context)) {
            MamState.MAMClientType mAMClientType = mamSdk.getMamClientType();
            if (mAMClientType == MamState.MAMClientType.SECURE_HUB) {
                z = SecureHubMamClient.isAppCertAvailable(context, false);
            } else {
                LOGGER.critical("API 'clearCertCache' is not supported by " + mAMClientType);
                z = false;
            }
        } else {
            z = false;
        }
        LOGGER.exit("isAppCertAvailable", Boolean.valueOf(z));
        return z;
    }

    /**
     * For SECURE_HUB the client's cursor is moved to its first row to test it; if it is empty or
     * lacks the pinningRequired column, it is replaced by a one-row cursor holding "false". So a
     * usable SECURE_HUB cursor comes back already on row 0, while a fallback cursor sits before
     * its first row. Null is returned only when uninitialized.
     */
    public static Cursor isCertPinningRequired(Context context) {
        MatrixCursor matrixCursor;
        LOGGER.enter("isCertPinningRequired");
        Cursor cursor = null;
        if (ensureInitialized(context)) {
            if (mamSdk.getMamClientType() == MamState.MAMClientType.SECURE_HUB) {
                cursor = SecureHubMamClient.getPinningRequiredCursor(context);
                if (!cursor.moveToFirst() || cursor.getColumnIndex(COLUMN_PINNING_REQUIRED) < 0) {
                    LOGGER.info("Cert pinning requirement not found in " + mamSdk.getMamClientType() + ". Setting requirement to false.");
                    matrixCursor = new MatrixCursor(new String[]{COLUMN_PINNING_REQUIRED});
                    matrixCursor.addRow(new Object[]{"false"});
                    cursor = matrixCursor;
                }
            } else {
                LOGGER.warning("API 'isCertPinningRequired' is not supported by " + mamSdk.getMamClientType() + ". Setting requirement to false.");
                matrixCursor = new MatrixCursor(new String[]{COLUMN_PINNING_REQUIRED});
                matrixCursor.addRow(new Object[]{"false"});
                cursor = matrixCursor;
            }
        }
        LOGGER.exit("isCertPinningRequired", cursor);
        return cursor;
    }

    public static boolean isCryptoSupported() {
        LOGGER.exit("isCryptoSupported, return = true");
        return true;
    }

    public static boolean isEncryptionSupported() {
        LOGGER.exit("isEncryptionSupported, return = true");
        return true;
    }

    /**
     * Uses a null Context, so it returns false unless the SDK was created earlier.
     */
    public static boolean isManaged() {
        boolean z = false;
        if (ensureInitialized((Context) null)) {
            z = mamSdk.isManaged();
        }
        LOGGER.exit("isManaged", Boolean.valueOf(z));
        return z;
    }

    /**
     * Checks mamSdk directly instead of calling ensureInitialized, so it never starts the SDK. The
     * check is a case-sensitive exact match; for example, a wrapped app whose SDKModeControl is
     * missing or not "true" reads MvpnNetworkAccess, and it is enabled only if that value equals
     * "MvpnNetworkAccessTunneledWebSSO".
     */
    public static boolean isSBEnabled() {
        LOGGER.enter("isSBEnabled");
        boolean z = false;
        if (mamSdk != null) {
            boolean equals = "true".equals(getPolicyValue(MamSdk.getAppContext(), "SDKModeControl"));
            String policyName;
            // Wrapped apps use the MDX policy unless SDK mode is forced
            if (isWrapped() && !equals) {
                policyName = "MvpnNetworkAccess";
            } else {
                policyName = "MamSdkMvpnNetworkAccess";
            }
            z = "MvpnNetworkAccessTunneledWebSSO".equals(getPolicyValue(MamSdk.getAppContext(), policyName));
        }
        LOGGER.exit("isSBEnabled", Boolean.valueOf(z));
        return z;
    }

    /**
     * Both conditions must hold: the tunneling helper is queried only when isSBEnabled is true, so
     * the reflective lookup never runs when secure browse is off.
     */
    public static boolean isSecureBrowseEnabled(Context context, String targetURLString) {
        LOGGER.enter("isSecureBrowseEnabled", targetURLString);
        ensureInitialized(context);
        boolean tunneled = isSBEnabled() ? isHostnameTunneled(context, targetURLString) : false;
        LOGGER.exit("isSecureBrowseEnabled", Boolean.valueOf(tunneled));
        return tunneled;
    }

    public static boolean isSessionValid(Context context) {
        LOGGER.exit("isSessionValid, return = false");
        ensureInitialized(context);
        return false;
    }

    /**
     * Class.forName also runs the class's static initializer when the class is found.
     */
    public static boolean isWrapped() {
        boolean b2 = isClassAvailable("com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication");
        LOGGER.exit("isWrapped", Boolean.valueOf(b2));
        return b2;
    }

    /**
     * Like isSBEnabled, this never initializes the SDK; false unless an SDK already exists and its
     * type is SECURE_HUB.
     */
    public static boolean isXMMDMOnly() {
        MamSdk sdk = mamSdk;
        boolean z = false;
        if (sdk != null && sdk.getMamClientType() == MamState.MAMClientType.SECURE_HUB) {
            z = SecureHubMamClient.isXMMDMOnly();
        }
        LOGGER.exit("isXMMDMOnly", Boolean.valueOf(z));
        return z;
    }

    /**
     * Returns an empty array on an unavailable SDK or a CryptoException; the algorithm code is
     * passed to CryptoAPI unchanged.
     */
    public static byte[] performHash(int algorithm, byte[] dataToBeHashed) {
        byte[] bArr = new byte[0];
        if (!ensureInitialized((Context) null)) {
            return bArr;
        }
        try {
            CryptoAPI cryptoAPI = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoAPI.CryptoType.CITRIX_CRYPTO);
            bArr = cryptoAPI.performHash(algorithm, dataToBeHashed);
        } catch (CryptoException e2) {
            LOGGER.critical("Failed to get perform hashing", e2);
        }
        LOGGER.exit("performHash", bArr);
        return bArr;
    }

    /**
     * The returned object comes straight from the dictionary store, read under DICTIONARY_LOCK;
     * null means the SDK could not be set up or the store returned null.
     */
    public static Object readDictionary(Context context, String dictionaryContainer) {
        LOGGER.enter("readDictionary", dictionaryContainer);
        Object bundle = null;
        if (ensureInitialized(context)) {
            synchronized (DICTIONARY_LOCK) {
                bundle = dictionary.readDictionary(context, dictionaryContainer);
            }
        }
        LOGGER.exit("readDictionary", dictionaryContainer, bundle);
        return bundle;
    }

    /**
     * Asynchronous: the method returns before the refresh ends, and the outcome appears only in
     * the log, never to the caller.
     */
    public static void refreshPolicies(Context context) {
        LOGGER.enter("refreshPolicies");
        if (ensureInitialized(context)) {
            mamSdk.refreshPolicies(context, null, new MamSdkCallback() {
                @Override
                public void onFailure(MamSdkResults result) {
                    MdxWorx.LOGGER.info("Failed policy refresh", result.mamSdkException);
                }

                @Override
                public void onSuccess(MamSdkResults result) {
                    MdxWorx.LOGGER.info("Successful policy refresh");
                }
            });
        }
    }

    /**
     * Lets the SDK be supplied directly, so that later null-Context calls pass ensureInitialized;
     * passing null makes the next call that has a Context build a new instance.
     */
    public static void setMamSdk(MamSdk mamSdk) {
        MdxWorx.mamSdk = mamSdk;
    }

    /**
     * Parses the XML into the Policies object that ConfigAPI returns and writes that object back;
     * the write result is only logged.
     */
    public static void setPolicies(Context context, String policiesXML) {
        ensureInitialized(context);
        Policies policies = ConfigAPI.getInstance().getPolicies(context);
        policies.parse(policiesXML);
        boolean putPolicies = ConfigAPI.getInstance().putPolicies(context, policies);
        LOGGER.exit("setPolicies", Boolean.valueOf(putPolicies));
    }

    /**
     * Silently does nothing when the SDK is unavailable. Names in SECURE_POLICIES are rejected
     * before any write, by throwing the unchecked MAMServicesException, so nothing is stored for
     * them.
     */
    public static void setPolicy(String policyName, String newValue) {
        if (!ensureInitialized((Context) null)) {
            return;
        }
        Policies policies = ConfigAPI.getInstance().getPolicies(MamSdk.getAppContext());
        if (SECURE_POLICIES.contains(policyName)) {
            LOGGER.exit(policyName + " is a secure policy. Cannot set value");
            throw new MAMServicesException("Cannot set value for secure policy: " + policyName);
        }
        policies.setPolicyValue(policyName, newValue);
        boolean putPolicies = ConfigAPI.getInstance().putPolicies(MamSdk.getAppContext(), policies);
        LOGGER.exit("setPolicy", Boolean.valueOf(putPolicies));
    }

    /**
     * A null Messenger or a null or empty name is rejected with false. Registering the same
     * Messenger twice adds it twice, so it then gets two messages for each change.
     */
    public static boolean setPolicyChangeMessenger(String policyName, Messenger messenger) {
        boolean z;
        if (messenger != null && policyName != null && policyName.length() > 0) {
            Map<String, List<Messenger>> map = POLICY_MESSENGERS;
            synchronized (map) {
                List<Messenger> list = map.get(policyName);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(messenger);
                map.put(policyName, list);
                z = true;
            }
        } else {
            z = false;
        }
        LOGGER.exit("setPolicyChangeMessenger", policyName, Boolean.valueOf(z));
        return z;
    }

    /**
     * Only the interpolator is checked; the first value is stored as given, even null. For
     * example, "v2" is accepted, while "a<b" or null leaves any earlier pair unchanged and returns
     * false.
     */
    public static boolean setUserAgent(String userAgent, String interpolator) {
        LOGGER.enter("setUserAgent", userAgent, interpolator);
        if (interpolator != null && !illegalUserAgentPattern.matcher(interpolator).find()) {
            MdxWorx.userAgent = new Pair<>(userAgent, interpolator);
            return true;
        }
        LOGGER.error("Attempting to set null or illegal User Agent");
        return false;
    }

    public static boolean startNotifyDictionary(Context context, String dictionaryContainer, Messenger messenger) {
        LOGGER.enter("startNotifyDictionary", dictionaryContainer);
        if (ensureInitialized(context)) {
            synchronized (DICTIONARY_LOCK) {
                dictionary.startNotifyDictionary(context, dictionaryContainer, messenger);
            }
        }
        LOGGER.exit("startNotifyDictionary", dictionaryContainer, false);
        return false;
    }

    public static boolean startOnlineActivity(Activity activity) {
        LOGGER.exit("startOnlineActivity");
        ensureInitialized((Context) activity);
        return false;
    }

    public static boolean stopNotifyDictionary(Context context, String dictionaryContainer) {
        LOGGER.enter("stopNotifyDictionary", dictionaryContainer);
        boolean z = false;
        if (ensureInitialized(context)) {
            synchronized (DICTIONARY_LOCK) {
                z = dictionary.stopNotifyDictionary(context, dictionaryContainer);
            }
        }
        LOGGER.exit("stopNotifyDictionary", dictionaryContainer, Boolean.valueOf(z));
        return z;
    }

    /**
     * The URI path picks the event shape: a path containing "/initial/" means a bulk snapshot, and
     * any other path means a single named change.
     */
    public static void translatePolicyEvent(Uri uri, Bundle policyChangeEvent) {
        // Initial events carry all policy values in a nested bundle
        if (uri.getPath().contains("/initial/")) {
            notifyInitialPolicies(policyChangeEvent);
        } else {
            notifyPolicyChange(policyChangeEvent);
        }
    }

    /**
     * Presence check by name: false only for ClassNotFoundException.
     */
    protected static boolean isClassAvailable(String str) {
        try {
            Class.forName(str);
            return true;
        } catch (ClassNotFoundException unused) {
            return false;
        }
    }

    /**
     * Invokes the helper's static method reflectively, with a null receiver and the Context and
     * hostname as arguments. A missing class or method, or a failed invocation, all give false, so
     * callers cannot tell "not tunneled" apart from "helper unavailable".
     */
    static boolean isHostnameTunneled(Context context, String str) {
        ensureInitialized(context);
        if (willHostnameTunnelMethod == null) {
            try {
                willHostnameTunnelMethod = Class.forName("com.pelvaro.mvpn.mitm.ProxyHelper").getMethod("willHostNameTunnel", Context.class, String.class);
            } catch (ClassNotFoundException unused) {
                LOGGER.error("Failed to find Helper class from SDK.");
            } catch (NoSuchMethodException unused2) {
                LOGGER.error("Failed to find willHostnameTunnel method from SDK.");
            }
        }
        Method method = willHostnameTunnelMethod;
        if (method != null) {
            try {
                return ((Boolean) method.invoke(null, context, str)).booleanValue();
            } catch (IllegalAccessException unused3) {
                LOGGER.error("No permission to invoke willHostnameTunnel method from SDK.");
                return false;
            } catch (InvocationTargetException unused4) {
                LOGGER.error("Failed to invoke willHostnameTunnel method from SDK.");
                return false;
            }
        }
        return false;
    }

    public static void waitForSecureBrowse(Throwable arg0) {
        LOGGER.exit("waitForSecureBrowse");
    }

    /**
     * Synchronized on the class so that concurrent first calls create at most one MamSdk. With no
     * SDK and a null Context it only logs and returns false; a non-null Context triggers
     * MamSdk.initialize and then getInstance. The return value is whether an SDK exists
     * afterwards.
     */
    protected static synchronized boolean ensureInitialized(Context context) {
        if (mamSdk == null) {
            if (context != null) {
                LOGGER.info("Initializing MamSdk on behalf of the application", new Throwable());
                MamSdk.initialize(context);
                mamSdk = MamSdk.getInstance(context, null);
            } else {
                LOGGER.critical("SDK instance does not exist prior to making API call.  Missing invoke to 'getInstance'");
            }
        }
        return mamSdk != null;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private MdxWorx() {
    }
}
