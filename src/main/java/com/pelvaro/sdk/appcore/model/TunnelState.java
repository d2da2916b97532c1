/*
 * Holds an immutable snapshot of the tunnel's state, built through Lombok's builder with
 * Lombok-generated getters, equals, hashCode and toString. CREATOR rebuilds one from bytes holding
 * JSON text by reading the same keys that toJSONObject writes; missing keys come back as zero,
 * false or null.
 */
package com.pelvaro.sdk.appcore.model;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import java.io.IOException;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The micro VPN tunnel's last known state, kept in secure storage under "TunnelState".
 */
@Getter
@Builder
@EqualsAndHashCode
@ToString
public class TunnelState implements ExtJsonObject.IObjectWriter {
    /**
     * new String(bytes) decodes with the platform default charset, which is UTF-8 on Android.
     */
    public static final ExtJsonObject.IObjectCreator<TunnelState> CREATOR = bytes -> fromJson(new ExtJsonObject(new String(bytes)));

    private final long id;
    private final String proxyId;
    private final int proxyPort;
    private final boolean mitmSocketListening;
    private final boolean nsgCookieExpired;
    private final String tunnelFailureReason;

    private static TunnelState fromJson(ExtJsonObject json) {
        return builder().id(json.optLong("id"))
                .proxyId(json.optString("proxyId", null))
                .proxyPort(json.optInt("proxyPort"))
                .mitmSocketListening(json.optBoolean("mitmSocketListening"))
                .nsgCookieExpired(json.optBoolean("nsgCookieExpired"))
                .tunnelFailureReason(json.optString("tunnelFailureReason", null))
                .build();
    }

    @Override
    public JSONObject toJSONObject() throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("proxyId", proxyId);
        json.put("proxyPort", proxyPort);
        json.put("mitmSocketListening", mitmSocketListening);
        json.put("nsgCookieExpired", nsgCookieExpired);
        json.put("tunnelFailureReason", tunnelFailureReason);
        return json;
    }
}
