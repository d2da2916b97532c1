/*
 * Contract for stored user info: the access token, named settings, token lookups and counts,
 * per-URL fail and retry counts, and building an auth URL.
 */
package app.settings;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import java.util.ArrayList;

public interface UserInfoDbHelper {

    String getAccessToken();

    String readSetting(String settingName);

    String buildAuthUrl(String captivePortalUrl, String tokenResult, String authenticationState);

    int getTokenCount();

    int countTokens(String statement, String column, String value);

    RequestTokenResponse fetchToken(String name);

    ArrayList getEntries(String uri);

    String getSetting(String name);

    void clearSetting(String name);

    int getFailCount(String url);

    int getRetryCount(String encodedUrl);

}
