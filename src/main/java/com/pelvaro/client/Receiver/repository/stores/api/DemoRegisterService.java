/*
 * Builds the JSON body from the request, posts it to Config.DEMO_REGISTRATION_URL and turns the
 * HTTP status into a demo response. Every response carries the request's user input back. An I/O
 * or JSON exception gives its own error type, different from a non-2xx reply.
 */
package com.pelvaro.client.Receiver.repository.stores.api;

import com.pelvaro.client.Receiver.config.Config;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a demo account: posts the first name, last name and email address as JSON to the demo
 * registration service; a 2xx answer is a successful registration.
 */
public class DemoRegisterService implements IApiService.DemoApi {

    @Override
    public StoreParams.DemoParams.Response executeRequest(StoreParams.DemoParams.Request request) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject().put("FirstName", request.getFirstName())
                    .put("LastName", request.getLastName()).put("Email", request.getEmail());
            connection = (HttpURLConnection) new URL(Config.DEMO_REGISTRATION_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The output stream is closed before getResponseCode, so the whole body has been
            // written when the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps only the hundreds digit: 201 / 100 = 2 counts as success,
            // while 302 / 100 = 3 and 400 / 100 = 4 fall through to the invalid-response failure.
            if (connection.getResponseCode() / 100 == 2) {
                return new StoreParams.DemoParams.Response(ResponseType.DEMO_REGISTRATION_SUCCESSFULL, null, request.getUserInput());
            }
            return new StoreParams.DemoParams.Response(ResponseType.DEMO_REGISTRATION_FAILED,
                    ErrorType.ERROR_DEMO_REGISTER_INVALID_REGISTRATION_RESPONSE, request.getUserInput());
        } catch (IOException | JSONException e) {
            // Instead of propagating, the exception is logged and turned into a failure response,
            // so the caller always gets a Response.
            AppLogger.error("DemoRegisterService", "Demo registration failed", e);
            return new StoreParams.DemoParams.Response(ResponseType.DEMO_REGISTRATION_FAILED,
                    ErrorType.ERROR_DEMO_REGISTER_EXCEPTION_THROWN, request.getUserInput());
        } finally {
            // The connection is null when building the body or opening the URL threw, so there is
            // nothing to disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
