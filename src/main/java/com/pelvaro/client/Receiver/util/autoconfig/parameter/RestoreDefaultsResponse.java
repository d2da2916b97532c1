/*
 * Signals that restoring defaults finished; it carries no data and passes an empty map as its
 * extras.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import java.util.Collections;

/**
 * The defaults were restored.
 */
public class RestoreDefaultsResponse extends ConfigurationResponse {
    public RestoreDefaultsResponse() {
        super(Collections.emptyMap());
    }
}
