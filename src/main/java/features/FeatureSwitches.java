package features;

import audio.FeatureFlags;

/**
 * Switches of the transport read from the store's feature flags; each is off unless the flag is set.
 */
public final class FeatureSwitches {

    private FeatureSwitches() {
    }

    public static boolean isNewSocketFactoryEnabled() {
        return FeatureFlags.getInstance().isEnabled("hdx-new-socket-factory", Boolean.FALSE);
    }
}
