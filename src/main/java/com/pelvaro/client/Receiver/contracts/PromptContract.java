package com.pelvaro.client.Receiver.contracts;

import android.support.annotation.NonNull;

/**
 * Generic contract for user prompts: a Dialog turns a typed Request into a typed Response.
 */
public interface PromptContract {
    abstract class Request {}
    abstract class Response {}

    enum RequestType {
        LOGIN,
        CERT_WARNING,
        USER_SELECTOR,
        DEMO_REGISTRATION,
    }

    interface PromptController<S extends Response> {
        void receiveResponse(S response);
    }

    interface Dialog<T extends Request, S extends Response> {
        /**
         * Returns the response for the given request type, typed by the Dialog's Response
         * parameter.
         */
        S promptUser(@NonNull RequestType type, @NonNull T request);
    }
}
