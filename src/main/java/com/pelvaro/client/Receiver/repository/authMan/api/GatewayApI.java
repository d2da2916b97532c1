/*
 * Works with the auth adapter on gateways. detectGateway asks the adapter to find a gateway for a
 * URL and wraps any result in a Gateway. getGatewayDiscoveryDocument runs a prepared GET through
 * AMUtils, requires a text/plain reply and reads the body as UTF-8 text. Adapter and I/O failures
 * become AMException with method-specific error types.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import http.client.CustomHttpGet;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.HttpUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;

import app.auth2.AuthManAdapter;

public class GatewayApI {
    private static final String TAG = "AMAdapter";

    public Gateway detectGateway(AuthManAdapter adapter, AMParams.AMAuthFlags flags, URL url) throws AMException {
        try {
            GatewayInfo info = adapter.findGateway(url.toExternalForm(), flags);
            Gateway gateway = null;
            // A null from the adapter means no gateway was found, and it is returned as null
            // rather than as an error.
            if (info != null) {
                gateway = new Gateway(new
                    AMParams.AMGatewayParams(info.getLogonPointUrl(),info.getAuthenticationType()));
            }
            return gateway;
        } catch (AuthManException e) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(e));
            throw new AMException(ErrorType.ERROR_GATEWAY_DETECTION_AUTHMAN_EXCEPTION, e);
        }
    }

    public String getGatewayDiscoveryDocument(AuthManAdapter adapter, AMParams.AMAuthFlags flags, CustomHttpGet
            httpGet) throws AMException {
        HttpResponse response = AMUtils.createAndExecuteRequest(adapter, flags, httpGet,
                ErrorType.ERROR_GATEWAY_DISCOVERY_CREATE_REQUEST_AUTHMAN_EXCEPTION, 
                ErrorType.ERROR_GATEWAY_DISCOVERY_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        String discoveryString;
        try {
            // The content type is checked before the body is read, so a wrong type fails with
            // ERROR_GATEWAY_DISCOVERY_RESPONSE_UNEXPECTED without touching the body.
            AMUtils
                    .checkResponse(response, "text/plain", ErrorType.ERROR_GATEWAY_DISCOVERY_RESPONSE_UNEXPECTED);
            StringWriter sWriter = new StringWriter();
            try {
                IOUtils.copy(response.getEntity().getContent(), sWriter, "UTF-8");
                discoveryString = sWriter.toString();
            } catch (IOException e) {
                AppLogger.info(TAG, AppLogger.stackTraceOf(e));
                // The message carries only the IOException's cause, while the full exception is
                // kept as the AMException's cause.
                String message = "IO Copy Failure:" + e.getCause();
                throw new AMException(ErrorType.ERROR_GATEWAY_DISCOVERY_RESPONSE_COPY_EXCEPTION, message, e);
            }
        } finally {
            // The entity is consumed on every path, including a failed check or a failed copy. A
            // discoveryString that has already been copied out is unaffected.
            HttpUtils.consumeEntity(response);
        }
        // The whole discovery document is written to the log at warn level.
        AppLogger.warn(TAG, "returning gateway discoveryString:" + discoveryString);
        return discoveryString;
    }
}
