/*
 * Keeps process-wide static state for the auth library: an optional client dependency, a store URL
 * and user agent copied from MAMServices, and an OIDC configuration built once from the enrollment
 * config. setClientDependency hands back one fixed adapter, which forwards each call to the
 * registered dependency and falls back to the local values when none is set. Events raised through
 * the adapter go to weakly held listeners on a new thread per event, under a shared lock. The
 * fallbacks return null until loadServices and configureOidc have run.
 */
package com.pelvaro.sdk.appcore.client;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class AmlUtils {

    private static final Logger logger = Logger.getLogger("AMLUtils");

    /**
     * Null until setClientDependency receives a non-null value, and never cleared afterwards,
     * because null arguments are ignored.
     */
    private static IAMLClientDependency dependency;
    /**
     * Filled by loadServices and read only while no dependency is registered.
     */
    private static String storeUrl;
    private static String userAgent;

    /**
     * Each dispatch thread holds this lock while walking the listener list, so concurrent events
     * are delivered one after another.
     */
    private static Object callbackLock = new Object();
    /**
     * Weak references let listeners be collected; cleared entries are skipped at dispatch but stay
     * in the list.
     */
    private static List<WeakReference<AmlEventListener>> listeners = new ArrayList<>();

    /**
     * Null until configureOidc finds all three required values.
     */
    private static OIDCConfiguration oidcConfiguration;

    public interface AmlEventListener {
        void onEvent(final String message);
    }

    // Delegates to the client dependency when one is set, otherwise falls back to locally stored values.
    private static IAMLClientDependency defaultDependency = new IAMLClientDependency() {
        @Override
        public String getActiveStoreUrl() {
            if (dependency != null) {
                return dependency.getActiveStoreUrl();
            }
            return storeUrl;
        }

        @Override
        public OIDCConfiguration getOIDCConfiguration(String s) {
            // Ignores its argument and returns the locally built configuration, even when a
            // dependency is registered.
            return getOidcConfiguration();
        }

        @Override
        public OkHttpClient.Builder getOkHttpClientBuilder() {
            if (dependency != null) {
                return dependency.getOkHttpClientBuilder();
            } else {
                // Without a dependency, every call returns a new builder.
                return createOkHttpClientBuilder();
            }
        }

        @Override
        public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider() {
            if (dependency != null) {
                return dependency.getOkHttpCookieJarProvider();
            }
            // Callers get null here when no dependency is registered.
            return null;
        }

        @Override
        public String getUserAgent() {
            if (dependency != null) {
                return dependency.getUserAgent();
            }
            return userAgent;
        }

        @Override
        public Boolean leverageWebViewForAuthLogin() {
            if (dependency != null) {
                return dependency.leverageWebViewForAuthLogin();
            }
            return false;
        }

        @Override
        public void onEvent(String s) {
            if (dependency != null) {
                dependency.onEvent(s);
            }

            // After forwarding, local listeners receive the tag "LoggedOut" whatever string came
            // in.
            fireEvent("LoggedOut");
            return;
        }

        @Override
        public void onLoggedOut(final String s) {
            if (dependency != null) {
                dependency.onLoggedOut(s);
            }

            fireEvent("LoggedOut");
            return;
        }

    };


    /**
     * Returns the adapter rather than the argument, so callers always go through the fallback
     * logic; a null argument keeps the previous dependency.
     */
    public static synchronized IAMLClientDependency setClientDependency(IAMLClientDependency iamlClientDependency) {
        if (iamlClientDependency != null) {
            dependency = iamlClientDependency;
        }
        return defaultDependency;
    }

    public static synchronized void configureOidc(Context context, MamSdk.OidcConfig oidcConfig) {
        // Only the first successful build counts; later calls with different settings change
        // nothing.
        if (oidcConfiguration == null) {
            logger.debug1("Setting OIDC configuration.");
            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(context);
            if (enrollmentConfig != null) {
                // The caller's client id wins when non-empty; otherwise the enrollment config's id
                // is used.
                String clientId = TextUtils.isEmpty(oidcConfig.getClientId()) ? enrollmentConfig.getOidcAthenaClientId() :
                        oidcConfig.getClientId();
                String redirectURI = oidcConfig.getRedirectURI();
                String oidcDiscoveryEndpoint = enrollmentConfig.getOidcDiscoveryEndpoint();
                // If any value is empty, the configuration stays null and a later call can try
                // again.
                if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(redirectURI) && !TextUtils.isEmpty(oidcDiscoveryEndpoint)) {
                    oidcConfiguration = new OIDCConfiguration(
                            clientId,
                            redirectURI,
                            oidcDiscoveryEndpoint,
                            "offline_access",
                            false,
                            false,
                            null);
                }
                logger.debug1("OIDC Configuration: client id = " + clientId);
                logger.debug1("OIDC Configuration: redirect uri = " + redirectURI);
                logger.debug1("OIDC Configuration: discovery endpoint = " + oidcDiscoveryEndpoint);
            }
        }

    }

    private static void dispatchEvent(final String event) {
        // A new thread per event lets the caller return at once; the order between separate events
        // is not guaranteed.
        Thread thread = new Thread() {
            public void run() {
                synchronized (callbackLock) {

                        for (WeakReference<AmlEventListener> listener: listeners) {
                            AmlEventListener callback = listener.get();
                            if (callback != null) {
                                // Exceptions are caught per listener so one failing callback does
                                // not stop the rest.
                                try {
                                    callback.onEvent(event);
                                } catch (Exception e) {
                                    logger.error("AMLUtils callback threw Exception", e);
                                }
                            }
                        }
                }
            }
        };
        thread.start();

    }

    public static void loadServices(MAMServices services) {
        URL url = services.getEnrollmentConfig().getCitrixStoreURL();
        // A null URL keeps the previous storeUrl, but userAgent below is overwritten even with
        // null.
        if (url != null) {
            storeUrl = url.toString();
        }
        userAgent = services.getUserAgent();
    }

    static void fireEvent(String eventTag) {
        dispatchEvent(eventTag);
    }

    public static OIDCConfiguration getOidcConfiguration() {
        return oidcConfiguration;
    }

    private static OkHttpClient.Builder createOkHttpClientBuilder() {
        // Uses the platform's default certificate and hostname verification.
        return new OkHttpClient.Builder();
    }

}
