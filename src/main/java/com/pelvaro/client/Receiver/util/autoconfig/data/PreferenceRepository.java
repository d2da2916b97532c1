/*
 * Declares the storage side of a downloaded configuration: saving its settings, reading back the
 * registry, reverting to defaults, recording the user's input and clearing the settings that are
 * not shown in the UI.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.model.RegistryNotion;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Where the settings of a downloaded configuration are kept (LocalPreferenceRepository).
 */
public interface PreferenceRepository {
    void saveConfiguration(Context aContext, String aInputUrl, ConfigurationRecord aConfigRecord,
                           AtomicBoolean aGdprRequired);

    /**
     * Adds a flag to skip the GDPR check; aGdprRequired is a mutable holder that the
     * implementation can set for the caller.
     */
    void saveConfiguration(Context aContext, String aInputUrl, ConfigurationRecord aConfigRecord,
                           AtomicBoolean aGdprRequired, boolean skipGDPRCheck);

    RegistryNotion getRegistryNotion(Context aContext);

    void revertAllToDefaults(Context aContext);

    void updateUserInput(Context aContext, String aInput, String aConfigStore, ConfigurationRecord aConfigRecord);

    void deleteNonUISettingsFromStorage(Context context);
}
