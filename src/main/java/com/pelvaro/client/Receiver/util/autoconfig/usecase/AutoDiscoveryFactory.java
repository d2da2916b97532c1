/*
 * Builds the ordered steps of first-time discovery, to be taken in order. Each step pairs a use
 * case with the factory that turns the previous step's response into that use case's request, and
 * first supplies the empty response that the first factory starts from. The order matters: the
 * store contract step's factory takes an AutoDiscoveryResponse, so it must follow the discovery
 * step.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.StoreContractRequest;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

/**
 * Lays out the steps of discovery: each step's request is made from the previous step's response,
 * the first from an empty InitialResponse.
 */
public class AutoDiscoveryFactory {
    private final ConfigurationRepository configurationRepository;
    private final StoreListRepository storeListRepository;
    private final PreferenceRepository preferenceRepository;

    public AutoDiscoveryFactory(ConfigurationRepository configurationRepository, StoreListRepository storeListRepository,
                                PreferenceRepository preferenceRepository) {
        this.configurationRepository = configurationRepository;
        this.storeListRepository = storeListRepository;
        this.preferenceRepository = preferenceRepository;
    }

    public InitialResponse first() {
        return new InitialResponse();
    }

    /**
     * First-time use: find the configuration store and apply its settings, then keep the saved
     * discovery stores in step with what was found.
     */
    public Deque<DiscoveryStep> getFtuQueue(String userInput, Logger logger) {
        // A new deque is made on each call, so callers may consume it without affecting later
        // runs.
        Deque<DiscoveryStep> steps = new ArrayDeque<>();
        // Step one finds the configuration store and applies its preferences, so it gets the
        // configuration and preference repositories.
        steps.add(new DiscoveryStep<>(new AutoDiscoveryUseCase(configurationRepository, preferenceRepository, logger),
                new AutoDiscoveryRequest.Factory(), userInput));
        // Step two compares the found store with the saved stores, so it needs only the store list
        // repository.
        steps.add(new DiscoveryStep<>(new StoreContractUseCase(storeListRepository, logger),
                new StoreContractRequest.Factory(), userInput));
        return steps;
    }

    public static class InitialResponse extends ConfigurationResponse {
        public InitialResponse() {
            super(Collections.emptyMap());
        }
    }

    /**
     * One queue entry; its fields are final and its constructor is package-private, so steps are
     * made only in this package.
     */
    public static class DiscoveryStep<R extends ConfigurationResponse> {
        public final UseCase useCase;
        public final ConfigurationRequest.RequestFactory<R> factory;
        public final String userInput;

        DiscoveryStep(UseCase useCase, ConfigurationRequest.RequestFactory<R> factory, String userInput) {
            this.useCase = useCase;
            this.factory = factory;
            this.userInput = userInput;
        }
    }
}
