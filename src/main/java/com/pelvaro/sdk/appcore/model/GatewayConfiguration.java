/*
 * Holds a gateway's display name, URL and authentication type as an immutable Parcelable, so one
 * configuration can be passed between Android components in a Parcel or read from a Bundle under
 * KEY_GATEWAY_CONFIGURATION.
 */
package com.pelvaro.sdk.appcore.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.mdm.api.enums.GatewayAuthType;

public class GatewayConfiguration implements Parcelable {
    public static final String KEY_GATEWAY_CONFIGURATION = "gatewayConfiguration";

    private String gatewayUrl;
    private GatewayAuthType authType;
    private String displayName;

    public static final Parcelable.Creator<GatewayConfiguration> CREATOR
            = new Parcelable.Creator<GatewayConfiguration>() {

        @Override
        public GatewayConfiguration createFromParcel(Parcel in) {
            // Android calls this through CREATOR to rebuild the object from a Parcel.
            return new GatewayConfiguration(in);
        }

        @Override
        public GatewayConfiguration[] newArray(int size) {
            return new GatewayConfiguration[size];
        }
    };


    public GatewayConfiguration(String aDisplayName, String aGatewayUrl, GatewayAuthType aAuthType) {
        displayName = aDisplayName;
        gatewayUrl = aGatewayUrl;
        authType = aAuthType;
    }

    public GatewayConfiguration(Parcel in) {
        displayName = in.readString();
        gatewayUrl = in.readString();
        // The read order must match writeToParcel: display name, URL, then the auth type's enum
        // name. Enum.valueOf throws IllegalArgumentException on an unknown name.
        authType = GatewayAuthType.valueOf(in.readString());
    }

    public GatewayConfiguration(Bundle bundle) {
        if (bundle != null) {
            // Setting the class loader lets the Bundle unparcel this class; with a null bundle or
            // no entry under the key, all three fields stay null.
            bundle.setClassLoader(getClass().getClassLoader());
            GatewayConfiguration tmpVal = bundle.getParcelable(KEY_GATEWAY_CONFIGURATION);
            if (tmpVal != null) {
                this.displayName = tmpVal.displayName;
                this.gatewayUrl = tmpVal.gatewayUrl;
                this.authType = tmpVal.authType;
            }
        }
    }

    public GatewayAuthType getAuthType() {
        return authType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.displayName);
        parcel.writeString(this.gatewayUrl);
        // The auth type travels as its name() string, so authType must be non-null when the object
        // is written.
        parcel.writeString(this.authType.name());
    }


}
