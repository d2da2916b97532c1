/*
 * Builds, caches and persists a process-wide tunnel configuration for SDK app mode, taking the
 * gateway address from launch args or the enrollment config. Settings in the client properties
 * choose the VPN SDK mode and extend a default proxy exclusion list. loadInstance creates the
 * singleton once and stores it in secure storage. refreshTunnelConfiguration later overlays
 * settings derived from policy. Stored copies are rebuilt from JSON bytes through creator.
 */
package com.pelvaro.sdk.appcore.client;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.implementation.services.UserAgent;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CemTunnelConfiguration extends TunnelConfiguration {

    private static final Logger logger = Logger.getLogger("CEMTunnelConfig");
    /**
     * Unmodifiable, so getVpnExclusionListFromProperties copies it before appending.
     */
    private static final List<String> defaultExclusions = Collections.unmodifiableList(new ArrayList<String>( Arrays.asList("*.cloud.com")));

    /**
     * Null until the first loadInstance that finds an enrollment config.
     */
    static CemTunnelConfiguration instance = null;

    private CemTunnelConfiguration() {
    }

    public synchronized static CemTunnelConfiguration loadInstance(Context context) {

        // Later calls return the cached instance whatever context they pass.
        if (instance == null) {
            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(context);
            if (enrollmentConfig == null) {
                // Nothing is cached here, so the next call tries again.
                return null;
            }

            instance = new CemTunnelConfiguration();
            // Must be set before the call that builds vpnExclusionList, because
            // getVpnExclusionListFromProperties starts from this default list.
            instance.setDefaultProxyExclusionList(defaultExclusions);

            String gatewayHost = null;
            String gatewayAddress = null;

            // Determine the initial gateway host and gateway address from most initial source available.
            final MamSdkArgs args = MamSdkArgs.load(context);
            // A non-empty gateway URL in the launch args takes precedence over the enrollment
            // config's URL.
            if (args != null && args.gatewayConfiguration != null && !TextUtils.isEmpty(args.gatewayConfiguration.getGatewayUrl())) {
                gatewayAddress = args.gatewayConfiguration.getGatewayUrl();
            } else {
                gatewayAddress = enrollmentConfig.getAppcUrlString();
            }

            // Trim protocol-specific prefix from the URL if the protocol is hard-coded.
            if (gatewayAddress != null && gatewayAddress.length() > 0) {
                if (gatewayAddress.contains("https://")) {
                    gatewayHost = gatewayAddress.substring(8);
                } else if (gatewayAddress.contains("http://")) {
                    gatewayHost = gatewayAddress.substring(7);
                } else {
                    gatewayHost = gatewayAddress;
                }

                instance.setAgHost(gatewayHost);
                instance.setAgAddress(gatewayAddress);
            }

            instance.setUserAgent(UserAgent.getUserAgent(true));
            instance.setNsSplitTunnelMode(SplitTunnelRules.SplitTunnelMode.REVERSE);

            instance.setDebugEnabled(true);

            // Check server for validity of the certificates.
            instance.setTrustAllCerts(false);

            // A missing FIPS setting counts as false.
            boolean enableFIPSMode = (enrollmentConfig.getEnableFIPSMode() != null) ? enrollmentConfig.getEnableFIPSMode() : false;
            instance.setFipsMode(enableFIPSMode);

            instance.vpnSdkMode = instance.getVpnSdkModeFromProperties(enrollmentConfig.getClientProperties());

            List<String> vpnExclusionList = instance.getVpnExclusionListFromProperties(enrollmentConfig.getClientProperties());
            // Replaces the defaults with a list that holds the defaults plus the validated entries
            // from the client properties.
            instance.setProxyExclusionList(vpnExclusionList);
            // Persisted only when the instance is first created; later refreshes are not saved
            // here.
            SecureStorageAPI.getInstance().putJsonObject(context, KEY_TUNNEL_CONFIGURATION, instance, 0);
        }

        return instance;
    }

    // Constructs TunnelConfiguration from application configuration stored in a String instance
    @SuppressWarnings("unused")
    public CemTunnelConfiguration(String json) throws JSONException {
        super(json);
    }

    @Override
    public boolean isSDKAppMode(){
        return true;
    }

    @Override
    public void resetConfig() {
    }

    /**
     * Lets ExtJsonObject rebuild a stored instance from its serialized bytes.
     */
    public static final ExtJsonObject.IObjectCreator<CemTunnelConfiguration> creator = CemTunnelConfiguration::fromBytes;

    private static CemTunnelConfiguration fromBytes(byte[] bytes) throws JSONException, IOException {
        // The bytes are decoded with the platform default charset.
        return new CemTunnelConfiguration(new String(bytes));
    }

    @Override
    public List<String> getVpnExclusionListFromProperties(Map<String, String> clientProperties) {

        // With no properties, or no exclusion entry, the result is just the copied defaults.
        List<String> exclusionList = new ArrayList<String>(getDefaultProxyExclusionList());

        if (clientProperties != null) {
            exclusionList.addAll(validateDomainList(clientProperties.get("WORKSPACE_VPN_EXCLUSION_LIST")));
        }
        return exclusionList;
    }

    @Override
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> clientProperties) {

        // Stays APACHE_HTTP unless VPNSDK_MODE equals "androidnative" after trimming and
        // lower-casing; for example " AndroidNative " selects ANDROID_NATIVE.
        VpnSdkMode vpnSdkMode = VpnSdkMode.APACHE_HTTP;

        if (clientProperties != null) {
            // Use the native VPN SDK when the client properties request it.
            String saaSVpnSdkMode = clientProperties.get("VPNSDK_MODE");
            if (saaSVpnSdkMode != null && "androidnative".equals(saaSVpnSdkMode.toLowerCase().trim())) {
                vpnSdkMode = VpnSdkMode.ANDROID_NATIVE;
            }
        }

        return vpnSdkMode;
    }

    /**
     * Refresh the current contents of TunnelConfiguration
     */
    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException {
        logger.enter("refreshTunnelConfiguration");
        final Policies policy = ConfigAPI.getInstance().getPolicies(context);

        // With no policies, the earlier values stay as they were and the method still returns
        // this.
        if (policy != null) {
            setXmsBackgroundServices(PolicyHelper.getBackgroundServicesList(policy));
            setManagementMode(PolicyHelper.ManagementMode.SDKApp);
            setMvpnNetworkAccess(PolicyHelper.getMvpnNetworkAccess(policy));
            setXmsReverseExcludedDomainList(PolicyHelper.getMvpnExcludeDomains(policy));

        } else {
            logger.warning("Unable to get policies");
        }

        logger.exit("refreshTunnelConfiguration", toString());
        return this;
    }

}
