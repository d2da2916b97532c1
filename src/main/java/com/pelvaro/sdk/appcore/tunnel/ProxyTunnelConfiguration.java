/*
 * Keeps the singleton tunnel configuration for SDK-mode apps, filled from app configuration data.
 * refreshTunnelConfiguration passes that data and the four tunnel policy keys to
 * IntuneHelper.createPolicies, then sets the gateway, background services, network access and
 * excluded domains through PolicyHelper. getInstance creates the instance once, in reverse split
 * tunnel mode. resetConfig clears the gateway and network access, so isWebSSO and isDirect read
 * false until the next refresh. The network stack is always APACHE_HTTP.
 */
package com.pelvaro.sdk.appcore.tunnel;

import android.content.Context;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;
import com.pelvaro.sdk.apputils.model.Policies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tunnel of an app that Intune manages: the gateway and network access come from the MAM
 * policies in Intune's app configuration.
 */
public class ProxyTunnelConfiguration extends TunnelConfiguration {
    /**
     * The policy keys handed to createPolicies together with the app configuration data.
     */
    private static final Set<String> TUNNEL_POLICY_KEYS = new HashSet<>(Arrays.asList(
            Policies.POLICY_BACKGROUND_SERVICES_LIST, Policies.POLICY_MAM_SDK_MVPN_NETWORK_ACCESS,
            Policies.POLICY_MVPN_EXCLUDE_DOMAINS, Policies.POLICY_MVPN_GATEWAY_ADDRESS));

    private static ProxyTunnelConfiguration instance;

    private ProxyTunnelConfiguration() {
    }

    public static synchronized ProxyTunnelConfiguration getInstance(Context context) {
        if (instance == null) {
            instance = new ProxyTunnelConfiguration();
            instance.setNsSplitTunnelMode(SplitTunnelRules.SplitTunnelMode.REVERSE);
        }
        return instance;
    }

    @Override
    public boolean isSDKAppMode() {
        return true;
    }

    @Override
    public void resetConfig() {
        // Leaves the list fields as they are; only the gateway and network access are cleared.
        setAgHost(null);
        setAgAddress(null);
        setMvpnNetworkAccess(null);
    }

    /** Reads the tunnel's policies from the Intune app configuration set last. */
    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
        Policies policies = IntuneHelper.createPolicies(TUNNEL_POLICY_KEYS, getAppConfigData());
        String gateway = policies.getPolicyValue(Policies.POLICY_MVPN_GATEWAY_ADDRESS);
        if (gateway != null) {
            setAgAddress(gateway.contains("://") ? gateway : "https://" + gateway);
            setAgHost(gateway.replaceFirst("^https?://", ""));
        }
        setXmsBackgroundServices(PolicyHelper.getBackgroundServicesList(policies));
        setMvpnNetworkAccess(PolicyHelper.getMvpnNetworkAccess(policies));
        setXmsReverseExcludedDomainList(PolicyHelper.getMvpnExcludeDomains(policies));
        return this;
    }

    @Override
    public List<String> getVpnExclusionListFromProperties(Map<String, String> clientProperties) {
        // Returns a copy, so callers can change it without touching the stored default;
        // clientProperties is not read.
        return getDefaultProxyExclusionList() == null ? new ArrayList<>() : new ArrayList<>(getDefaultProxyExclusionList());
    }

    @Override
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> clientProperties) {
        // Ignores clientProperties.
        return VpnSdkMode.APACHE_HTTP;
    }
}
