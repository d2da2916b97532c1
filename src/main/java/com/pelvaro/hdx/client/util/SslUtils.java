package com.pelvaro.hdx.client.util;

import com.pelvaro.hdx.client.icaprofile.Profile;

/**
 * Centralizes the SSL-enabled profile lookup.
 */
public class SslUtils {

    /**
     * Checks if SSL is enabled in the given ICA profile.
     * Looks up "SSLEnable" both globally and under user/WFClient.
     *
     * @param profile The ICA session profile
     * @return the first value found, false if neither location has one
     */
    public static boolean isSslEnabled(Profile profile) {
        // The top-level key wins over the user/WFClient one, even when it is false.
        Boolean sslEnabled = Profile.ProfileValues.getBooleanOrNull(profile, "SSLEnable");
        if (sslEnabled != null) return sslEnabled;
        sslEnabled = Profile.ProfileValues.getBooleanOrNull(profile,
                Profile.ProfileValues.key("user", "WFClient", "SSLEnable"));
        // Defaults to false when the key is absent from both places.
        return sslEnabled != null ? sslEnabled : false;
    }
}
