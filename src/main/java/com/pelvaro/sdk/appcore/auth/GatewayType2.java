package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

/** The kind of gateway a host runs, as the AuthMan gateway probe tells them apart. */
public final class GatewayType2 {
    public enum Type {
        NSG, NGS, NOT_CONFIGURED
    }

    private GatewayType2() {
    }

    /** /cgi/login?probe: 404 = no gateway configured, 401 with a challenge = NGS, else NSG. */
    public static Type fromHost(String gateway) throws IOException {
        HttpURLConnection connection = AuthHttpHandler.open(AuthHttpHandler.gatewayUrl(gateway, "/cgi/login?probe"), null);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return Type.NOT_CONFIGURED;
            }
            return status == HttpURLConnection.HTTP_UNAUTHORIZED && !TextUtils.isEmpty(connection.getHeaderField("WWW-Authenticate")) ? Type.NGS : Type.NSG;
        } finally {
            connection.disconnect();
        }
    }
}
