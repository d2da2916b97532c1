package input;

import java.util.Collections;
import java.util.Map;

/**
 * The store's non-UI settings that the session screen was launched with, kept for the session's input.
 */
public final class InputSettings {
    private static volatile Map settings = Collections.emptyMap();

    private InputSettings() {
    }

    public static void apply(Map launchSettings) {
        settings = launchSettings != null ? launchSettings : Collections.emptyMap();
    }
}
