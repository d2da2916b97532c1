// Stand-in for the Samsung key bypass SDK's provider (keybypass.KeyBypassProvider, hci.KeyBypassProvider in older
// callers; not on Maven Central). The hardware feature is a device this machine lacks: init keeps the context,
// isFeatureSupported answers false for every mask, and getService hands out the provider's one service.
// Used by SamsungHciHelper and SystemKeyBypass.
package keybypass;

import android.content.Context;

public class KeyBypassProvider {
    private Context context;
    private KeyBypassService service;

    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.service = new KeyBypassService(this.context);
    }

    public boolean isFeatureSupported(int mask) {
        if (context == null) {
            throw new IllegalStateException("KeyBypassProvider is not initialized");
        }
        return false;
    }

    public KeyBypassService getService() {
        if (service == null) {
            throw new IllegalStateException("KeyBypassProvider is not initialized");
        }
        return service;
    }
}
