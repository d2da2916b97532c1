/*
 * Runs preference work for auto-configuration off the calling thread, each request as an
 * `AsynchronousOperation` from the injected provider. Each job queries or changes settings through
 * `UtilityProvider` or `PreferenceRepository`, and its result listener hands the outcome back by
 * consumer, listener or `Runnable`. `busy` and `idle` bracket the first two operations on an
 * optional counting idling resource, so a test waiting on it sees them as pending.
 * `restoreToDefaults` decides in its job whether a cleanup is due and, if so, runs
 * `RestoreDefaultUseCase` through the supplied handler.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.CountableIdlingResource;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PreferencesService;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperation;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.external.LogcatLogger;
import com.pelvaro.client.Receiver.util.autoconfig.model.RegistryNotion;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.RestoreDefaultsRequest;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ListenerResultCallback;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import responsehandlers.CallbackAdapter;

public class CemPreferencesService implements PreferencesService {
    private static final String TAG = "PreferencesService";
    private final AsynchronousOperationProvider asynchronousOperationProvider;
    private final Logger logger;
    private final UtilityProvider utilityProvider;
    private final Context applicationContext;
    private final PreferenceRepository preferenceRepository;
    /**
     * Null unless assigned elsewhere. `busy` and `idle` do nothing while it is null.
     */
    private CountableIdlingResource             idlingResource;
    /**
     * Optional listener that receives the Boolean from each `markAsModified` job. When it is
     * unset, results are dropped.
     */
    private Consumer<Boolean>                   onMarkPreferenceAsModifiedListener;

    public CemPreferencesService(AsynchronousOperationProvider asynchronousOperationProvider, Logger logger,
                                 UtilityProvider utilityProvider, Context applicationContext, PreferenceRepository preferenceRepository) {
        this.asynchronousOperationProvider = asynchronousOperationProvider;
        this.logger = logger;
        this.utilityProvider = utilityProvider;
        this.applicationContext = applicationContext;
        this.preferenceRepository = preferenceRepository;
    }

    /**
     * Each increment must be matched by one `idle` call in the result listener, or the resource
     * never returns to idle.
     */
    private void busy() {
        if (idlingResource != null)
        {
            idlingResource.increment();
        }
    }

    private void idle() {
        if (idlingResource != null)
        {
            idlingResource.decrement();
        }
    }

    @Override
    public void getNonUserOverridableKeys(Consumer<Set<String>> callback) {
        final AsynchronousOperation<Set<String>> operation = asynchronousOperationProvider.get();
        busy();
        operation.withJob(() -> {
            logger.i(TAG, "call: Retrieving disabled keys.");
            return utilityProvider.getNonOverridableSettingKeys(applicationContext);
        })
        .withResultListener(decisions -> {
            // The idle decrement comes before the callback, so the resource counts as idle by the
            // time the caller gets the keys.
            idle();
            logger.i(TAG, "onResult: Got: " + decisions.size());
            callback.accept(decisions);
        })
        .begin();
    }

    /**
     * Carries the job's decision out of the background job: whether the stored configuration
     * matches the user's input, plus the stored input passed to the restore request.
     */
    public static class DefaultsResult
    {
        private final boolean cleanup;
        private final String userInput;

        DefaultsResult(boolean cleanup, String userInput)
        {
            this.cleanup = cleanup;
            this.userInput = userInput;
        }

        String getUserInput() {
            return userInput;
        }

        boolean isCleanup() {
            return cleanup;
        }
    }

    /**
     * True only when both are non-null and `a` contains `b` ignoring case. For example,
     * "Web/StoreA" with "storea" is true, "StoreA" with "storea/web" is false, and a null on
     * either side is false.
     */
    public boolean lowercaseEquals(String a, String b) {
        return a != null && b != null &&
                (a.toLowerCase().contains(b.toLowerCase()) || a.equalsIgnoreCase(b) || a.contains(b));
    }

    @Override
    public void markPreferenceAsModified(String key) {
        final AsynchronousOperation<Boolean> operation = asynchronousOperationProvider.get();
        busy();
        // The result listener is registered before the job here, while the other operations
        // register the job first.
        operation .withResultListener(result -> {
            idle();
            if (onMarkPreferenceAsModifiedListener != null)
            {
                onMarkPreferenceAsModifiedListener.accept(result);
            }
        })
        .withJob(() -> {
            logger.i(TAG, "run: Marking as modified: " + key);
            return utilityProvider.markAsModified(applicationContext, key);
        })
        .begin();
    }

    @Override
    public void restoreToDefaults(Context context, IStoreRepository.UserStoreInput input, UseCaseHandler handler, Runnable callback) {
        // This operation does not call `busy` or `idle`, so the idling resource does not track it.
        asynchronousOperationProvider.<DefaultsResult>get()
                .withJob(() -> {
                    final RegistryNotion registryNotion = preferenceRepository.getRegistryNotion(context);
                    // Cleanup is wanted when the stored config-store URL contains the user's input
                    // (case-insensitively), meaning the store being handled is the one
                    // auto-configuration set up.
                    return new DefaultsResult(
                            lowercaseEquals(registryNotion.getConfigStoreUrl(), input.getUserInput()),
                            registryNotion.getInput());
                })
                .withResultListener(result -> {
                    Objects.requireNonNull(result);
                    if (result.isCleanup()) {
                        // The restore request carries an empty map and the stored input, and
                        // `ListenerResultCallback` relays completion to `callback`.
                        handler.execute(new RestoreDefaultUseCase(preferenceRepository, new LogcatLogger()),
                                new RestoreDefaultsRequest(context, Collections.emptyMap(),
                                        result.getUserInput()),
                                new CallbackAdapter(new ListenerResultCallback(logger, callback)));
                    } else {
                        logger.i(TAG, "restoreToDefaults: Not necessary.");
                        // The callback runs on both branches, directly here and after the restore
                        // use case on the other.
                        callback.run();
                    }
                })
                .begin();
    }

    @Override
    public void setOnMarkPreferenceAsModifiedListener(Consumer<Boolean> consumer) {
        onMarkPreferenceAsModifiedListener = consumer;
    }
}
