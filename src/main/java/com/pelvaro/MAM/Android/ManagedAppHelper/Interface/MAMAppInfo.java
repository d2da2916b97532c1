package com.pelvaro.MAM.Android.ManagedAppHelper.Interface;

/**
 * The states and results that the MAM helper hands to managed apps (as Serializable values in a Bundle):
 * sign-in and refresh results, the network location found, and an app's subscription, app and device state.
 */
public class MAMAppInfo {

    public enum AuthResult {
        SUCCESSFUL, CANCELLED, NOT_AUTHENTICATED, CREDENTIAL_ERROR, GATEWAY_ERROR, STOREFRONT_ERROR,
        NETWORK_LOCATION_ERROR, NETWORK_UNAVAILABLE, PROFILE_INVALID, PROFILE_MISSING
    }

    public enum RefreshResult {
        NOT_PERFORMED, UNAVAILABLE
    }

    public enum AuthenticationType {
        OFFLINE
    }

    public enum NetworkLocation {
        Unknown, Inside, Outside, Paywall, Found
    }

    public enum SubscriptionState {
        NOT_AVAILABLE, AVAILABLE, SUBSCRIBED
    }

    /** Names as DeviceAndAppStateResult.AppState's, so that its name() converts. */
    public enum AppState {
        Enable, Disabled, NotFound, ServicesDisabled, Unknown;

        public static AppState fromString(String name) {
            for (AppState each : values()) {
                if (each.name().equals(name)) {
                    return each;
                }
            }
            return Unknown;
        }
    }

    /** Names as DeviceAndAppStateResult.DeviceState's, so that its name() converts. */
    public enum DeviceState {
        Wipe, Lock, OK, Unknown;

        public static DeviceState fromString(String name) {
            for (DeviceState each : values()) {
                if (each.name().equals(name)) {
                    return each;
                }
            }
            return Unknown;
        }
    }
}
