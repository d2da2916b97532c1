package com.pelvaro.sdk.appcore.tunnel;

import android.content.Context;

/**
 * Interface for Intune identity providers
 */
public interface IntuneIdentityProvider {
    /**
     * Checked before an Intune client is created.
     */
    boolean isAvailable(Context context);
    String getPrimaryUser();
}
