package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import java.util.Map;

/**
 * Asks to put the configured preferences back to their defaults.
 */
public class RestoreDefaultsRequest extends ConfigurationRequest {
    public RestoreDefaultsRequest(Context applicationContext, Map<String, String> extras, String userInputUrl) {
        super(applicationContext, extras, userInputUrl);
    }
}
