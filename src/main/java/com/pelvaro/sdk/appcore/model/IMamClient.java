package com.pelvaro.sdk.appcore.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;

import java.util.List;
import java.util.Map;

/**
 * Operations a MAM client implementation offers to the SDK: state, enrollment, certificates,
 * tunnel configuration and policies.
 */
public interface IMamClient {
    /**
     * Queries whether the SDK is managing the application.
     */
    boolean isManaging();

    /**
     * Queries the state of the server and client held by the MAM Services SDK.
     * <p>
     * Useful for checking things like lock state.
     *
     * @param context An Android Context.
     */
    boolean syncState(Context context);

    void refreshDeviceState(Context context, MamSdkCallback reqListener);

    void login(Context context, Messenger msgr);

    void refreshResources(Context context, MamSdkCallback reqListener);

    List<String> getAGFQDNList(Context context);

    String authEventFilter(String url);

    /**
     * Returns whether the activity was started; the result arrives in the activity's
     * onActivityResult under requestCode.
     */
    boolean startSTATicketActivityForResult(Activity activity, int requestCode);

    MamSdkResults authenticateToGateway(Context context, MamSdkCallback reqListener);

    void refreshSTATicket(Context context, MamSdkCallback reqListener);

    /**
     * Obtains a client certificate for the user.
     *
     * @param context            The current Android context.
     * @param forceUnprotectedEP If <tt>true</tt>, the SDK should return the less secure of the two endpoints.
     *                           If <tt>false</tt>, the SDK will return the more secure of the two endpoints.
     * @return The response data. May be null on errors
     */
    Bundle getCert(Context context, boolean forceUnprotectedEP);

    /**
     * Revokes the generated certificate if the certificate is being managed by this client or
     * if the user is required to authenticate with PIN, and user name is empty.
     *
     * @param context  The current Android context
     * @param force    If <tt>true</tt>, the SDK should clear its own record of the certificate ID
     * @param userName The name of the user that certificate ID is intended to be unbound from.
     *                 This may be used in cases where CEM is used by User A and Secure Hub by User B
     *                 and the SDK now needs to remove the certificate that was generated for User A.
     * @return The response data. May be null on errors
     */
    Bundle revokeCert(Context context, boolean force, String userName);

    MamState.MAMClientType getClientType();

    Map<String, String> getClientProperties();

    /**
     * Returns the "mail" entry of the comma separated SEND_LDAP_ATTRIBUTES client property,
     * or an empty string if there is none.
     */
    default String getLdapEmail() {
        Map<String, String> clientProperties = getClientProperties();
        if (clientProperties != null && clientProperties.containsKey(SEND_LDAP_PROPERTIES)) {
            // Split only on ",", so a value that itself contains a comma is cut short.
            String[] attributes = clientProperties.get(SEND_LDAP_PROPERTIES).split(",");
            for (String attribute : attributes) {
                // split drops a trailing empty part, so "mail=" gives length 1 and is skipped.
                String[] keyValue = attribute.split("=");
                if (keyValue.length > 1 && MAIL.equals(keyValue[0])) {
                    return keyValue[1].trim();
                }
            }
        }
        return "";
    }

    /**
     * Defaults to the user name; implementations may override with a separate LDAP id.
     */
    default String getLdapUserId(Context context) {
        return getUserName(context);
    }

    Bundle getFeatureFlagsIdentityBundle(Context context);

    String getUserName(Context context);

    void enroll(Context appContext,
                Handler handler,
                String inviteToken,
                MamSdkCallback callback);

    void refreshClientProperties(Context context, MamSdkCallback callback);

    IMdxDictionary getDictionaryAPIs();

    /**
     * Unlike getTunnelConfiguration, this fetches again and can throw on failure.
     */
    TunnelConfiguration refreshTunnelConfiguration(Context context) throws MamSdkException;

    TunnelConfiguration getTunnelConfiguration(Context context);

    Bundle getTranslatedUrl(Context context, String url, boolean followRedirects, boolean wait);

    void refreshPolicies(Context context, MamSdkCallback aCallback);

    <T extends TunnelConfiguration> void saveTunnelConfiguration(Context context, T tunnelConfiguration);

    <T extends TunnelConfiguration> T loadTunnelConfiguration(Context context);

    void unenroll(Context appContext, Handler handler, MamSdkCallback callback);

    public static final String MAIL     = "mail";
    public static final String SEND_LDAP_PROPERTIES = "SEND_LDAP_ATTRIBUTES";

}
