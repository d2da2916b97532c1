package com.pelvaro.sdk.appcore.mdx;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;
import com.pelvaro.sdk.apputils.model.Policies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tunnel of an app that SecureHub manages: it follows the MAM policies SecureHub gave the app.
 */
public class VpnTunnelConfiguration extends TunnelConfiguration {
    private static VpnTunnelConfiguration instance;
    private boolean loaded;

    private VpnTunnelConfiguration() {
    }

    public static synchronized VpnTunnelConfiguration getInstance(Context context) {
        if (instance == null) {
            instance = new VpnTunnelConfiguration();
            instance.setNsSplitTunnelMode(SplitTunnelRules.SplitTunnelMode.REVERSE);
        }
        return instance;
    }

    /** The policies from SecureHub have been read into this configuration. */
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isSecureHubTunnelConfig() {
        return true;
    }

    /** SecureHub, not the SDK inside the app, manages this tunnel. */
    @Override
    public boolean isSDKAppMode() {
        return false;
    }

    @Override
    public void resetConfig() {
        loaded = false;
    }

    /** Reads the gateway and network access from the policies SecureHub last gave. */
    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        Policies policies = SecureHubMamClient.getPolicies();
        if (policies != null) {
            String gateway = policies.getPolicyValue(Policies.POLICY_MVPN_GATEWAY_ADDRESS);
            if (gateway != null) {
                setAgAddress(gateway.contains("://") ? gateway : "https://" + gateway);
                setAgHost(gateway.replaceFirst("^https?://", ""));
            }
            setXmsBackgroundServices(PolicyHelper.getBackgroundServicesList(policies));
            setMvpnNetworkAccess(PolicyHelper.getMvpnNetworkAccess(policies));
            setXmsReverseExcludedDomainList(PolicyHelper.getMvpnExcludeDomains(policies));
            loaded = true;
        }
        return this;
    }

    @Override
    public List<String> getVpnExclusionListFromProperties(Map<String, String> clientProperties) {
        return getDefaultProxyExclusionList() == null ? new ArrayList<>() : new ArrayList<>(getDefaultProxyExclusionList());
    }

    /** The native VPN stack when the client property VPNSDK_MODE asks for it. */
    @Override
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> clientProperties) {
        String mode = clientProperties == null ? null : clientProperties.get("VPNSDK_MODE");
        return mode != null && "androidnative".equals(mode.trim().toLowerCase()) ? VpnSdkMode.ANDROID_NATIVE : VpnSdkMode.APACHE_HTTP;
    }
}
