/*
 * Contract for preferences under autoconfiguration: tracks which keys were modified and notifies a
 * listener, reports the keys a user may not override, and restores a store's settings to defaults,
 * signalling completion through a Runnable.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.Set;
import java.util.function.Consumer;

public interface PreferencesService {

    void setOnMarkPreferenceAsModifiedListener(Consumer<Boolean> preferenceModifiedListener);

    void markPreferenceAsModified(String preferenceKey);

    void getNonUserOverridableKeys(Consumer<Set<String>> nonUserOverridablePreferences);

    void restoreToDefaults(
            Context context,
            IStoreRepository.UserStoreInput userStoreInput,
            final UseCaseHandler useCaseHandler,
            Runnable onRestoreCompleted
    );
}
