package com.pelvaro.sdk.mamservices.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What enrolling this device with the MAM server gave: the device's identity, the server's end
 * points and client properties, and the apps published to it. Kept in secure storage.
 */
public class EnrollmentConfig implements ExtJsonObject.IObjectWriter {
    private static final String KEY = "EnrollmentConfig";
    /** The client property that gives the address of the server's store. */
    private static final String STORE_URL_PROPERTY = "CITRIX_STORE_URL";
    public static final ExtJsonObject.IObjectCreator<EnrollmentConfig> CREATOR = bytes -> new EnrollmentConfig(new ExtJsonObject(new String(bytes)));

    private String deviceId;
    private String deviceToken;
    private String deviceName;
    private String serverFQDN;
    private String mamClientName;
    private String appcUrlString;
    private String athenaAuthDomain;
    private String oidcDiscoveryEndpoint;
    private String oidcAthenaClientId;
    private Boolean enableFIPSMode;
    private URL citrixStoreURL;
    private URL endPointServicesUrl;
    private URL deviceRegistrationUrl;
    private URL deviceDeregistrationUrl;
    private HashMap<String, String> clientProperties = new HashMap<>();
    private HashMap<String, URL> endpoints = new HashMap<>();
    private List<Resource> resources;
    private long resourcesAcquiredTime;

    public EnrollmentConfig() {
    }

    private EnrollmentConfig(ExtJsonObject json) throws MalformedURLException {
        deviceId = json.optString("deviceId", null);
        deviceToken = json.optString("deviceToken", null);
        deviceName = json.optString("deviceName", null);
        serverFQDN = json.optString("serverFQDN", null);
        mamClientName = json.optString("mamClientName", null);
        appcUrlString = json.optString("appcUrlString", null);
        athenaAuthDomain = json.optString("athenaAuthDomain", null);
        oidcDiscoveryEndpoint = json.optString("oidcDiscoveryEndpoint", null);
        oidcAthenaClientId = json.optString("oidcAthenaClientId", null);
        enableFIPSMode = json.has("enableFIPSMode") ? json.optBoolean("enableFIPSMode") : null;
        citrixStoreURL = json.optURL("citrixStoreURL");
        endPointServicesUrl = json.optURL("endPointServicesUrl");
        deviceRegistrationUrl = json.optURL("deviceRegistrationUrl");
        deviceDeregistrationUrl = json.optURL("deviceDeregistrationUrl");
        HashMap<String, String> properties = json.optHashMapStringString("clientProperties");
        if (properties != null) {
            clientProperties = properties;
        }
        HashMap<String, String> urls = json.optHashMapStringString("endpoints");
        if (urls != null) {
            for (Map.Entry<String, String> each : urls.entrySet()) {
                endpoints.put(each.getKey(), new URL(each.getValue()));
            }
        }
        resources = json.optListOfResources("resources");
        resourcesAcquiredTime = json.optLong("resourcesAcquiredTime");
    }

    /** The stored configuration, or null when this device never enrolled. */
    public static EnrollmentConfig load(Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, KEY, 0);
    }

    public static void delete(Context context) {
        SecureStorageAPI.getInstance().deleteData(context, KEY, 0);
    }

    public boolean save(Context context) {
        return SecureStorageAPI.getInstance().putJsonObject(context, KEY, this, 0);
    }

    /** The device left the server: what enrolling gave no longer holds; the server and token stay. */
    public void onUnenroll() {
        deviceId = null;
        deviceName = null;
        mamClientName = null;
        endpoints.clear();
        resources = null;
        resourcesAcquiredTime = 0;
    }

    @Override
    public JSONObject toJSONObject() throws IOException, JSONException {
        ExtJsonObject json = new ExtJsonObject();
        json.put("deviceId", deviceId);
        json.put("deviceToken", deviceToken);
        json.put("deviceName", deviceName);
        json.put("serverFQDN", serverFQDN);
        json.put("mamClientName", mamClientName);
        json.put("appcUrlString", appcUrlString);
        json.put("athenaAuthDomain", athenaAuthDomain);
        json.put("oidcDiscoveryEndpoint", oidcDiscoveryEndpoint);
        json.put("oidcAthenaClientId", oidcAthenaClientId);
        json.put("enableFIPSMode", enableFIPSMode);
        json.putUrl("citrixStoreURL", citrixStoreURL);
        json.putUrl("endPointServicesUrl", endPointServicesUrl);
        json.putUrl("deviceRegistrationUrl", deviceRegistrationUrl);
        json.putUrl("deviceDeregistrationUrl", deviceDeregistrationUrl);
        json.putHashMapStringString("clientProperties", clientProperties);
        HashMap<String, String> urls = new HashMap<>();
        for (Map.Entry<String, URL> each : endpoints.entrySet()) {
            urls.put(each.getKey(), each.getValue().toString());
        }
        json.putHashMapStringString("endpoints", urls);
        json.putListOfResources("resources", resources);
        json.put("resourcesAcquiredTime", resourcesAcquiredTime);
        return json;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getServerFQDN() {
        return serverFQDN;
    }

    public void setServerFQDN(String serverFQDN) {
        this.serverFQDN = serverFQDN;
    }

    public void setMamClientName(String mamClientName) {
        this.mamClientName = mamClientName;
    }

    public String getAppcUrlString() {
        return appcUrlString;
    }

    public void setAppcUrlString(String appcUrlString) {
        this.appcUrlString = appcUrlString;
    }

    public String getAthenaAuthDomain() {
        return athenaAuthDomain;
    }

    public void setAthenaAuthDomain(String athenaAuthDomain) {
        this.athenaAuthDomain = athenaAuthDomain;
    }

    public String getOidcDiscoveryEndpoint() {
        return oidcDiscoveryEndpoint;
    }

    public void setOidcDiscoveryEndpoint(String oidcDiscoveryEndpoint) {
        this.oidcDiscoveryEndpoint = oidcDiscoveryEndpoint;
    }

    public String getOidcAthenaClientId() {
        return oidcAthenaClientId;
    }

    public void setOidcAthenaClientId(String oidcAthenaClientId) {
        this.oidcAthenaClientId = oidcAthenaClientId;
    }

    public Boolean getEnableFIPSMode() {
        return enableFIPSMode;
    }

    public void setEnableFIPSMode(Boolean enableFIPSMode) {
        this.enableFIPSMode = enableFIPSMode;
    }

    public URL getCitrixStoreURL() {
        return citrixStoreURL;
    }

    /** Takes the store's address from the client properties; a missing or bad one leaves it as it was. */
    public void setCitrixStoreURLFromClientProperties() {
        String url = clientProperties.get(STORE_URL_PROPERTY);
        if (url != null && !url.isEmpty()) {
            try {
                citrixStoreURL = new URL(url);
            } catch (MalformedURLException e) {
                // keeps the previous address
            }
        }
    }

    public void copyEndpoints(EndpointsDoc doc) {
        endpoints.putAll(doc.endpoints);
    }

    public void copyResources(ResourcesDoc doc) {
        resources = doc.resources;
        resourcesAcquiredTime = doc.getAcquired();
    }

    /** The host of the store the workspace accounts come from. */
    public String getWorkspaceFQDN() {
        return citrixStoreURL == null ? null : citrixStoreURL.getHost();
    }

    public URL getEndPointServicesUrl() {
        return endPointServicesUrl;
    }

    public void setEndPointServicesUrl(URL endPointServicesUrl) {
        this.endPointServicesUrl = endPointServicesUrl;
    }

    public URL getDeviceRegistrationUrl() {
        return deviceRegistrationUrl;
    }

    public void setDeviceRegistrationUrl(URL deviceRegistrationUrl) {
        this.deviceRegistrationUrl = deviceRegistrationUrl;
    }

    public URL getDeviceDeregistrationUrl() {
        return deviceDeregistrationUrl;
    }

    public void setDeviceDeregistrationUrl(URL deviceDeregistrationUrl) {
        this.deviceDeregistrationUrl = deviceDeregistrationUrl;
    }

    public Map<String, String> getClientProperties() {
        return clientProperties;
    }

    public Map<String, URL> getEndpoints() {
        return endpoints;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public long getResourcesAcquiredTime() {
        return resourcesAcquiredTime;
    }

    public void setResourcesAcquiredTime(long resourcesAcquiredTime) {
        this.resourcesAcquiredTime = resourcesAcquiredTime;
    }

    @Override
    public String toString() {
        return "EnrollmentConfig{server=" + serverFQDN + ", deviceId=" + deviceId + ", client=" + mamClientName + "}";
    }
}
