package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;

import kotlin.Triple;

/**
 * Operations the workspace layer may ask of the host: store and account setup, auth tokens,
 * certificates, sessions and resource lookups.
 */
public interface WorkspaceBridge {
    void selectStore(String storeId);

    void setPreference(String key, String value);

    void notifyUser(String message);

    void reconnect();

    void sendMessage(String messageType, String content);

    void removeStore(String storeId);

    void handleResponse(Triple triple);

    void setAuthToken(String tenantUrl, String authToken);

    void setStoreUrl(String storeId, String storeUrl);

    void setLanguage(String language);

    /**
     * The certificate arrives as a base64 string, optionally protected by passPhrase.
     */
    void installCertificate(String caName, String base64Cert, String passPhrase, String tenantId);

    void deleteResource(String coldstart);

    XMAdapter.InstallAppResult installApp(String applicationId, String resourceId);

    void updateAccount(String ngsClaims, String tenantId, String userName);

    void clearSession();

    void addStoreAccount(String storeId, String storeName, String tenantUrl);

    void refreshResources();

    void subscribeEvent(String resourceListManager, String tenantId, String authToken);

    boolean isLoggedIn();

    void setConfigValue(String enable3DProObject, String enableH264Codec, boolean enabled);

    void startSession();

    void registerStore(String storeUrl, String homeStoreUrl, String firebaseToken, String tenantId, String planType, String ngsClaims);

    void stopService();

    void openUrl(String url);

    /**
     * The reason travels with the logoff so the receiver can act on why the session ended.
     */
    void logoff(String logoff, JavaScriptService.LogoffReason logoffReason);

    void saveCredentials(String username, String password);

    void clearCache();

    String getServerUrl();

    String getResourceName(String originalId);

    boolean isSessionActive();

    String getStoreName(String id);

    String getAppName(String id);

    String getStoreUrl();

    void endSession();

    void openResource(String resourceType, String resourceName);

    String getDeviceId();
}
