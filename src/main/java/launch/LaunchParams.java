package launch;

import android.content.Intent;

import com.pelvaro.hdx.client.session.SessionSettings;

/**
 * Launch timing read from the session screen's launch intent.
 */
public final class LaunchParams {
    private LaunchParams() {
    }

    /**
     * The time in ms to wait for a pending configuration change before the session starts: 200 for a
     * multi-window launch that did not start on DeX, else 0.
     */
    public static int fromIntent(Intent intent, SessionSettings config) {
        if (config != null && config.getProfile() != null && intent.getBooleanExtra("isMultiWindow", false)
                && !intent.getBooleanExtra("SESSION_LAUNCHED_ON_DEX", false)) {
            return 200;
        }
        return 0;
    }
}
