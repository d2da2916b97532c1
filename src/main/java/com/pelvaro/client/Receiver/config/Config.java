/*
 * Holds app-wide constants for web caching, thread pools, timeouts, HTTP defaults and demo
 * endpoints, plus a device id and a locale string helper.
 */
package com.pelvaro.client.Receiver.config;

import android.os.Build;

import java.util.Locale;

public class Config {

    public static final String FILE_SCHEMA = "file://";
    // ajax directory
    public static final String WEB_AJAX_DIRECTORY = "ajax";
    // cache directory to store the web cache
    public static final String WEB_CACHE_DIRECTORY = "web_cache";
    public static final int INITIAL_CACHE_CAPACITY = 64;
    public static final int INITIAL_WEB_CACHE_MAP_CAPACITY = 256;

    public static final String LOCAL_IP = "127.0.0.1";
    public static final int ERROR_START_NUM = 1001;
    public static final int THREAD_POOL_SIZE = 3;
    public static final int AUTHMAN_RETRY_COUNT = 3;

    public static final int EXECUTOR_TIMEOUT = 300;
    public static final int THREAD_POOL_TIMEOUT = 30;
    public static final int THREAD_POOL_MAX_SIZE = 5;

    public static final int TIMEOUT_FOR_DIALOG_ACTIVITY = 30;

    public static final int TIMEOUT_FOR_USER_DIALOG = 300;

    /**
     * Non-static inner class used as a namespace; its compile-time constants are read as
     * Config.Http.NAME without any instance.
     */
    public class Http {

        public static final int DEFAULT_HTTP_SOCKETREAD_TIMEOUT = 300000;
        public static final int DEFAULT_REDIRECT_MAX = 5;
        public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 10000;

        public static final int DEFAULT_PROTOCOL_PARAMETER = 16;

        public static final int DEFAULT_HTTP_SOCKET_PORT = 80;
        public static final int DEFAULT_HTTPS_SOCKET_PORT = 443;

        public static final String DEFAULT_HTTP_RESPONSE_CONTENT_ENCODING = "UTF-8";
    }

    /**
     * Read from Build.SERIAL once, when Config is first initialized.
     */
    public static final String  DEVICE_ID = Build.SERIAL;

    /**
     * Builds "language-country, en" from the default locale, e.g. "en-US, en"; a locale without a
     * country gives "fr-, en".
     */
    public static String getLocale() {
        Locale clientLocale = Locale.getDefault();
        return String.format("%s-%s, en", clientLocale.getLanguage(), clientLocale.getCountry());
    }
    public static final String JAVASCRIPT_NAME = "external";
    public static final String DEMO_REGISTRATION_URL = "https://demo-registration.example/RegisterUser";
    public static final String DEMO_SERVER_URL = "https://demo-server.example";
}
