package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.pelvaro.authmanagerlite.data.EventConstant;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.WorkspaceBridge;
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper;
import com.pelvaro.client.Receiver.calraNia.ui.InspectionView;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.webview.CWebView;
import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper;
import com.pelvaro.client.Receiver.ui.ErrorListener;
import com.pelvaro.client.Receiver.ui.activities.ShortcutHelper;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.FileLoggerService;
import com.pelvaro.client.Receiver.util.StreamUtils;
import com.pelvaro.shield.crypto.CtxShieldCrypto;
import com.google.gson.Gson;
import com.nimbusds.jose.util.Base64URL;

import flags.FeatureFlags;

import sso.AadSsoState;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays two roles besides being the page's interface object: it passes ErrorListener calls through
 * to the wrapped listener, and as an InspectionView it replays the latest launch when
 * setProgressVisible is called.
 */
public class JavaScriptService implements ErrorListener, InspectionView {
    /**
     * Launch parameters of the latest launchResource call, replayed by setProgressVisible(false).
     */
    private String resourceParams;
    /**
     * Callback id of the latest launchApp or launchResource call, set in prepareLaunch and reused
     * when a launch is replayed.
     */
    private String callbackId;
    /**
     * Resource id of the latest launchApp call, replayed by setProgressVisible(true).
     */
    private String appRid;
    private String aadjUrl = "https://client.wvd.microsoft.com/arm/webclient/aadj.html";
    private String ssoRedirectUrl = "https://static.example/assets/workspace/html/static/aad_sso_msal_redirect.html";
    private String authorityUrl = "https://login.microsoftonline.com/common/";
    private String clientId = "YOUR_CLIENT_ID";
    private String resourceAppId = "YOUR_RESOURCE_APP_ID";
    /**
     * Base of the authcode value that sendAadError sends to the page when the user cancels the
     * sign-in.
     */
    private String cancelRedirectUrl = "https://client.wvd.microsoft.com/arm/webclient/aadj.html#error=user_cancelled&error_description=UserCancelledTheInteraction";
    /**
     * Status words sent to the page; each constant's name() is written verbatim into the reply, so
     * renaming a constant changes the string the page receives.
     */
    public enum nativeResponseType {
        success, succeeded, canceled, failure, silentfailure, failed, error, subscribed, unsubscribed, ShareFileNotInstalled, UserDeclinedShareFileInstall
    }

    /**
     * Names of the page-side global functions that receive completions; each reply script is built
     * as name(args), so a constant's spelling must match the page's function exactly.
     */
    public enum nativeFunctionResponse {
        ctxs_getStoreDetails_complete, ctxs_getInstalledApps_complete, ctxs_subscribe_complete, ctxs_unsubscribe_complete, ctxs_updateSubscriptionProperties_complete, ctxs_installApp_complete, ctxs_uninstallApp_complete, ctxs_removeApp_complete, ctxs_launchApp_complete, ctxs_launchResource_complete, ctxs_launchResourceWithIca_complete, ctxs_launchAppViaIcaUrl_complete, ctxs_getPNASubscriptionStatus_complete, ctxs_setPNASubscriptionStatus_complete, ctxs_errorDialog_complete, ctxs_goOnline_complete, ctxs_ajax_complete, ctxs_getUserDisplayName_complete, ctxs_launchShareFile_complete, ctxs_launchMSTeams_complete, ctxs_refreshDone_complete, ctxs_getInstalledApps3_complete, ctxs_openWindow_complete, ctxs_isWindowClosed_complete, ctxs_attemptLogoff_complete
    }

    /**
     * Page-side functions that native code calls on its own initiative rather than as a direct
     * reply to a page request.
     */
    public enum otherNativeFunctions {
        ctxs_async_setUserName, ctxs_async_setInstallProgress, ctxs_async_refresh, ctxs_async_giveFocus, ctxs_async_noteLogoff, ctxs_async_getAADAccessToken, ctxs_async_setAADData
    }

    /**
     * Source of the capability list returned by sync_getCapabilities; the names go out in
     * declaration order, minus any entries that flags or store state remove.
     */
    public enum nativeFunction {
        sync_getCapabilities, getStoreDetails, getInstalledApps, getInstalledApps3, subscribe, unsubscribe, installApp, createShortcuts, launchApp, launchResource, launchResourceWithIca, launchViaIcaUrl, loading, ready, noteRefreshStart, refreshDone, settingsMenu, aboutBox, logOff, attemptLogoff, errorDialog, getUserDisplayName, goOnline, ajax, sync_getFileUri, writeTraceMessage, launchShareFile, launchMSTeams, openWindow, closeWindow, focusWindow, isWindowClosed, showAccounts, setUserPreferences, hasMigratedToCloud, dispatchEventToNative2, performAuthorization, performAuthorizationV2, setAADResponse, setAADError, aotTraceMessage
    }

    //AttemptLogoff Reasons
    public enum LogoffReason {
        /**
         * attemptLogoff turns the page's "reason" string into one of these with valueOf, so the
         * page's strings must match these names exactly, case included.
         */
        logoff, userLogoff, passwordReset, inactivityTimeout
    }

    private final ErrorListener errorListener;
    private final WorkspaceBridge bridge;
    private final CWebView webView;
    /**
     * Parses the JSON arguments given to sync_getCapabilities and setUserPreferences.
     */
    private final Gson gson;

    /**
     * Keeps the three collaborators and registers this object with CalraNiaHelper, which is how
     * setProgressVisible can later be invoked to replay a launch.
     */
    public JavaScriptService(ErrorListener errorListener, WorkspaceBridge bridge, CWebView webView) {
        this.errorListener = errorListener;
        this.bridge = bridge;
        this.webView = webView;
        gson = new Gson();
        CalraNiaHelper.setUiCallback(this); // Register for inspect-connection callbacks
    }

    @Override
    public void showErrorType(ErrorType errorType) {
        // Passes the error straight to the listener given at construction; this class adds no
        // handling of its own.
        errorListener.showErrorType(errorType);
    }

    /**
     * Example: resourceId abc produces the script ctxs_refreshDone_complete('abc', false).
     */
    public void sendRefreshDone(String resourceId) {
        String format = String.format("%s('%s', false)", nativeFunctionResponse.ctxs_refreshDone_complete.name(),
                escapeJs(resourceId));
        bridge.evaluateScript(format);
    }

    /**
     * Makes a value safe to place inside a single-quoted JavaScript string literal. A null value
     * becomes the four characters null, so the page receives the string 'null' rather than a
     * JavaScript null.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        // Sixteen extra characters of capacity leave room for a few escape sequences before the
        // builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // The backslash must be doubled first, or it would combine with the next character
                // into a different escape.
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 count as line terminators in JavaScript source, so a raw one
                // inside a string literal would break the script; they are written as escape
                // sequences.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public void loading() {
        AppLogger.info("JSController", "loading()");
        bridge.clearSession();
    }

    @JavascriptInterface
    public void ready() {
        AppLogger.info("JSController", "ready()");
        bridge.onWebUiReady();
    }

    @JavascriptInterface
    public void noteRefreshStart() {
        AppLogger.info("JSController", "noteRefreshStart()");
        bridge.noteRefreshStart();
    }

    @JavascriptInterface
    public void refreshDone(int countSuccess, int countFailure, String resourceId) {
        AppLogger.info("JSController", "refreshDone()");
        bridge.refreshDone(resourceId);
    }

    @JavascriptInterface
    public void settingsMenu(int x, int y, int width, int height) {
        AppLogger.info("JSController", "settingsMenu()");
        bridge.showSettings();
    }

    @JavascriptInterface
    public void aboutBox(int x, int y, int width, int height) {
        AppLogger.info("JSController", "aboutBox()");
        bridge.showAbout();
    }

    @JavascriptInterface
    public void logOff() {
        AppLogger.info("JSController", "logOff()");
        bridge.logoff("", LogoffReason.logoff);
    }

    @JavascriptInterface
    public void getUserDisplayName(String callbackId) {
        AppLogger.info("JSController", "getUserDisplayName() " + callbackId);
        bridge.setLanguage(callbackId);
    }

    @JavascriptInterface
    public String sync_getFileUri(String strMessage) {
        AppLogger.info("JSController", "getFileUri() " + strMessage);

        String uri = bridge.getResourceName(strMessage);

        return uri;
    }

    @JavascriptInterface
    public void storeMenu(int x, int y, int width, int height) {
        AppLogger.info("JSController", "storeMenu()");
        bridge.showStoreList();
    }

    // Synchonous call
    @JavascriptInterface
    public String sync_getCapabilities(String jsonString) {
        AppLogger.info("JSController", "sync_getCapabilities:" + jsonString);

        String jsonStr = null;
        // The page's JSON argument is mapped onto WebMenuConfig; only its menu items are used
        // below.
        WebMenuConfig cm = gson.fromJson(jsonString, WebMenuConfig.class);

        // Arrays.asList gives a fixed-size list, so the names are copied into an ArrayList before
        // the removals below modify it.
        List functions = Arrays.asList(nativeFunction.values());
        ArrayList functionNames = new ArrayList(functions.size());
        for (Iterator it = functions.iterator(); it.hasNext(); ) {
            functionNames.add(((nativeFunction) it.next()).name());
        }


        // launchResource is advertised only when it is enabled for this store and roaming is
        // active; see isLaunchResourceEnabled.
        if (!isLaunchResourceEnabled())
            functionNames.remove(nativeFunction.launchResource.name());

        // createShortcuts is advertised only if a shortcut can be pinned for the current store.
        if (!ShortcutHelper.canPinShortcut(webView.getContext(), bridge.getStoreId())) {
            functionNames.remove(nativeFunction.createShortcuts.name());
        }

        // Stores that are not AAD V1 lose performAuthorizationV2; the match ignores case.
        if (!AadSsoState.isAadV1(bridge.getStoreId())) {
            functionNames.removeIf(f -> isPerformAuthorizationV2((String) f));
        }

        // launchResourceWithIca is advertised only while its feature flag is on.
        if (!FeatureFlags.getInstance().isEnabled(ResourceIds.launchResourceWithIca)) {
            functionNames.remove(nativeFunction.launchResourceWithIca.name());
        }

        // NativeCap gathers the pieces and serializes them; the result is the JSON string returned
        // to the page.
        NativeCap nativeCap = new NativeCap();
        nativeCap.setFunctions(functionNames);
        // The WebMenuConfig is read from the page's JSON. A missing or malformed argument
        // leaves cm unusable at this point.
        nativeCap.setMenuOptions(cm.getMenuItems());
        nativeCap.setFeatureFlags(getWebUiFeatures());
        // The migration-guide flag is taken from bridge.isCloudMigrationEnabled by way of
        // isSessionActive.
        nativeCap.setShowStoreFrontToWorkspaceMigrationGuideInfo(isSessionActive());
        jsonStr = nativeCap.toJson();

        return jsonStr;
    }

    /**
     * Matches performAuthorizationV2 ignoring case, so performauthorizationv2 would also match.
     */
    private static boolean isPerformAuthorizationV2(String capability) {
        if(capability.equalsIgnoreCase(nativeFunction.performAuthorizationV2.name()))
            return true;
        return false;
    }

    /**
     * Asks WebUiFeatureFlag which web UI features are enabled for the current store; the list is
     * placed in the capability JSON.
     */
    public List getWebUiFeatures() {
        WebUiFeatureFlag webUiFeatureFlag = new WebUiFeatureFlag();
        return webUiFeatureFlag.getEnabledFeatures(this.bridge.getStoreId());
    }

    public boolean isSessionActive() {
        // Returns bridge.isCloudMigrationEnabled unchanged.
        return this.bridge.isCloudMigrationEnabled();
    }

    /**
     * Reply to getUserDisplayName. Example: callback 7 and name Ann produce
     * ctxs_getUserDisplayName_complete('7','Ann').
     */
    public void sendUserDisplayName(String callbackId, String userDisplayName) {
        String format = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_getUserDisplayName_complete.name(), escapeJs(callbackId),
                escapeJs(userDisplayName));
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void writeTraceMessage(String message, long timestamp, long traceLength, long since) {
        if (traceLength != 0) {
            message = "++" + traceLength + " " + message;
        } else if (since > 0) {
            message = "+" + since + " " + message;
        }
        AppLogger.info("JSController", "writeTraceMessage:" + message);
        FileLoggerService.Companion.logEventAt(CitrixApplication.getInstance(), message, timestamp);
    }

    @JavascriptInterface
    public void aotTraceMessage(String message) {
        // Handed unchanged to AndroidUtil.logWsuiTrace; nothing is sent back to the page.
        AndroidUtil.logWsuiTrace(message);
    }

    /**
     * Runs before a launch is handed to the bridge. It enables inspection only when roaming,
     * stores the callback id for a later replay, and records whether the launch was an app, so
     * setProgressVisible knows which stored value to replay.
     */
    private void prepareLaunch(String callbackId, boolean isApp ) {
        CalraNiaHelper.setInspectEnabled(bridge.isRoaming());
        this.callbackId = callbackId;
        CalraNiaHelper.setRestartRequested(isApp);
    }

    @Override
    public void setProgressVisible(boolean isApp) {
        AppLogger.info("JSController", "launchResourceAfterVDAReboot called, isApp: " + isApp);
        if (isApp) {
            bridge.launchDirect(appRid, callbackId);
        } else {
            bridge.launchResource(resourceParams, callbackId);
        }
    }

    @JavascriptInterface
    public void launchApp(String rid, String callbackid) {
        AppLogger.info("JSController", "launchApp called, rid=" + rid + ". callbackId=" + callbackid);
        prepareLaunch(callbackid, true);
        appRid = rid;
        bridge.launchDirect(rid, callbackid);
    }

    @JavascriptInterface
    public void launchResource(String strLaunchParams, String callbackId) {
        AppLogger.info("JSController", String.format("launchResource called, strLaunchParams=%s, callbackId=%s", strLaunchParams, callbackId));
        prepareLaunch(callbackId, false);
        this.resourceParams = strLaunchParams;
        bridge.launchResource(strLaunchParams, callbackId);
    }

    @JavascriptInterface
    public void launchResourceWithIca(String strLaunchParams, String callbackId) {
        AppLogger.info("JSController", String.format("launchResourceWithIca called, strLaunchParams=%s, callbackId=%s", strLaunchParams, callbackId));
        bridge.launchResource(strLaunchParams, callbackId);
    }

    @JavascriptInterface
    public void launchViaIcaUrl(String url, String callbackId) {
        AppLogger.info("JSController", "launchApp called : " + url + ". callbackId=" + callbackId);

        String format = String.format("%s('%s','%s', '%s')",
                nativeFunctionResponse.ctxs_launchAppViaIcaUrl_complete.name(), escapeJs(callbackId), nativeResponseType.success.name(), "");
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void getPNASubscriptionStatus(String transportResourceUri, String callbackId) {
        AppLogger.info("JSController", "getPNASubscriptionStatus(), String=" + transportResourceUri + ". callbackid=" + callbackId);

        String format = String.format("%s('%s','%s', '%s')", nativeFunctionResponse.ctxs_getPNASubscriptionStatus_complete.name(), escapeJs(callbackId),
                nativeResponseType.unsubscribed.name(), "");
        bridge.evaluateScript(format);

    }

    @JavascriptInterface
    public void setPNASubscriptionStatus(String unsubscribeResponse, String status, String callbackId) {
        AppLogger.info("JSController", "setPNASubscriptionStatus(), String=" + unsubscribeResponse + ". status=" + status);

        String format = String.format("%s('%s','%s', '%s')", nativeFunctionResponse.ctxs_getPNASubscriptionStatus_complete.name(), escapeJs(callbackId),
                nativeResponseType.unsubscribed.name(), "");
        bridge.evaluateScript(format);

    }

    @JavascriptInterface
    public void getStoreDetails(String storeId) {
        AppLogger.info("JSController", "getStoreDetails:" + storeId);

        String url = bridge.getDeviceId(), description = bridge.getAuthenticationUrl();
        String format = String.format("%s('%s','%s','%s',false)",
                nativeFunctionResponse.ctxs_getStoreDetails_complete.name(), escapeJs(storeId), escapeJs(url), escapeJs(description));
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void getInstalledApps(String request, String callbackId) {
        AppLogger.info("JSController", "getInstalledApps:" + request + " : " + callbackId);
        new Thread(() -> sendInstalledApps(request, callbackId)).start();
    }

    @JavascriptInterface
    public void getInstalledApps3(String request, String callbackId) {
        AppLogger.info("JSController", "getInstalledApps3:" + request + " : " + callbackId);
        // Same threading as getInstalledApps, but the reply goes to
        // ctxs_getInstalledApps3_complete through sendInstalledApps3.
        new Thread(() -> sendInstalledApps3(request, callbackId)).start();
    }

    @JavascriptInterface
    public void subscribe(String rid, String callbackId) {
        AppLogger.info("JSController", "subscribe() rid=" + rid + ". callbackId=" + callbackId);
        String format = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_subscribe_complete.name(), callbackId,
                nativeResponseType.silentfailure.name());
        bridge.setConfigValue(rid, callbackId, true);
    }

    @JavascriptInterface
    public void unsubscribe(String rid, String callbackId) {
        AppLogger.info("JSController", "unsubscribe() rid=" + rid + ". callbackId=" + callbackId);
        String format = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_unsubscribe_complete.name(), callbackId,
                nativeResponseType.silentfailure.name());
        bridge.setConfigValue(rid, callbackId, false);
    }

    /**
     * Picks the completion function by isSubscribe and the word by successful. For example,
     * isSubscribe true with successful false gives
     * ctxs_subscribe_complete('<callbackId>','failure').
     */
    public void sendSubscriptionResult(String rid, String callbackId, boolean isSubscribe, boolean successful) {
        String failure = "failure";
        String format;
        if (isSubscribe) {
            String result = successful ? "subscribed" : failure;
            format = String.format(Locale.getDefault(), "%s('%s','%s')",
                    nativeFunctionResponse.ctxs_subscribe_complete.name(), escapeJs(callbackId), result);
        } else {
            String result = successful ? "unsubscribed" : failure;
            format = String.format(Locale.getDefault(), "%s('%s','%s')",
                    nativeFunctionResponse.ctxs_unsubscribe_complete.name(), escapeJs(callbackId), result);
        }
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void postSubscriptionChange(String rid, String state, String callbackId) {
        AppLogger.info("JSController", "postSubscriptionChange() rid=" + rid + ". state=" + state);
    }

    @JavascriptInterface
    public void updateSubscriptionProperties(String rid, String Properties, String callbackId) {
        AppLogger.info("JSController", "updateSubscriptionProperties() rid=" + rid + ". properties=" + Properties);
        String format = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_updateSubscriptionProperties_complete.name(), escapeJs(callbackId),
                nativeResponseType.silentfailure.name());
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void installApp(String rid, String callbackId) {
        AppLogger.info("JSController", "installApp(), rid=" + rid + ". callbackId=" + callbackId);
        bridge.installApp(rid, callbackId);
    }

    @JavascriptInterface
    public void uninstallApp(String rid, String callbackId) {
        AppLogger.info("JSController", "uninstallApp(), rid=" + rid + ". callbackId=" + callbackId);
        String format = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_uninstallApp_complete.name(), escapeJs(callbackId),
                nativeResponseType.success.name());
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void removeApp(String rid, String callbackId) {
        AppLogger.info("JSController", "removeApp(), rid=" + rid + ". callbackId=" + callbackId);
        String format = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_removeApp_complete.name(), escapeJs(callbackId),
                nativeResponseType.success.name());
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void ajax(String method, String url, String packedHeaders, String data, String saveFileKey, String callbackId) {
        AppLogger.info("JSController", String.format("ajax called. " +
                "Method: '%s', URL: '%s',  packedheaders:'%s', CallbackID: '%s'", method, url, packedHeaders, callbackId));
        if (data != null) AppLogger.info("JSController", " data:" + data);
        if (saveFileKey != null) AppLogger.info("JSController", "savefileKey:" + saveFileKey);
        bridge.addAccount(method, url, packedHeaders, data, saveFileKey, callbackId);
    }

    @JavascriptInterface
    public void pnaSimpleRequest(String url, String request, boolean flag, String callbackId) {
        AppLogger.info("JSController", String.format("pnaSimpleRequest(): " +
                "URL: '%s',  request:'%s', CallbackID: '%s'", url, request, callbackId));
    }


    @JavascriptInterface
    public void goOnline(String storeId, String callbackId) {
        AppLogger.info("JSController", "goOnline store: " + storeId + " callbackId=" + callbackId);
        bridge.authenticate(storeId, callbackId);
    }

    /**
     * The ipAddress argument goes first and the callback id second in the script, the opposite of
     * most other replies.
     */
    public void sendGoOnlineResult(String ipAddress, String callbackId) {
        String format = String.format(Locale.getDefault(), "%s('%s','%s')",
                nativeFunctionResponse.ctxs_goOnline_complete.name(), escapeJs(ipAddress),
                escapeJs(callbackId));
        bridge.evaluateScript(format);
    }

    /**
     * Reply for openWindow, with the store data first and the callback id second.
     */
    public void sendOpenWindowResult(String storeData, String callbackId) {
        String format = String.format("%s('%s', '%s')",
                nativeFunctionResponse.ctxs_openWindow_complete.name(), escapeJs(storeData),
                escapeJs(callbackId));
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void errorDialog(String message, String title, String detail, String extra, String callbackId) {
        AppLogger.info("JSController", "errorDialog() " + message + " : " + title + " : " + detail + " : " + extra + " : " + callbackId);
        bridge.showCertificatePrompt(title, message, detail, extra);
        String format = String.format("%s('%s','%s')", nativeFunctionResponse.ctxs_errorDialog_complete.name(), escapeJs(callbackId), nativeResponseType.success.name());
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void openWindow(String windowUrl, String windowName, String callbackId) {
        AppLogger.verbose("JSController", "openWindow called, Url valid=" + (windowUrl != null) + ". options valid=" + (windowName != null) + ". callbackId =" + callbackId);
        bridge.openWindow(windowUrl, windowName, callbackId);
    }

    @JavascriptInterface
    public void focusWindow(String id) {
        AppLogger.verbose("JSController", "focusWindow called, id:" + id);
        bridge.focusWindow(id);
    }

    @JavascriptInterface
    public void isWindowClosed(String id, String callbackId) {
        AppLogger.verbose("JSController", "isWindowClosed called, id =" + id + ". callbackId id=" + callbackId);
        bridge.isWindowClosed(id, callbackId);
    }

    /**
     * The boolean goes out as the quoted text 'true' or 'false', not as a JavaScript boolean.
     */
    public void sendIsWindowClosed(String callbackId, boolean isClosed) {
        String format = String.format("%s('%s', '%s')",
                nativeFunctionResponse.ctxs_isWindowClosed_complete.name(), escapeJs(callbackId),
                String.valueOf(isClosed));
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void closeWindow(String id) {
        AppLogger.verbose("JSController", "closeWindow called, id:" + id);
        bridge.closeWindow(id);
    }

    @JavascriptInterface
    public void performAuthorization(String request, String callbackId) {
        AppLogger.info("JSController", "SELVEVIO: performAuthorization ");
        AppLogger.traceInfo2("JSController", "SELVEVIO", "performAuthorization initiated by WSUI");
        try {
            JSONObject jsonObject = new JSONObject(request);
            String authCodeUrl = jsonObject.getString("url");
            String redirectionURI = jsonObject.getString("redirectionURI");
            bridge.showAzureSso(authCodeUrl, redirectionURI, callbackId);
        } catch (JSONException e) {
            AppLogger.info("JSController", "SELVEVIO: performAuthorization excpetion" + e.getMessage());
        }
        Map<String, String> events = new HashMap<>();
        events.put("Param1", "SELVEVIO_LOGIN_INITIATED");
        events.put("Param2", "SELVEVIO_AML_LOGIN_WEBVIEW");
        AnalyticsTracker.getInstance().trackEvent("SELVEVIO", events);
    }

    @JavascriptInterface
    public void performAuthorizationV2(String request, String callbackId) {
        AppLogger.info("JSController", "SELVEVIO: performAuthorization ");
        AppLogger.traceInfo2("JSController", "SELVEVIO", "performAuthorization initiated by WSUI");
        Map<String, String> events = new HashMap<>();

        String authCodeUrl = null;
        String redirectionURI = null;
        try {
            JSONObject jsonObject = new JSONObject(request);
            authCodeUrl = jsonObject.getString("url");
            redirectionURI = jsonObject.getString("redirectionURI");
        }
        catch (JSONException e) {

        }

        // The login view type is read from the local database for the current store id.
        String loginViewUsed = ReceiverSqliteHelper.getInstance().getLoginViewType(bridge.getStoreId());
        if (loginViewUsed.equalsIgnoreCase(EventConstant.Companion.getLOGIN_USING_CUSTOMTAB())) {
            // The builder comes from newTabsBuilder rather than being created inline here; the tab
            // shows the page title and may hide its URL bar.
            CustomTabsIntent.Builder customTabsBuilder = newTabsBuilder();
            customTabsBuilder.setShowTitle(true);
            customTabsBuilder.enableUrlBarHiding();
            CustomTabsIntent browserTab = customTabsBuilder.build();
            browserTab.launchUrl(webView.getContext(), Uri.parse(authCodeUrl));
            AadSsoState.instance.recordEvent("SELVEVIO_AML_LOGIN_CUSTOMTAB");
        }
        else {
            bridge.showAzureSso(authCodeUrl, redirectionURI, callbackId);
            AadSsoState.instance.recordEvent("SELVEVIO_AML_LOGIN_WEBVIEW");
        }

        events.put("Param1", "SELVEVIO_LOGIN_INITIATED");
        // Param2 is read after recordEvent, so it reflects the view chosen just above.
        events.put("Param2", AadSsoState.instance.currentLoginMode());
        AnalyticsTracker.getInstance().trackEvent("SELVEVIO", events);
    }

    @JavascriptInterface
    public void setAADError(String aadError) {
        AppLogger.debug("JSController", "SELVEVIO: setAADError:" + aadError);
        AppLogger.traceInfo2("JSController", "SELVEVIO", "auth error received,starting default launch without SSO params");
        Map<String, String> events = new HashMap<>();
        events.put("Param1", "SELVEVIO_LOGIN_WSUI_FAILURE");
        events.put("Param2", AadSsoState.instance.currentLoginMode());
        AnalyticsTracker.getInstance().trackEvent("SELVEVIO", events);
        bridge.deleteResource("");
        AadSsoState.clearState();
    }

    @JavascriptInterface
    public void setAADResponse(String aadResponse) {
        AppLogger.debug("JSController", "AADSO: setAADResponse");
        AppLogger.traceInfo2("JSController", "SELVEVIO", "auth response received from WSUI & launch vda");
        bridge.deleteResource(aadResponse);
        AadSsoState.clearState();
        Map<String, String> events = new HashMap<>();
        events.put("Param1", "SELVEVIO_LOGIN_SUCCESS");
        events.put("Param2", AadSsoState.instance.currentLoginMode());
        AnalyticsTracker.getInstance().trackEvent("SELVEVIO", events);
    }

    @JavascriptInterface
    public void attemptLogoff(String jsonString, String callbackId) {
        AppLogger.info("JSController", "attemptLogoff called, jsonParameters=" + jsonString + ". callbackId=" + callbackId);
        LogoffReason reason = LogoffReason.userLogoff;

        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            String string = String.valueOf(jsonObj.get("reason"));
            reason = LogoffReason.valueOf(string);
        } catch (JSONException e) {
            AppLogger.info("JSController", "Error while parsing json: " + e.getMessage());
        }
        bridge.logoff(callbackId, reason);
    }

    @JavascriptInterface
    public void showAccounts() {
        AppLogger.info("JSController", "showAccounts()");
        bridge.openHelp();
    }

    /**
     * Tells the page that the launch of resourceId was canceled, using the same completion
     * function as a finished launch.
     */
    public void sendLaunchResourceCanceled(String resourceId) {
        String resultString = nativeResponseType.canceled.name();
        String format = String.format(Locale.getDefault(), "%s('%s','%s')",
                nativeFunctionResponse.ctxs_launchResource_complete.name(),
                escapeJs(resourceId), resultString);
        bridge.evaluateScript(format);
    }

    /**
     * Example: resource r1 with successful false gives
     * ctxs_launchResource_complete('r1','failure').
     */
    public void sendLaunchResourceResult(String resourceId, boolean successful) {
        String format = String.format(Locale.getDefault(), "%s('%s','%s')",
                nativeFunctionResponse.ctxs_launchResource_complete.name(),
                escapeJs(resourceId), successful ? nativeResponseType.success.name() : nativeResponseType.failure.name());
        bridge.evaluateScript(format);
    }

    /**
     * Same form as sendLaunchResourceResult, but addressed to ctxs_launchApp_complete.
     */
    public void sendLaunchAppResult(String rid, boolean successful) {
        String format = String.format(Locale.getDefault(), "%s('%s','%s')",
                nativeFunctionResponse.ctxs_launchApp_complete.name(), escapeJs(rid),
                successful ? nativeResponseType.success.name() : nativeResponseType.failure.name());
        bridge.evaluateScript(format);
    }

    /**
     * Sends the page {"authcode": <cancel URL plus a status suffix>} through
     * ctxs_async_setAADData, so the page receives the cancel as if it were an authorization
     * response.
     */
    public void sendAadError(String callbackId){
        JSONObject jsonObject = new JSONObject();
        try {
            String errorResponse = cancelRedirectUrl+"&status=$status";
            jsonObject.put("authcode",errorResponse);
        } catch (JSONException e) {
            AppLogger.info("JSController", "SELVEVIO: invalid authcode");
        }
        String format = String.format(Locale.getDefault(), "%s('%s')",
                otherNativeFunctions.ctxs_async_setAADData.name(), jsonObject.toString());

        AppLogger.info("JSController", "SELVEVIO sending error response to WSUI");
        AppLogger.traceInfo2("JSController", "SELVEVIO", "Auth cancelled on azure login page");
        bridge.evaluateScript(format);
    }

    /**
     * Wraps the code as {"authcode": accessCode} and passes the JSON text as the single string
     * argument of ctxs_async_setAADData.
     */
    public void sendAadAuthCode(String accessCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authcode",accessCode);
        } catch (JSONException e) {
            AppLogger.info("JSController", "SELVEVIO: invalid authcode");
        }
        String format = String.format(Locale.getDefault(), "%s('%s')",
                otherNativeFunctions.ctxs_async_setAADData.name(), jsonObject.toString());

        AppLogger.info("JSController", "SELVEVIO: setting access code to WSUI");
        AppLogger.traceInfo2("JSController", "SELVEVIO", "azure login is success");
        bridge.evaluateScript(format);
    }

    /**
     * Runs on the worker thread started by getInstalledApps, so bridge.evaluateScript is called
     * from that thread too.
     */
    private void sendInstalledApps(String request, String callbackId) {
        String str = bridge.getAppName(request);
        String format = String.format("%s('%s','%s', false)",
                nativeFunctionResponse.ctxs_getInstalledApps_complete.name(), escapeJs(callbackId), escapeJs(str));
        bridge.evaluateScript(format);
    }

    /**
     * Worker-thread half of getInstalledApps3; the request is answered with bridge.getStoreName.
     */
    private void sendInstalledApps3(String request, String callbackId) {
        String value = bridge.getStoreName(request);
        String format = String.format("%s('%s','%s', false)", nativeFunctionResponse.ctxs_getInstalledApps3_complete.name(),
                escapeJs(callbackId), escapeJs(value));
        bridge.evaluateScript(format);
    }

    /**
     * Reads the headers and the body from their sources separately. A failed read leaves that part
     * as an empty string and changes the status to failure and the code to 204, but the reply is
     * still sent. For example, a failed header read with a good body gives failure, 204, empty
     * headers and the body text.
     */
    public void sendAjaxResult(String callbackId, String status, int statusCode, String headersSource, String resultSource) {
        String ajaxResult = "";
        String ajaxHeaderJson = "";
        try {
            ajaxHeaderJson = StreamUtils.readText(headersSource);
        } catch(IOException e){
            AppLogger.error("JSController", AppLogger.stackTraceOf(e));
            status = nativeResponseType.failure.name();
            statusCode = 204;
        }
        try {
            ajaxResult = StreamUtils.readText(resultSource);
        } catch(IOException e){
            AppLogger.error("JSController", AppLogger.stackTraceOf(e));
            status = nativeResponseType.failure.name();
            statusCode = 204;
        }

        String string = String.format(Locale.getDefault(),
                "%s('%s','%s', %d, '%s', '%s' )", nativeFunctionResponse.ctxs_ajax_complete.name(), escapeJs(callbackId), escapeJs(status), statusCode,
                escapeJs(ajaxHeaderJson), escapeJs(ajaxResult));
        bridge.evaluateScript(string);
    }

    /**
     * Sends the same ctxs_ajax_complete call as sendAjaxResult from strings already in hand; note
     * that it takes body before headers but writes headers first in the script.
     */
    public void respondAjax(String callbackId, String status, int statusCode, String body, String headers) {
        bridge.evaluateScript(String.format(Locale.getDefault(), "%s('%s','%s', %d, '%s', '%s' )",
                nativeFunctionResponse.ctxs_ajax_complete.name(), escapeJs(callbackId), escapeJs(status), statusCode,
                escapeJs(headers), escapeJs(body)));
    }

    @JavascriptInterface
    public void setUserPreferences(String upsContent) {
        AppLogger.info("JSController", "setUserPreferences called,upsContent = " + upsContent);
        try {
            UserPreferences userPreferences = gson.fromJson(upsContent, UserPreferences.class);
            UserPreferences.DataFormats dataFormats = userPreferences != null ? userPreferences.getDataFormats() : null;
            if (dataFormats == null)
                return;

            SharedPreferences.Editor sharedPref = CitrixApplication.getInstance().getContext().getSharedPreferences("fcmSharedPreference", Context.MODE_PRIVATE).edit();
            sharedPref.putString("dateFormat", dataFormats.getDateFormat());
            sharedPref.putString("timeFormat", dataFormats.getTimeFormat());
            sharedPref.putString("decimalSeparator", dataFormats.getDecimalSeparator());
            sharedPref.putString("thousandSeparator", dataFormats.getThousandSeparator());
            sharedPref.apply();
        } catch (Exception e) {
            AppLogger.error("JSController", AppLogger.stackTraceOf(e));
        }
    }

    @JavascriptInterface
    public void launchShareFile(String jsonParameters, String callbackId) {
        AppLogger.info("JSController", "launchShareFile called, jsonParameters=" + jsonParameters + ". callbackId=" + callbackId);
        bridge.setPreference(jsonParameters, callbackId);
    }

    @JavascriptInterface
    public void launchMSTeams(String jsonParameters, String callbackId) {
        AppLogger.info("JSController", "launchMSTeams called, jsonParameters=" + jsonParameters + ". callbackId=" + callbackId);
        bridge.launchMSTeams(jsonParameters, callbackId);
    }

    /**
     * Defaults to success and switches to failure only when successful is false.
     */
    public void sendShareFileResult(String resourceId, boolean successful) {
        String resultString = nativeResponseType.success.name();

        if (!successful) {
            resultString = nativeResponseType.failure.name();
        }

        String format = String.format(Locale.getDefault(), "%s('%s','%s')",
                nativeFunctionResponse.ctxs_launchShareFile_complete.name(),
                escapeJs(resourceId), resultString);
        bridge.evaluateScript(format);
    }

    /**
     * Same mapping as sendShareFileResult, sent to ctxs_launchMSTeams_complete.
     */
    public void sendLaunchMsTeamsResult(String resourceId, boolean successful) {
        String resultString = nativeResponseType.success.name();

        if (!successful) {
            resultString = nativeResponseType.failure.name();
        }

        String format = String.format(Locale.getDefault(), "%s('%s','%s')",
                nativeFunctionResponse.ctxs_launchMSTeams_complete.name(),
                escapeJs(resourceId), resultString);
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void createShortcuts(String storeId, String ids, String callbackId) {
        AppLogger.debug("JSController", "createShortcuts() store.id="+storeId + ". ids="+ids + ". callbackId="+callbackId);
        bridge.postMessage(storeId, ids, callbackId);
    }

    /**
     * Both the per-store launchResource flag and roaming must be true; sync_getCapabilities uses
     * this to decide whether to advertise launchResource.
     */
    public  boolean isLaunchResourceEnabled(){
        boolean isEnabled;
        isEnabled = FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.launchResource, bridge.getStoreId()) && bridge.isRoaming();
        AppLogger.debug("JSController", "Is launchResource enabled: " + isEnabled);
        return isEnabled;
    }

    /**
     * RESULT_SUCCESS maps to success, RESULT_ERROR to failed and USER_CANCELLED to silentfailure.
     * Any other value leaves the script as an empty string, which is still passed to
     * evaluateScript.
     */
    public void sendInstallAppResult(String rid, XMAdapter.InstallAppResult result) {
        String format = "";
        switch (result) {
            case RESULT_SUCCESS:
                format = String.format("%s('%s','%s')",
                        nativeFunctionResponse.ctxs_installApp_complete.name(),
                        escapeJs(rid), nativeResponseType.success.name());
                break;
            case RESULT_ERROR:
                format = String.format("%s('%s','%s')",
                        nativeFunctionResponse.ctxs_installApp_complete.name(),
                        escapeJs(rid), nativeResponseType.failed.name());
                break;
            case USER_CANCELLED:
                format = String.format("%s('%s','%s')",
                        nativeFunctionResponse.ctxs_installApp_complete.name(),
                        escapeJs(rid), nativeResponseType.silentfailure.name());
                break;
            default:
                break;
        }
        bridge.evaluateScript(format);
    }

    /**
     * The second argument is JSON text such as {"result":"success"}; its double quotes can sit
     * inside the single-quoted literal without escaping.
     */
    public void sendAttemptLogoffResult(String callbackId, nativeResponseType responseStatus) {
        String result = String.format("{\"result\":\"%s\"}", responseStatus.name());
        String format = String.format(Locale.getDefault(), "%s('%s','%s')", nativeFunctionResponse.ctxs_attemptLogoff_complete.name(), escapeJs(callbackId), result);
        bridge.evaluateScript(format);
    }

    @JavascriptInterface
    public void dispatchEventToNative2(String upsContent) {
        AppLogger.info("JSController", "dispatchEventToNative2 called,upsContent = " + upsContent);
        try {
            bridge.handleResponse(NativeEventParser.parse(upsContent));
        } catch (Exception e) {
            AppLogger.debug("JSController", "Exception while adding shortcuts " + e.getLocalizedMessage());
        }
    }

    /**
     * Produces the script ctxs_async_noteLogoff() with no arguments.
     */
    public void sendNoteLogoff() {
        String format = String.format("%s()", otherNativeFunctions.ctxs_async_noteLogoff.name());
        bridge.evaluateScript(format);
    }

    /**
     * Supplies a new Custom Tabs builder for performAuthorizationV2.
     */
    public CustomTabsIntent.Builder newTabsBuilder() {
        return new CustomTabsIntent.Builder();
    }

    /**
     * Builds the JSON object sent with ctxs_async_getAADAccessToken. The resource app id and
     * authorize URL go under the AzureSSOn-prefixed keys, and cnf carries the key hash. A
     * JSONException makes it return null.
     */
    String buildAadParams(String correlationId, String deviceId, String clientId,
                                 String redirectUri, String authorizeUrl, String cnf, String resourceAppId) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("correlationId",correlationId);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("clientId", clientId);
            jsonObject.put("redirectUri", redirectUri);
            jsonObject.put("AzureSSOnResourceAppId", resourceAppId);
            jsonObject.put("AzureSSOnAuthorizeUrl", authorizeUrl);
            jsonObject.put("cnf", cnf);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject.toString();
    }
    
    /**
     * Hashes the UTF-8 bytes of input with SHA-256 and encodes the 32-byte digest as Base64URL.
     * The platform must provide both SHA-256 and UTF-8, so the rethrown unchecked exceptions mark
     * conditions the code does not expect to meet.
     */
    public String sha256Base64Url(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            return com.nimbusds.jose.util.Base64URL.encode(hash).toString();
        } catch (NoSuchAlgorithmException e1) {
            throw new RuntimeException(e1);
        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Fetches the public key for endpoint as a JWK and returns the hash of its required members e,
     * kty and n, taken in that sorted order as in a JWK thumbprint. The full key including alg is
     * stored in AadSsoState. A missing member makes it return null.
     */
    private String computeKeyHash(String endpoint) {
        String jwkJson = CtxShieldCrypto.Companion.fetchEndpointPublicKeypairInJwk(endpoint);
        try {
            // All four members must be present; getString throws for any absent one, which ends in
            // the null return.
            JSONObject json = new JSONObject(jwkJson);
            String e = json.getString("e");
            String kty = json.getString("kty");
            String n = json.getString("n");
            String alg = json.getString("alg");

            // Create canonical JWK (for hashing)
            String canonicalJwk = String.format("{\"e\":\"%s\",\"kty\":\"%s\",\"n\":\"%s\"}",
                                                e, kty, n);
            // Create final JWK (including all fields)
            String finalJwk = String.format("{\"e\":\"%s\",\"kty\":\"%s\",\"n\":\"%s\",\"alg\":\"%s\"}",
                                            e, kty, n, alg);

            // Store the final JWK
            AadSsoState.instance.storeKeyJson(finalJwk);

            // Hash only the canonical JWK
            return sha256Base64Url(canonicalJwk);
        } catch (JSONException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * The deviceId doubles as the key endpoint for computeKeyHash, and no script is sent when that
     * hash is null. The V1 and V2 branches build the same ctxs_async_getAADAccessToken call; the
     * enum constant is formatted through toString, which equals its name. A store that is neither
     * V1 nor V2 leaves the script empty.
     */
    public void handleAadToken(String correlationId, String deviceId, String storeName, String storeUrl, String authorizeUrl, String clientId, String redirectUri, String resourceAppId) {
        String cnf = computeKeyHash(deviceId);
        AppLogger.info("JSController", "SELVEVIO: getSelveVioToken invoked");
        if (cnf != null) {
            String format = "";
            if (AadSsoState.isAadV1(storeUrl)) {
                format = String.format(Locale.getDefault(), "%s('%s')", otherNativeFunctions.ctxs_async_getAADAccessToken,
                                       buildAadParams(correlationId,deviceId,clientId,redirectUri,
                                                      authorizeUrl,cnf,resourceAppId));
            } else if (AadSsoState.isAadV2(storeUrl)) {
                format = String.format(Locale.getDefault(), "%s('%s')", otherNativeFunctions.ctxs_async_getAADAccessToken,
                        buildAadParams(correlationId,deviceId,clientId,redirectUri,
                                authorizeUrl,cnf,resourceAppId));
            }
            bridge.evaluateScript(format);
        }
    }
}
