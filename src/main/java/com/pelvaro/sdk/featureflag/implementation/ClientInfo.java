/*
 * Describes the calling app and device as a property map used as query parameters for the feature
 * service. buildProperties combines the BaseUser fields with the current locale, android.os.Build
 * constants and the app's version name. Instances come only from ClientInfo.Builder, whose build()
 * calls the private constructor.
 */
package com.pelvaro.sdk.featureflag.implementation;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;

import java.util.Locale;
import java.util.Map;

public class ClientInfo extends BaseUser {

    private ClientInfo(Builder builder) {
        super(builder);
    }

    /**
     * Upper-cases only the first character, e.g. "appName" becomes "AppName" and "cpuAbi" becomes
     * "CpuAbi"; null or empty input is returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Set of client device properties
     */
    Map buildProperties() {
        Map map = new ArrayMap();

        putValue(map, capitalize("appName"), context.getPackageName());
        putValue(map, capitalize("userId"), userId);
        putValue(map, capitalize("customerId"), customerId);

        // Takes the first, highest-priority locale of the current configuration.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);

        putValue(map, capitalize("country"), locale.getCountry());
        putValue(map, capitalize("language"), locale.getLanguage());
        // The "Locale" key holds the three-letter ISO country code, e.g. "USA" for country "US";
        // getISO3Country throws MissingResourceException when no such code exists.
        putValue(map, capitalize("locale"), locale.getISO3Country());
        putValue(map, capitalize("languageVariant"), locale.getVariant());

        putValue(map, capitalize("manufacturer"), android.os.Build.MANUFACTURER);
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's preferred ABI.
        putValue(map, capitalize("cpuAbi"), android.os.Build.SUPPORTED_ABIS[0]);
        putValue(map, capitalize("product"), android.os.Build.PRODUCT);
        putValue(map, capitalize("tags"), android.os.Build.TAGS);
        putValue(map, capitalize("type"), android.os.Build.TYPE);
        putValue(map, capitalize("board"), android.os.Build.BOARD);
        putValue(map, capitalize("brand"), android.os.Build.BRAND);
        putValue(map, capitalize("model"), android.os.Build.MODEL);
        // The value is null when the package lookup failed, and putValue stores it as an empty
        // string.
        putValue(map, capitalize("appVersion"), getAppVersionName(context));

        // Stored as an Integer rather than through putValue; getUrl converts it to decimal text
        // with toString.
        map.put(capitalize("sdk"), android.os.Build.VERSION.SDK_INT);
        putValue(map, capitalize("release"), android.os.Build.VERSION.RELEASE);
        putValue(map, capitalize("sdkVersion"), "25.7.0");
        putValue(map, capitalize("managementMode"), managementMode);
        putValue(map, capitalize("managedBy"), managedBy);
        putValue(map, capitalize("provisioningState"), provisioningState);

        return map;
    }


    public static class Builder extends BaseUser.Builder {

        public Builder(Context context, Bundle bundle) {
            super(context, bundle);
        }

        @Override
        public ClientInfo build() {
            return new ClientInfo(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
