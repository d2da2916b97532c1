/*
 * Translates authentication settings between the app's own types and those of the auth library,
 * and wraps several library types for use elsewhere in the client. Static converters map AuthType
 * to and from GatewayInfo.AuthenticationType, and to and from short names such as "Domain" or
 * "Anon". Another converter maps the store Beacon type to a BeaconInfo type. The only shared state
 * is the static name table, which authTypeFromString fills on its first call and reads afterwards.
 * The nested classes and interfaces forward constructors to library classes, hold request flags,
 * or delegate getters to a wrapped configuration object.
 */
package com.pelvaro.client.Receiver.params;

import citrix.auth.api.CallbackConfig;
import citrix.auth.api.CancellationToken;
import citrix.auth.api.CertificateValidator;
import citrix.auth.api.RequestParams;

import android.net.http.SslCertificate;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.repository.stores.Beacon;

import java.net.URL;
import java.security.cert.CertificateException;
import java.util.TreeMap;

import javax.net.ssl.X509TrustManager;

public class AMParams {

    /**
     * Keys compare case-insensitively, so "domain", "DOMAIN" and "Domain" find the same entry; the
     * map starts empty and is filled by authTypeFromString.
     */
    private static final TreeMap authTypeMap =
            new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * Converts an app AuthType to the gateway's type, one to one for the nine listed constants;
     * any other constant, such as UNKNOWN, stays NONE. A null argument throws NullPointerException
     * from the switch.
     */
    public static GatewayInfo.AuthenticationType toGatewayAuthType(AuthType authType) {
        GatewayInfo.AuthenticationType type = GatewayInfo.AuthenticationType.NONE;
        switch (authType) {
            case DOMAIN:
                type = GatewayInfo.AuthenticationType.DOMAIN;
                break;

            case DOMAIN_AND_RSA:
                type = GatewayInfo.AuthenticationType.DOMAIN_AND_RSA;
                break;

            case NONE:
                type = GatewayInfo.AuthenticationType.NONE;
                break;

            case RSA:
                type = GatewayInfo.AuthenticationType.RSA;
                break;

            case SMS:
                type = GatewayInfo.AuthenticationType.SMS;
                break;

            case GATEWAY_KNOWS:
                type = GatewayInfo.AuthenticationType.GATEWAY_KNOWS;
                break;
            case CERT:
                type = GatewayInfo.AuthenticationType.CERT;
                break;

            case CERT_AND_DOMAIN:
                type = GatewayInfo.AuthenticationType.CERT_AND_DOMAIN;
                break;

            case CERT_AND_RSA:
                type = GatewayInfo.AuthenticationType.CERT_AND_RSA;
                break;


        }

        return type;
    }

    /**
     * Inverse of toGatewayAuthType, except that unlisted gateway types become UNKNOWN instead of
     * NONE. Example: AuthType.UNKNOWN goes to NONE and comes back as AuthType.NONE, not UNKNOWN.
     */
    public static AuthType toAuthType(GatewayInfo.AuthenticationType type) {
        AuthType authType = AuthType.UNKNOWN;
        switch (type) {
            case DOMAIN:
                authType = AuthType.DOMAIN;
                break;

            case DOMAIN_AND_RSA:
                authType = AuthType.DOMAIN_AND_RSA;
                break;

            case NONE:
                authType = AuthType.NONE;
                break;

            case RSA:
                authType = AuthType.RSA;
                break;

            case SMS:
                authType = AuthType.SMS;
                break;

            case GATEWAY_KNOWS:
                authType = AuthType.GATEWAY_KNOWS;
                break;

            case CERT:
                authType = AuthType.CERT;
                break;

            case CERT_AND_DOMAIN:
                authType = AuthType.CERT_AND_DOMAIN;
                break;

            case CERT_AND_RSA:
                authType = AuthType.CERT_AND_RSA;
                break;
        }

        return authType;
    }

    /**
     * Maps a stored name to an AuthType, with lookup ignoring case; unknown names and "Anon" both
     * yield NONE. Example: "certandrsa" returns CERT_AND_RSA, while "Token" returns NONE.
     */
    public static AuthType authTypeFromString(String authTypeString) {

        // Filled on first use only; the isEmpty check keeps later calls from re-adding entries.
        if (authTypeMap.isEmpty()) {
            authTypeMap.put("Domain", AuthType.DOMAIN);
            authTypeMap.put("DomainAndRSA", AuthType.DOMAIN_AND_RSA);
            authTypeMap.put("Anon", AuthType.NONE);
            authTypeMap.put("RSA", AuthType.RSA);
            authTypeMap.put("SMS", AuthType.SMS);
            authTypeMap.put("GatewayKnows", AuthType.GATEWAY_KNOWS);
            authTypeMap.put("Cert", AuthType.CERT);
            authTypeMap.put("CertAndDomain", AuthType.CERT_AND_DOMAIN);
            authTypeMap.put("CertAndRSA", AuthType.CERT_AND_RSA);
        }

        if (authTypeMap.containsKey(authTypeString))
            return (AuthType) authTypeMap.get(authTypeString);
        else
            return AuthType.NONE;
    }

    public static String authTypeToString(AuthType authType) {
        // The default "Anon" covers NONE and every constant not listed below, such as UNKNOWN, so
        // every result is a name that authTypeFromString accepts.
        String authTypeString = "Anon";
        switch (authType) {
            case DOMAIN:
                authTypeString = "Domain";
                break;

            case DOMAIN_AND_RSA:
                authTypeString = "DomainAndRSA";
                break;

            case RSA:
                authTypeString = "RSA";
                break;

            case SMS:
                authTypeString = "SMS";
                break;

            case GATEWAY_KNOWS:
                authTypeString = "GatewayKnows";
                break;

            case CERT:
                authTypeString = "Cert";
                break;

            case CERT_AND_DOMAIN:
                authTypeString = "CertAndDomain";
                break;

            case CERT_AND_RSA:
                authTypeString = "CertAndRSA";
                break;
        }

        return authTypeString;
    }


    /**
     * Only INTERNAL maps to Internal; every other constant becomes External, so the initial null
     * is always replaced.
     */
    public static BeaconInfo.BeaconType toBeaconType(Beacon.BeaconType bt) {
        BeaconInfo.BeaconType beaconType = null;

        switch (bt) {
            case INTERNAL:
                beaconType = BeaconInfo.BeaconType.Internal;
                break;

            default:
                beaconType = BeaconInfo.BeaconType.External;
                break;
        }

        return beaconType;
    }

    public static class AMBeaconInfo extends BeaconInfo {
        /**
         * Forwards to BeaconInfo; any AuthManException from the superclass constructor reaches the
         * caller.
         */
        public AMBeaconInfo(BeaconType type, URL url) throws AuthManException {
            super(type, url);
        }
    }

    public static class AMGatewayParams extends GatewayInfo {
        /**
         * Forwards to GatewayInfo; a BadArgumentException from the superclass constructor reaches
         * the caller.
         */
        public AMGatewayParams(AMUrl url, AuthenticationType authType) throws BadArgumentException {
            super(url, authType);
        }
    }

    /**
     * Request options kept as plain fields with no validation. Certificate validation and redirect
     * following start enabled, the strings start null, and authRequired starts false.
     */
    public static class AMAuthFlags extends RequestParams {
        private boolean validateCertificate = true;
        private boolean followRedirects = true;
        private String storeId;
        private String nickname;
        private String cacheKey;
        private String requestId;
        private boolean authRequired;

        public String getStoreId() {
            return this.storeId;
        }

        public String getNickname() {
            return this.nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getCacheKey() {
            return this.cacheKey;
        }

        public void setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        public String getRequestId() {
            return this.requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public boolean isAuthRequired() {
            return this.authRequired;
        }

        public void setAuthRequired(boolean authRequired) {
            this.authRequired = authRequired;
        }

        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }

        public void setValidateCertificate(boolean validateCertificate) {
            this.validateCertificate = validateCertificate;
        }

        public void setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
        }

        public boolean isValidateCertificate() {
            return this.validateCertificate;
        }

        public boolean isFollowRedirects() {
            return this.followRedirects;
        }

    }

    /**
     * Declares no members of its own; all its behavior comes from AuthManRequestParams.
     */
    public static class AMRequestParams extends AuthManRequestParams {
    }

    public interface AMAuthListener extends CancellationToken {

    }

    public interface IServerCertValidator extends ServerCertValidator {
        /**
         * Reports a problem with the certificate for hostName by throwing CertificateException.
         */
        void validate(String hostName, SslCertificate certificate) throws CertificateException;

        String getAlias();
    }

    public interface AMCertificateHandler extends CertificateValidator {
        /**
         * Like IServerCertValidator, reports problems by throwing CertificateException, and also
         * exposes an X509TrustManager.
         */
        void verifyCertificate(String host, SslCertificate certificate) throws CertificateException;

        X509TrustManager getTrustManager();
    }


    /**
     * Read-only view over a CallbackConfig. Each getter queries the wrapped object on every call
     * instead of copying values, so results are whatever the config returns at call time.
     */
    public static class AMLoginParamsWrapper {

        private final CallbackConfig callbackConfig;

        public AMLoginParamsWrapper(CallbackConfig config) {
            callbackConfig = config;
        }

        public String getStoreId() {
            return callbackConfig.getStoreId();
        }

        public boolean isAllowUI() {
            return callbackConfig.isAllowUI();
        }

        @Override
        public String toString()
        {
            // Built from the live getters, so the text reflects the config at the moment of the
            // call.
            return "AMLoginParams{" +
                    "mStoreId='" + this.getStoreId() +
                    "', mAllowUI=" + this.isAllowUI() +
                    '}';
        }
    }

    /**
     * Holds a StoreConfiguration and exposes two of its values under different names.
     */
    public static class AMStoreConfig {

        private final StoreConfiguration storeConfiguration;

        public AMStoreConfig(StoreConfiguration config) {
            storeConfiguration = config;
        }

        public StoreConfiguration getStoreConfiguration() {
            return storeConfiguration;
        }

        public String getStoreId() {
            // Returns the configuration's debug name, not its getStoreId value.
            return storeConfiguration.getDebugName();
        }

        public String getStoreAddress() {
            // Returns StoreConfiguration.getStoreId, which this class names the store address.
            return storeConfiguration.getStoreId();
        }

        @Override
        public String toString() {
            // Relies on StoreConfiguration's own toString for the content.
            return "AMStoreConfig{" +
                    "mConfig=" + storeConfiguration +
                    '}';
        }
    }
}
