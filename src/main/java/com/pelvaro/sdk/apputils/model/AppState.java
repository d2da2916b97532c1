/*
 * Holds the app's state as the MAM server reports it and turns it into JSON and back for secure
 * storage. CREATOR reads the stored bytes as text through the String constructor, which parses
 * them with ExtJsonObject and uses defaults for absent keys. toJSONObject writes the same keys
 * back. A nested resource goes through Resource's own JSON form in both directions.
 */
package com.pelvaro.sdk.apputils.model;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The managed app's state at the MAM server (enabled, subscription, its resource and STA ticket),
 * kept in secure storage under "AppState".
 */
public class AppState implements ExtJsonObject.IObjectWriter {
    /**
     * new String(bytes) uses the platform default charset, which on Android is UTF-8.
     */
    public static final ExtJsonObject.IObjectCreator<AppState> CREATOR = bytes -> new AppState(new String(bytes));

    public enum ApplicationState {
        UNKNOWN, ENABLED, DISABLED, NOT_FOUND
    }

    public enum AppSubscriptionState {
        MissingSubscription, notSubscribed, subscribed, denied;

        /**
         * Names are matched without regard to case, so "Subscribed" and "SUBSCRIBED" both give
         * subscribed; null or any unmatched text gives MissingSubscription.
         */
        public static AppSubscriptionState fromString(String name) {
            for (AppSubscriptionState each : values()) {
                if (each.name().equalsIgnoreCase(name)) {
                    return each;
                }
            }
            return MissingSubscription;
        }
    }

    private ApplicationState applicationState = ApplicationState.UNKNOWN;
    private AppSubscriptionState appSubscriptionState = AppSubscriptionState.MissingSubscription;
    private String appResourceId;
    private Resource appResource;
    private String staTicket;

    public AppState() {
    }

    public AppState(String json) throws JSONException {
        ExtJsonObject object = new ExtJsonObject(json);
        // Unlike the subscription state, this lookup is strict: a stored name that is not an
        // ApplicationState constant throws IllegalArgumentException out of the constructor.
        applicationState = ApplicationState.valueOf(object.optString("applicationState", ApplicationState.UNKNOWN.name()));
        appSubscriptionState = AppSubscriptionState.fromString(object.optString("appSubscriptionState", null));
        appResourceId = object.optString("appResourceId", null);
        JSONObject resource = object.optJSONObject("appResource");
        // The nested object is passed on as text so that Resource parses it with its own
        // constructor.
        appResource = resource == null ? null : new Resource(resource.toString());
        staTicket = object.optString("staTicket", null);
    }

    @Override
    public JSONObject toJSONObject() throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("applicationState", applicationState.name());
        json.put("appSubscriptionState", appSubscriptionState.name());
        // JSONObject.put with a null value removes the key, so unset fields are left out of the
        // stored JSON and read back as null.
        json.put("appResourceId", appResourceId);
        json.put("appResource", appResource == null ? null : appResource.toJSONObject());
        json.put("staTicket", staTicket);
        return json;
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    public void setApplicationState(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    public AppSubscriptionState getAppSubscriptionState() {
        return appSubscriptionState;
    }

    public void setAppSubscriptionState(AppSubscriptionState appSubscriptionState) {
        this.appSubscriptionState = appSubscriptionState;
    }

    public String getAppResourceId() {
        return appResourceId;
    }

    public void setAppResourceId(String appResourceId) {
        this.appResourceId = appResourceId;
    }

    public void setAppResource(Resource appResource) {
        this.appResource = appResource;
    }

    public String getStaTicket() {
        return staTicket;
    }

    public void setStaTicket(String staTicket) {
        this.staTicket = staTicket;
    }
}
