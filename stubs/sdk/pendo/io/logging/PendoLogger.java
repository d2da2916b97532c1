// Stand-in for the Pendo SDK's PendoLogger (sdk.pendo.io.logging, not on Maven Central): debug lines go to the
// device log. Used by sdk/pendo/io/compose/ComposeViewListenersManager.
package sdk.pendo.io.logging;

import android.util.Log;

public final class PendoLogger {
    private PendoLogger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
