/*
 * Holds the tunnel's settings as mutable fields with getters and setters, and converts them to and
 * from JSON: the String constructor reads the same keys that toJSONObject writes, so a stored
 * configuration can be rebuilt. Subclasses supply the abstract parts: reloading settings in
 * refreshTunnelConfiguration, clearing them in resetConfig, and deriving the exclusion list and
 * network stack from client properties. getInstance hands back whichever subclass MamSdk holds.
 * Network access is kept as a string and read through isWebSSO and isDirect. splitTunnelRules and
 * appConfigData are set only at runtime and never appear in the JSON.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules.SplitTunnelMode;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Policies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The micro VPN tunnel's settings: the gateway, its session cookie, the split tunnel lists and the
 * TLS options. Each MAM client builds its own kind; it is kept in secure storage under
 * KEY_TUNNEL_CONFIGURATION.
 */
public abstract class TunnelConfiguration implements ExtJsonObject.IObjectWriter {
    public static final String KEY_TUNNEL_CONFIGURATION = "TunnelConfiguration";
    /**
     * Matches a lowercase domain: an optional leading "*.", then dot-separated labels of letters,
     * digits and inner hyphens, where no label starts or ends with a hyphen. "mail.example.com"
     * and "*.corp" match; "a..b", "-x.com" and "a.com." don't, since every dot must be followed by
     * a label.
     */
    private static final Pattern DOMAIN = Pattern.compile("(\\*\\.)?([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)*[a-z0-9]([a-z0-9-]*[a-z0-9])?");

    private String agHost;
    private String agAddress;
    private String userAgent;
    private String cookie;
    /**
     * isValidCookie treats a flagged cookie as invalid whatever its text.
     */
    private boolean cookieExpired;
    private long expiration;
    /**
     * Null unless set or read from JSON; both subclasses shown set REVERSE when their singleton is
     * created.
     */
    private SplitTunnelMode nsSplitTunnelMode;
    private List<String> tunnelExcludeDomainList;
    private List<String> tunnelExcludeIpList;
    private List<String> internalTunnelExcludeDomainList;
    private List<String> nsIntranetAppList;
    private List<String> nsIntranetIpList;
    private List<String> xmsReverseExcludedDomainList;
    private List<String> xmsBackgroundServices;
    private List<String> proxyExclusionList;
    private List<String> defaultProxyExclusionList;
    private String mvpnNetworkAccess;
    private PolicyHelper.ManagementMode managementMode;
    private boolean modeSwitching;
    private boolean fipsMode;
    private boolean trustAllCerts;
    private boolean debugEnabled;
    /**
     * Null when the key is missing from the JSON, and toJSONObject leaves the key out again for a
     * null map, so "absent" round-trips.
     */
    private HashMap<String, String> pinnedPublicKeys;
    private byte[] userAcceptedCertKeyStore;
    private String userAcceptedCertKeyStorePassword;
    /**
     * Runtime only and not serialized; ProxyTunnelConfiguration builds its policies from it.
     */
    private List<Map<String, String>> appConfigData;
    /**
     * Runtime only and not serialized, so a configuration rebuilt from JSON has none until it is
     * set.
     */
    private SplitTunnelRules splitTunnelRules;
    /**
     * Protected, so subclasses may assign it directly as well as through setVpnSdkMode.
     */
    protected VpnSdkMode vpnSdkMode;

    protected TunnelConfiguration() {
    }

    /**
     * Reverses toJSONObject. Missing strings become null, and missing booleans and expiration take
     * the opt defaults false and 0. The enum fields are read only when their key exists; a stored
     * name that isn't a constant makes valueOf throw IllegalArgumentException rather than
     * JSONException.
     */
    protected TunnelConfiguration(String json) throws JSONException {
        ExtJsonObject o = new ExtJsonObject(json);
        agHost = o.optString("agHost", null);
        agAddress = o.optString("agAddress", null);
        userAgent = o.optString("userAgent", null);
        cookie = o.optString("cookie", null);
        cookieExpired = o.optBoolean("cookieExpired");
        expiration = o.optLong("expiration");
        // toJSONObject puts null for an unset mode, and JSONObject.put with a null value removes
        // the key, so an unset mode comes back absent and stays null here.
        nsSplitTunnelMode = o.has("nsSplitTunnelMode") ? SplitTunnelMode.fromString(o.optString("nsSplitTunnelMode")) : null;
        tunnelExcludeDomainList = o.optArrayListString("tunnelExcludeDomainList");
        tunnelExcludeIpList = o.optArrayListString("tunnelExcludeIpList");
        internalTunnelExcludeDomainList = o.optArrayListString("internalTunnelExcludeDomainList");
        nsIntranetAppList = o.optArrayListString("nsIntranetAppList");
        nsIntranetIpList = o.optArrayListString("nsIntranetIpList");
        xmsReverseExcludedDomainList = o.optArrayListString("xmsReverseExcludedDomainList");
        xmsBackgroundServices = o.optArrayListString("xmsBackgroundServices");
        proxyExclusionList = o.optArrayListString("proxyExclusionList");
        defaultProxyExclusionList = o.optArrayListString("defaultProxyExclusionList");
        mvpnNetworkAccess = o.optString("mvpnNetworkAccess", null);
        managementMode = o.has("managementMode") ? PolicyHelper.ManagementMode.valueOf(o.optString("managementMode")) : null;
        modeSwitching = o.optBoolean("modeSwitching");
        fipsMode = o.optBoolean("fipsMode");
        trustAllCerts = o.optBoolean("trustAllCerts");
        debugEnabled = o.optBoolean("debugEnabled");
        pinnedPublicKeys = o.has("pinnedPublicKeys") ? o.optHashMapStringString("pinnedPublicKeys") : null;
        userAcceptedCertKeyStore = o.optByteArray("userAcceptedCertKeyStore");
        userAcceptedCertKeyStorePassword = o.optString("userAcceptedCertKeyStorePassword", null);
        vpnSdkMode = o.has("vpnSdkMode") ? VpnSdkMode.valueOf(o.optString("vpnSdkMode")) : null;
    }

    /** The configuration of the MAM client that manages this app. */
    public static TunnelConfiguration getInstance(Context context) {
        // Passes null as MamSdk.getInstance's second argument; the concrete type returned depends
        // on the configuration MamSdk holds.
        return MamSdk.getInstance(context, null).getTunnelConfiguration();
    }

    public abstract boolean isSDKAppMode();

    public abstract void resetConfig();

    public abstract TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException;

    public abstract List<String> getVpnExclusionListFromProperties(Map<String, String> clientProperties);

    public abstract VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> clientProperties);

    /** The well-formed domain names (a leading "*." allowed) of a comma-separated list. */
    protected static List<String> validateDomainList(String domains) {
        List<String> valid = new ArrayList<>();
        if (domains != null) {
            for (String domain : domains.split(",")) {
                String name = domain.trim().toLowerCase(Locale.ROOT);
                if (DOMAIN.matcher(name).matches()) {
                    valid.add(name);
                }
            }
        }
        return valid;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject o = new ExtJsonObject();
        o.put("agHost", agHost);
        o.put("agAddress", agAddress);
        o.put("userAgent", userAgent);
        o.put("cookie", cookie);
        o.put("cookieExpired", cookieExpired);
        o.put("expiration", expiration);
        o.put("nsSplitTunnelMode", nsSplitTunnelMode == null ? null : nsSplitTunnelMode.name());
        o.putListString("tunnelExcludeDomainList", tunnelExcludeDomainList);
        o.putListString("tunnelExcludeIpList", tunnelExcludeIpList);
        o.putListString("internalTunnelExcludeDomainList", internalTunnelExcludeDomainList);
        o.putListString("nsIntranetAppList", nsIntranetAppList);
        o.putListString("nsIntranetIpList", nsIntranetIpList);
        o.putListString("xmsReverseExcludedDomainList", xmsReverseExcludedDomainList);
        o.putListString("xmsBackgroundServices", xmsBackgroundServices);
        o.putListString("proxyExclusionList", proxyExclusionList);
        o.putListString("defaultProxyExclusionList", defaultProxyExclusionList);
        o.put("mvpnNetworkAccess", mvpnNetworkAccess);
        o.put("managementMode", managementMode == null ? null : managementMode.name());
        o.put("modeSwitching", modeSwitching);
        o.put("fipsMode", fipsMode);
        o.put("trustAllCerts", trustAllCerts);
        o.put("debugEnabled", debugEnabled);
        if (pinnedPublicKeys != null) {
            o.putHashMapStringString("pinnedPublicKeys", pinnedPublicKeys);
        }
        o.put("userAcceptedCertKeyStore", userAcceptedCertKeyStore);
        o.put("userAcceptedCertKeyStorePassword", userAcceptedCertKeyStorePassword);
        o.put("vpnSdkMode", vpnSdkMode == null ? null : vpnSdkMode.name());
        return o;
    }

    /** The gateway URL the tunnel's session runs through. */
    public String getUrl() {
        // The full gateway URL with its scheme, unlike agHost.
        return agAddress;
    }

    public String getAgHost() {
        return agHost;
    }

    public void setAgHost(String agHost) {
        this.agHost = agHost;
    }

    public String getAgAddress() {
        return agAddress;
    }

    public void setAgAddress(String agAddress) {
        this.agAddress = agAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getCookie() {
        return cookie;
    }

    public boolean isCookieExpired() {
        return cookieExpired;
    }

    public void setCookieExpired(boolean cookieExpired) {
        this.cookieExpired = cookieExpired;
    }

    public boolean isValidCookie() {
        // Valid only when the cookie is non-null, non-empty and not flagged expired; expiration is
        // not consulted.
        return cookie != null && !cookie.isEmpty() && !cookieExpired;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public SplitTunnelMode getNsSplitTunnelMode() {
        return nsSplitTunnelMode;
    }

    public void setNsSplitTunnelMode(SplitTunnelMode nsSplitTunnelMode) {
        this.nsSplitTunnelMode = nsSplitTunnelMode;
    }

    public SplitTunnelRules getSplitTunnelRules() {
        return splitTunnelRules;
    }

    public void setSplitTunnelRules(SplitTunnelRules splitTunnelRules) {
        this.splitTunnelRules = splitTunnelRules;
    }

    public List<String> getTunnelExcludeDomainList() {
        return tunnelExcludeDomainList;
    }

    public void setTunnelExcludeDomainList(List<String> tunnelExcludeDomainList) {
        this.tunnelExcludeDomainList = tunnelExcludeDomainList;
    }

    public List<String> getTunnelExcludeIpList() {
        return tunnelExcludeIpList;
    }

    public List<String> getInternalTunnelExcludeDomainList() {
        return internalTunnelExcludeDomainList;
    }

    public List<String> getNsIntranetAppList() {
        return nsIntranetAppList;
    }

    public List<String> getNsIntranetIpList() {
        return nsIntranetIpList;
    }

    public List<String> getXmsReverseExcludedDomainList() {
        return xmsReverseExcludedDomainList;
    }

    public void setXmsReverseExcludedDomainList(List<String> xmsReverseExcludedDomainList) {
        this.xmsReverseExcludedDomainList = xmsReverseExcludedDomainList;
    }

    public List<String> getXmsBackgroundServices() {
        return xmsBackgroundServices;
    }

    public void setXmsBackgroundServices(List<String> xmsBackgroundServices) {
        this.xmsBackgroundServices = xmsBackgroundServices;
    }

    public void setProxyExclusionList(List<String> proxyExclusionList) {
        this.proxyExclusionList = proxyExclusionList;
    }

    public List<String> getDefaultProxyExclusionList() {
        return defaultProxyExclusionList;
    }

    public void setDefaultProxyExclusionList(List<String> defaultProxyExclusionList) {
        this.defaultProxyExclusionList = defaultProxyExclusionList;
    }

    public void setMvpnNetworkAccess(String mvpnNetworkAccess) {
        this.mvpnNetworkAccess = mvpnNetworkAccess;
    }

    /** Web traffic is tunneled with single sign-on through the gateway. */
    public boolean isWebSSO() {
        // An exact string comparison, so a null value (never refreshed, or after a reset) gives
        // false here and in isDirect; both can be false at once.
        return Policies.VALUE_NETWORK_ACCESS_TUNNELED_WEB_SSO.equals(mvpnNetworkAccess);
    }

    /** Traffic goes straight to its hosts, untunneled. */
    public boolean isDirect() {
        return Policies.VALUE_NETWORK_ACCESS_UNRESTRICTED.equals(mvpnNetworkAccess);
    }

    public boolean isModeSwitching() {
        return modeSwitching;
    }

    public void setManagementMode(PolicyHelper.ManagementMode managementMode) {
        this.managementMode = managementMode;
    }

    /** The configuration comes from the SecureHub app rather than from the SDK itself. */
    public boolean isSecureHubTunnelConfig() {
        // Base default; VpnTunnelConfiguration overrides it to return true.
        return false;
    }

    public boolean isFipsMode() {
        return fipsMode;
    }

    public void setFipsMode(boolean fipsMode) {
        this.fipsMode = fipsMode;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public HashMap<String, String> getPinnedPublicKeys() {
        return pinnedPublicKeys;
    }

    public byte[] getUserAcceptedCertKeyStore() {
        return userAcceptedCertKeyStore;
    }

    public char[] getUserAcceptedCertKeyStorePassword() {
        // Builds a new char array on each call from the stored String; null when no password is
        // stored.
        return userAcceptedCertKeyStorePassword == null ? null : userAcceptedCertKeyStorePassword.toCharArray();
    }

    public void setAppConfigData(List<Map<String, String>> appConfigData) {
        this.appConfigData = appConfigData;
    }

    public List<Map<String, String>> getAppConfigData() {
        return appConfigData;
    }

    public VpnSdkMode getVpnSdkMode() {
        return vpnSdkMode;
    }

    public void setVpnSdkMode(VpnSdkMode vpnSdkMode) {
        this.vpnSdkMode = vpnSdkMode;
    }

    @Override
    public String toString() {
        // Shows only four fields and leaves out the cookie, key store and password.
        return getClass().getSimpleName() + "{agHost=" + agHost + ", splitTunnelMode=" + nsSplitTunnelMode
                + ", networkAccess=" + mvpnNetworkAccess + ", expiration=" + expiration + "}";
    }
}
