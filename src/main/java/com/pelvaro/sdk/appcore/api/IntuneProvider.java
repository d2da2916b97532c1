package com.pelvaro.sdk.appcore.api;

import java.util.List;
import java.util.Map;

/**
 * What the host's Intune integration hands to MamSdk.initIntuneClient: the AAD token for the
 * gateway logon and the Intune app configuration with its expiry time.
 */
public interface IntuneProvider {
    String getAadToken();

    List<Map<String, String>> getAppConfig();

    long getExpiration();
}
