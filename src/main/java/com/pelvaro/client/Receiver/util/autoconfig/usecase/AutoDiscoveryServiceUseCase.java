/*
 * Base use case that narrows the request from UseCase.getRequest to the type parameter R through
 * an unchecked cast.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationRequest;

public abstract class AutoDiscoveryServiceUseCase
        <R extends ConfigurationRequest>
        extends UseCase {

    @Override
    protected R getRequest() {
        return (R) super.getRequest();
    }

}
