/*
 * Carries the inputs for one auto-discovery configuration step: the application context, the URL
 * the user typed, a copy of the extras, and a store front attached afterwards. The nested Factory
 * builds such a request from the initial discovery response and passes that response's extras on
 * to the next step.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryFactory;

import java.util.Map;

public class AutoDiscoveryRequest extends ConfigurationRequest {
    /**
     * Stays null after construction, including through Factory.fromResponse, until setStoreFront
     * is called.
     */
    Store storeFront;

    public AutoDiscoveryRequest(Context applicationContext, Map<String, String> extras, String userInputUrl) {
        super(applicationContext, extras, userInputUrl);
    }

    public Store getStoreFront() {
        return storeFront;
    }

    public void setStoreFront(Store storeFront) {
        this.storeFront = storeFront;
    }

    @Override
    public String toString() {
        return "Request{" +
                "} " + super.toString();
    }

    public static class Factory extends RequestFactory<AutoDiscoveryFactory.InitialResponse> {
        @Override
        public ConfigurationRequest fromResponse(Context applicationContext, String userInputURL, AutoDiscoveryFactory.InitialResponse response) {
            return new AutoDiscoveryRequest(applicationContext, response.getExtras(), userInputURL);
        }
    }
}
