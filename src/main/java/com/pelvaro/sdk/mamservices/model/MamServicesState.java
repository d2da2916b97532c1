package com.pelvaro.sdk.mamservices.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.mamservices.api.MAMServices.DeviceState;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MAM services client's own state: the server's service URLs, the user agent and what the
 * last device check gave. Kept in secure storage so that the app's other processes share it.
 */
public class MamServicesState implements ExtJsonObject.IObjectWriter {
    private static final String KEY = "MamServicesState";
    public static final ExtJsonObject.IObjectCreator<MamServicesState> CREATOR = bytes -> new MamServicesState(new ExtJsonObject(new String(bytes)));

    public String serverFQDN;
    public String userAgent;
    public URL discoveryUrl;
    public URL accountsUrl;
    public URL workspaceAccountsUrl;
    public URL serverInfoUrl;
    public boolean enableFipsMode;
    public long lastDeviceCheckTime;
    public DeviceState deviceState = DeviceState.UNKNOWN;

    public MamServicesState() {
    }

    private MamServicesState(ExtJsonObject json) throws MalformedURLException {
        serverFQDN = json.optString("serverFQDN", null);
        userAgent = json.optString("userAgent", null);
        discoveryUrl = json.optURL("discoveryUrl");
        accountsUrl = json.optURL("accountsUrl");
        workspaceAccountsUrl = json.optURL("workspaceAccountsUrl");
        serverInfoUrl = json.optURL("serverInfoUrl");
        enableFipsMode = json.optBoolean("enableFipsMode");
        lastDeviceCheckTime = json.optLong("lastDeviceCheckTime");
        deviceState = DeviceState.valueOf(json.optString("deviceState", DeviceState.UNKNOWN.name()));
    }

    /** The stored state, or null when none was stored. */
    public static MamServicesState load(Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, KEY, 0);
    }

    public static void delete(Context context) {
        SecureStorageAPI.getInstance().deleteData(context, KEY, 0);
    }

    public boolean save(Context context) {
        return SecureStorageAPI.getInstance().putJsonObject(context, KEY, this, 0);
    }

    @Override
    public JSONObject toJSONObject() throws IOException, JSONException {
        ExtJsonObject json = new ExtJsonObject();
        json.put("serverFQDN", serverFQDN);
        json.put("userAgent", userAgent);
        json.putUrl("discoveryUrl", discoveryUrl);
        json.putUrl("accountsUrl", accountsUrl);
        json.putUrl("workspaceAccountsUrl", workspaceAccountsUrl);
        json.putUrl("serverInfoUrl", serverInfoUrl);
        json.put("enableFipsMode", enableFipsMode);
        json.put("lastDeviceCheckTime", lastDeviceCheckTime);
        json.put("deviceState", deviceState.name());
        return json;
    }

    @Override
    public String toString() {
        return "MamServicesState{server=" + serverFQDN + ", deviceState=" + deviceState + ", lastDeviceCheckTime=" + lastDeviceCheckTime + ", fips=" + enableFipsMode + "}";
    }
}
