/*
 * Base holder for the inputs each configuration use case receives: the application context, the
 * URL the user typed and a map of string extras. RequestFactory subclasses build the next request
 * from a typed ConfigurationResponse, so one step's result feeds the following step.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.HashMap;
import java.util.Map;

public abstract class ConfigurationRequest implements UseCase.UseCaseRequest {
    private final String userInput;
    private final Map<String, String> extras;
    private final Context applicationContext;

    public ConfigurationRequest(Context applicationContext, Map<String, String> extras, String userInputUrl) {
        this.applicationContext = applicationContext;
        this.userInput = userInputUrl;
        // Copies the caller's map so later changes to it do not alter this request; a null map
        // makes putAll throw NullPointerException.
        this.extras = new HashMap<>();
        this.extras.putAll(extras);
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    public Map<String, String> getExtras() {
        return this.extras;
    }

    public String getUserInput() {
        return this.userInput;
    }

    @Override
    public String toString() {
        return "ConfigurationRequest{" +
                "userInput='" + this.userInput + '\'' +
                ", extras=" + this.extras +
                '}';
    }

    public abstract static class RequestFactory<R extends ConfigurationResponse> {
        public abstract ConfigurationRequest fromResponse(Context applicationContext, String userInputUrl, R response);
    }

}
