/*
 * Base result for configuration use cases that holds a private copy of the given extras, which
 * getExtras exposes as a live, mutable map.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.HashMap;
import java.util.Map;

public abstract class ConfigurationResponse implements UseCase.UseCaseResult {
    private final Map<String, String> extras = new HashMap<>();

    protected ConfigurationResponse(Map<String, String> bag) {
        extras.putAll(bag);
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
