/*
 * Holds a snapshot of MAM state: the server FQDN, analytics id, client type, lock flag, and client
 * properties and resources with their timestamps. save turns the object into JSON through
 * toJSONObject and stores it in SecureStorageAPI under "MamState". load reads it back through
 * CREATOR, which decodes the bytes to a string and parses them in the JSON constructor. equals and
 * hashCode cover the same eight fields, so a reloaded snapshot compares equal to the one that was
 * saved.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Log;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MamState implements ExtJsonObject.IObjectWriter {

    public enum MAMClientType {
        UNKNOWN,
        SECURE_HUB,
        MAM_SERVICES,
        INTUNE;

        public static MAMClientType fromInt(int ordinal) {
            // Maps by declaration order: fromInt(2) gives MAM_SERVICES, while fromInt(-1) or
            // fromInt(4) gives UNKNOWN, so reordering the constants changes what stored ordinals
            // mean.
            return ordinal >= 0 && ordinal < MAMClientType.values().length ? MAMClientType.values()[ordinal] : UNKNOWN;
        }

        public static MAMClientType fromString(String name) {
            for (MAMClientType mamClientType : MAMClientType.values()) {
                // The match is exact and case-sensitive: "SECURE_HUB" maps but "secure_hub" or
                // null falls through to UNKNOWN.
                if (mamClientType.name().equals(name))
                    return mamClientType;
            }
            return UNKNOWN;
        }

    }

    public static final String KEY_MAM_STATE = "MamState";
    public static final ExtJsonObject.IObjectCreator<MamState> CREATOR = (byte[] bytes) -> fromBytes(bytes);

    public String cemServerFQDN;
    public String analyticsClientId = "";
    public MAMClientType mamClientType = MAMClientType.UNKNOWN;
    public boolean isAppLocked = false;
    public long clientPropertiesTimestamp = 0;
    public Map<String, String> clientProperties = new HashMap<String, String>();
    public List<Resource> resourceList = new ArrayList<Resource>();
    public long resourcesListTimestamp = 0;

    public MamState() {
        // A new state starts with empty strings, UNKNOWN, unlocked, zero timestamps and empty
        // collections.
        cemServerFQDN = "";
    }

    public MamState(String jsonString) throws JSONException {
        ExtJsonObject tmpVal = new ExtJsonObject(jsonString);
        cemServerFQDN = tmpVal.optString("cemServerFQDN");
        analyticsClientId = tmpVal.optString("analyticsClientId");
        // The client type is stored by name; an unrecognised name loads as UNKNOWN rather than
        // failing the parse.
        mamClientType = MAMClientType.fromString(tmpVal.optString("mamClientType"));
        isAppLocked = tmpVal.optBoolean("isAppLocked");
        clientPropertiesTimestamp = tmpVal.optLong("clientPropertiesTimestamp");

        clientProperties = tmpVal.optHashMapStringString("clientProperties");
        // Missing collections are replaced with empty ones, so that toString's size() calls do not
        // hit null on a parsed state.
        if (clientProperties == null){
            clientProperties = new HashMap<>();
        }
        resourcesListTimestamp = tmpVal.optLong("resourcesListTimestamp");
        resourceList = tmpVal.optListOfResources("resourceList");
        if (resourceList == null)
            resourceList = new ArrayList<Resource>();
    }

    private static MamState fromBytes(byte[] bytes) throws JSONException, IOException {
        // new String(bytes) decodes with the platform default charset.
        return new MamState(new String(bytes));
    }

    public static MamState load(Context context) {
        // load and save use the same key and pass the same trailing value 2.
        return SecureStorageAPI.getInstance().getJsonObject(context, MamState.CREATOR, MamState.KEY_MAM_STATE, 2);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is already false for null, so the null test only makes the intent explicit.
        if (obj == null || !(obj instanceof MamState)) return false;
        MamState other = (MamState) obj;
        //Check that everything is the same
        return Objects.equals(this.cemServerFQDN, other.cemServerFQDN)
                && Objects.equals(this.analyticsClientId, other.analyticsClientId)
                && Objects.equals(this.mamClientType, other.mamClientType)
                && Objects.equals(this.clientPropertiesTimestamp, other.clientPropertiesTimestamp)
                && Objects.equals(this.resourcesListTimestamp, other.resourcesListTimestamp)
                && Objects.equals(this.clientProperties, other.clientProperties)
                && Objects.equals(this.resourceList, other.resourceList)
                && this.isAppLocked == other.isAppLocked;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal states always hash alike.
        return Objects.hash(cemServerFQDN,
                analyticsClientId,
                mamClientType,
                isAppLocked,
                clientPropertiesTimestamp,
                clientProperties,
                resourcesListTimestamp,
                resourceList);
    }

    public boolean save(Context context) {
        // A failed write is logged and reported only through the returned false; the caller
        // decides whether to retry.
        boolean bRet = SecureStorageAPI.getInstance().putJsonObject(context, MamState.KEY_MAM_STATE, this, 2);
        if (!bRet) {
            Log.w(MamState.class.getSimpleName(), "Failed to save MAM State");
        }
        return bRet;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject tmpVal = new ExtJsonObject();
        // A null client type is replaced in this object with UNKNOWN, so that name() below does
        // not throw.
        if(mamClientType == null){
            mamClientType = MAMClientType.UNKNOWN;
        }
        tmpVal.put("cemServerFQDN", cemServerFQDN);
        tmpVal.put("analyticsClientId", analyticsClientId);
        tmpVal.put("mamClientType", mamClientType.name());
        tmpVal.put("isAppLocked", isAppLocked);
        tmpVal.put("clientPropertiesTimestamp", clientPropertiesTimestamp);
        tmpVal.putHashMapStringString("clientProperties", clientProperties);
        tmpVal.put("resourcesListTimestamp", resourcesListTimestamp);
        tmpVal.putListOfResources("resourceList", resourceList);
        return tmpVal;
    }

    @Override
    public String toString() {
        // Shows only counts of properties and resources, not their contents.
        return "MamState: Server=" + cemServerFQDN + ", Client=" + mamClientType.name() +
                ", analyticsClientId=" + analyticsClientId +
                ", isAppLocked=" + isAppLocked +
                ", clientProperties=" + clientProperties.size() + " properties" +
                ", resources=" + resourceList.size();
    }
}
