package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

import java.io.IOException;
import java.net.Socket;

import logging.Logger2;

import org.apache.http.protocol.HttpContext;

/**
 * After the gateway session expired, signs the app that the MAM SDK itself manages in to the gateway again, and
 * replaces the expired connection with a new one to the same host.
 */
final class GatewayReconnector {
    private static final long LOGON_TIMEOUT_MS = 60000;
    private static final Logger2 logger = Logger2.getInstance();

    private GatewayReconnector() {
    }

    /** Refreshes the gateway session through the MAM SDK, and waits until it answers (opened opens) or times out. */
    static void connect(Context context, final ConditionVariable opened) {
        MamSdk.getInstance(context, null).refreshAAACCookie(context, new Handler(Looper.getMainLooper()), new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                opened.open();
            }

            @Override
            public void onFailure(MamSdkResults results) {
                logger.warn("MVPN-MITM-Reconnector", "Gateway logon failed");
                opened.open();
            }
        });
        opened.block(LOGON_TIMEOUT_MS);
    }

    /** Replaces the context's connection with a new one of the given mode; false when none can be opened. */
    static boolean reconnect(HttpContext httpContext, Context context, String mode, ConnectionFactory connectionFactory) {
        String host = (String) httpContext.getAttribute("remoteHost");
        Integer port = (Integer) httpContext.getAttribute("remotePort");
        if (host == null) {
            return false;
        }
        ProxyConnection expired = (ProxyConnection) httpContext.getAttribute("wrappedSocket");
        try {
            if (expired != null) {
                expired.close();
            }
            ProxyConnection connection = connectionFactory.connect(mode, host, port != null ? port : 443, httpContext);
            connection.replaceSocket((Socket) httpContext.getAttribute("mitmsocket"));
            return true;
        } catch (IOException e) {
            logger.error("MVPN-MITM-Reconnector", "Reconnecting to " + host + " failed", e);
            return false;
        }
    }
}
