package app.mam;

import com.pelvaro.sdk.logging.api.Logger;

/**
 * The MVPN side's shared logger; logger and log are the same one.
 */
public final class AppLogger {
    public static final Logger logger = Logger.getLogger("MVPN");
    public static final Logger log = logger;

    private AppLogger() {
    }
}
