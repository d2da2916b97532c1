package com.pelvaro.client.pnagent.profiledata;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.AppLaunchParameters;
import com.pelvaro.client.pnagent.AsyncTaskLauncher;
import com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.security.SecretKeyDecryptor;
import com.pelvaro.client.smartcard.SmartcardContext;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The in-memory state of one account (profile) while the app works with it: the settings read
 * from the database through its ProfileProxy, the credentials the user gave, the store and gateway
 * sessions, and the operation that is waiting to resume. InMemoryProfileDataHandler keeps one
 * instance per profile row id.
 */
public class ProfileData {
    private static final String TAG = "ProfileData";

    private final int m_profileRowId;
    private ProfileProxy m_profileProxy;
    private boolean m_bReLoginRequired = false;

    /** StoreFront state: tokens, service addresses, gateway rewriting and network location. */
    public StorefrontInformation m_dsInfo = new StorefrontInformation();
    /** Access Gateway state: type, logon mode, the gateway object and its logon result. */
    public AccessGatewayInformation m_agInfo = new AccessGatewayInformation();

    public String m_serverAddress;
    public String m_defaultGateway;
    public String m_configXmlUrl;
    public IConfigXmlParser m_configXmlParser;
    public HttpClientHelper.IExtendedHttpClient m_httpClient;

    public String m_userName;
    public String m_domain;
    public char[] m_password;
    public char[] m_SecurityPasscode;
    public String m_currentRSAPin;

    public SmartcardContext m_scContext = new SmartcardContext();
    public SmartcardContext.SCVendor m_scVendor = SmartcardContext.SCVendor.SCVendor_null;

    public PnAgentState m_pnAgentState = PnAgentState.StateCreated;
    /** The launch that waits for initialization or logon to finish. */
    public AppLaunchParameters m_pendingAppParameters = new AppLaunchParameters();
    public int m_pendingSubscriptionAppRowId = -1;
    public String m_pendingSubscriptionType;
    public String m_pendingSubscriptionMode;
    public Intent m_launchAppShortcutIntent;
    public String m_uriStringForAppLaunch;
    public int m_shortcutCookie;

    public ProfileData(int profileRowId, ProfileProxy profileProxy) {
        m_profileRowId = profileRowId;
        m_profileProxy = profileProxy;
    }

    /**
     * Builds the profile's state from its proxy and the database: the account settings, the saved
     * password (decrypted), and the store tokens, gateway cookies, URL rewriter and network
     * location that an earlier logon stored.
     */
    public static ProfileData loadProfileFromDb(Context context, ProfileDatabase db, int profileRowId, ProfileProxy profileProxy)
            throws InvalidProfileException {
        if (profileProxy == null) {
            throw new InvalidProfileException("No account with ID = " + profileRowId + " found");
        }
        ProfileData profileData = new ProfileData(profileRowId, profileProxy);
        profileData.readSettings(profileProxy);
        profileData.m_agInfo.m_agType = profileProxy.getAgType();
        profileData.m_agInfo.m_agAuthMode = profileProxy.getAgAuthMode();
        profileData.m_shortcutCookie = profileProxy.getShortcutCookie();
        if (db != null) {
            profileData.m_password = readSavedPassword(context, db, profileRowId);
            profileData.m_dsInfo.initializeFromDb(db, profileRowId);
        }
        return profileData;
    }

    private void readSettings(ProfileProxy profileProxy) {
        m_serverAddress = profileProxy.getAddress();
        m_defaultGateway = profileProxy.getDefaultGatewayAddress();
        m_userName = profileProxy.getUsername();
        m_domain = profileProxy.getDomain();
    }

    private static char[] readSavedPassword(Context context, ProfileDatabase db, int profileRowId) {
        char[] password = null;
        Cursor cursor = db.getProfile(profileRowId);
        try {
            if (cursor.moveToFirst()) {
                byte[] cipherText = cursor.getBlob(cursor.getColumnIndex(ProfileDatabase.COLUMN_PASSWORD));
                int ivType = cursor.getInt(cursor.getColumnIndex(ProfileDatabase.COLUMN_PASSWORD_IV_TYPE));
                if (cipherText != null && cipherText.length > 0 && ivType != 0) {
                    byte[] plainText = SecretKeyDecryptor.createInstance(context, ivType).getPlainText(cipherText);
                    if (plainText != null) {
                        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plainText));
                        password = Arrays.copyOf(chars.array(), chars.limit());
                        Arrays.fill(chars.array(), '\0');
                        Arrays.fill(plainText, (byte) 0);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return password;
    }

    public int getProfileRowId() {
        return m_profileRowId;
    }

    public ProfileProxy getProfileProxy() {
        return m_profileProxy;
    }

    /**
     * Gives a profile held in memory the settings read again from the database. When the account
     * now points at another server or gateway, the sessions held belong to the old one, so a new
     * logon is required.
     */
    public void setProfileProxy(ProfileProxy profileProxy) {
        if (profileProxy != null
                && (!TextUtils.equals(m_serverAddress, profileProxy.getAddress())
                    || !TextUtils.equals(m_defaultGateway, profileProxy.getDefaultGatewayAddress()))) {
            m_bReLoginRequired = true;
            readSettings(profileProxy);
        }
        m_profileProxy = profileProxy;
    }

    public boolean isReLoginRequired() {
        return m_bReLoginRequired;
    }

    /** The startup initialization has given the profile its HTTP client. */
    public boolean isInitialized() {
        return m_httpClient != null;
    }

    /**
     * The profile holds a session: a store token, a gateway logon, or an application list
     * fetched with the user's credentials.
     */
    public boolean isLoggedIn() {
        boolean hasStoreToken = m_dsInfo.primaryToken != null && m_dsInfo.primaryToken.getToken() != null;
        return hasStoreToken || m_agInfo.m_authResult != null
                || m_pnAgentState == PnAgentState.StateDownloadedApplicationList;
    }

    /** The gateway logon allows a full VPN tunnel. */
    public boolean isVPNCapabale() {
        return m_agInfo.m_authResult != null && m_agInfo.m_authResult.vpnCapable();
    }

    /**
     * Drops the gateway cookies held for this profile, so the next request logs on to the gateway
     * again. The objects are replaced, not emptied, because a logout task may still be using them.
     */
    public void invalidateAGCookies() {
        m_agInfo.m_authResult = null;
        AGAuthenticationInfo oldInfo = m_dsInfo.agAuthInfo;
        AGAuthenticationInfo newInfo = new AGAuthenticationInfo();
        newInfo.bUsingAG = oldInfo.bUsingAG;
        newInfo.urlRewriter = oldInfo.urlRewriter;
        newInfo.m_bUseSmartcard = oldInfo.m_bUseSmartcard;
        newInfo.m_httpClient = oldInfo.m_httpClient;
        m_dsInfo.agAuthInfo = newInfo;
    }

    /** Also drops the gateway state that was stored for the managed apps. */
    public void invalidateAGCookies(ProfileDatabase db) {
        invalidateAGCookies();
        if (db != null) {
            db.clearMAMAuthInfo(m_profileRowId);
        }
    }

    /**
     * Ends the gateway session: the gateway is asked to log the session off in the background, and
     * its cookies are dropped here. The store token is kept.
     */
    public void clearAGSessionState(Context context, Handler handler) {
        if (m_agInfo.m_gateway != null && m_agInfo.m_authResult != null) {
            AsyncTaskLauncher.launchAgClearSessionStateTask(context, handler, m_agInfo.m_gateway, m_agInfo.m_authResult);
        }
        invalidateAGCookies();
    }

    /** Also drops the gateway state that was stored for the managed apps. */
    public void clearAGSessionState(Context context, ProfileDatabase db, Handler handler) {
        clearAGSessionState(context, handler);
        if (db != null) {
            db.clearMAMAuthInfo(m_profileRowId);
        }
    }

    /**
     * Called on log-off while the profile is still held: wipes the credentials the user gave and
     * drops the sessions and the operation that was waiting.
     */
    public void onProfileLoggedOff(ProfileDatabase db) {
        Log.d(TAG, "onProfileLoggedOff " + m_profileRowId);
        if (m_password != null) {
            Arrays.fill(m_password, '\0');
            m_password = null;
        }
        if (m_SecurityPasscode != null) {
            Arrays.fill(m_SecurityPasscode, '\0');
            m_SecurityPasscode = null;
        }
        m_currentRSAPin = null;
        m_dsInfo.clearTokens(db, m_profileRowId);
        invalidateAGCookies();
        m_httpClient = null;
        m_configXmlParser = null;
        m_pendingAppParameters = new AppLaunchParameters();
        m_pnAgentState = PnAgentState.StateCreated;
    }

    @Override
    public String toString() {
        return "ProfileData{rowId=" + m_profileRowId + ", state=" + m_pnAgentState + ", server=" + m_serverAddress
                + ", dsInfo=" + m_dsInfo + ", agInfo=" + m_agInfo + "}";
    }
}
