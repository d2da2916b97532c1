package com.pelvaro.sdk.core.api;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.config.internal.LoggingParams;
import com.pelvaro.sdk.core.event.EventManager;
import com.pelvaro.sdk.core.exception.InitializationException;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.logging.helper.LoggingConstants;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.File;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

/**
 * Core Citrix Mobile SDK API.
 * <br>
 * <br> This class exposes following APIs:
 * <br>
 * <br> <b> LoggerAPI : </b>Logging mechanism for the SDK.
 * <br> {@link #getLogger(String) getLogger(String)}
 * <br>
 * <br> <b> LoggingAPI : </b>Control of the native CtxLog logging.
 * <br>
 * <br> <b> ConfigAPI : </b>Configuration access.
 * <br> {@link #getConfigAPI() getConfigAPI()}
 * <br>
 * <br> <b> SecurityAPI : </b>Secure storage of data.
 * <br> {@link #getSecureStorageAPI() getSecureStorageAPI()}
 * <br>
 */
public class CoreSdk {

    /** An event listener for SDK events. */
    public interface SdkEventListener extends EventListener
    {
        /** The scheme for events of this API. */
        String SCHEME = "event";

        /** Authorities for authentication. */
        String AUTHORITY_AUTH = "auth";

        /** Authority for features in configuration.  */
        String AUTHORITY_FEATURES = "features";

        /** Authority for properties. */
        String AUTHORITY_PROPERTIES = "properties";

        /** Authority for resources. */
        String AUTHORITY_RESOURCES = "resources";

        /** Authority for policies in configuration. */
        String AUTHORITY_POLICIES = "policies";

        // types:
        /** Modification type: initial. */
        String PATH_INITIAL = "/initial/";
        /** Modification type: added. */
        String PATH_ADDED = "/added/";
        /** Modification type: changed. */
        String PATH_CHANGED = "/changed/";
        /** Modification type: deleted. */
        String PATH_DELETED = "/deleted/";
        /** Modification type: removed. */
        String PATH_REMOVED = "/removed/";

        // keys:

        /** key for event data: name. */
        String KEY_NAME = "name";
        /** key for event data: value before change, if necessary. */
        String KEY_OLD_VALUE = "oldValue";
        /** key for event data: new value. */
        String KEY_NEW_VALUE = "newValue";

        // Special startEventCallback values:

        /** Matches all events. */
        String MATCH_ANY_PATH = "*/*";

        /**
         * An event happened that this event listener was registered for.
         * @param uri The event URI (e.g. {@code "event://resources/changed/"})
         * @param extras Additional information about the event.
         */
        void onEvent(Uri uri, Bundle extras);
    }

    /**
     * Register an event listener for receiving event notifications.
     * @param listener the listener to receive the notifications
     * @return true for success; false to try again later
     */
    public static boolean startEventCallback(SdkEventListener listener)
    {
        // This delegates to the shared static EventManager. A false result tells the caller to
        // retry later rather than that registration is permanent.
        return eventManager.addListener(listener);
    }

    /**
     * Deregister an event listener to stop receiving event notifications.
     * @param listener the listener to stop receiving the notifications.
     * @return true if the event listener was registered before.
     */
    public static boolean stopEventCallback(SdkEventListener listener)
    {
        return eventManager.removeListener(listener);
    }

    /** Defines supported targets routing */
    public enum LoggingTarget {
        NONE, FILE, CONSOLE
    }

    /**
     * Defines the targets to which CTX Logger writes log content.
     * @param outputs target locations to which CTX Logger should write
     * (either file or console).
     */
    public void loggingSetTargets(LoggingTarget... outputs) {
        int target = 0;
        if (outputs != null) {
            for (LoggingTarget each : outputs) {
                // The mask is built from enum ordinals, so NONE adds 0, FILE adds 1 and CONSOLE
                // adds 2. For example, FILE plus CONSOLE gives 1 | 2 = 3. A null or empty argument
                // yields 0.
                target |= each.ordinal();
            }
        }
        CtxLog.setTargets(target);
    }

    /**
     * Defines the targets to which CTX Logger writes log content.
     * @param targets bit mask of the target locations.
     */
    public void loggingSetTargets(int targets) {
        CtxLog.setTargets(targets);
    }

    /**
     * Adds a new file or replaces the existing file
     * with same name in the support bundle.
     * @param key name of file (can include directory structure that will be
     *            applied in zip file)
     * @param content reference to the file content as a byte array
     */
    public void loggingAddToSupportBundle(String key, byte[] content) {
        CtxLog.addToSupportBundle(key, content);
    }

    /**
     * Adds a new file or replaces the existing file
     * with same name in the support bundle.
     * @param fileToAdd the file to add
     */
    public void loggingAddToSupportBundle(File fileToAdd) {
        CtxLog.addToSupportBundle(fileToAdd);
    }

    /**
     * Sets the logging level for the application specific logs
     * written by CtxLog.
     *
     * @param level logging level for native logs
     */
    public void loggingSetLevel(Logger.LoggerLevel level) {
        // The enum ordinal is used as the numeric level, so the order of LoggerLevel constants
        // defines the numbers that both loggers receive.
        Logger.setLoggerLevel(level.ordinal());
        CtxLog.setLevel(level.ordinal());
    }

    /**
     * Sets the logging level for the Logger and CtxLog.
     *
     * @param level logging level as number
     */
    public void loggingSetLevel(int level) {
        Logger.setLoggerLevel(level);
        CtxLog.setLevel(level);
    }

    /**
     * Turn on logging
     * @param enable if true enables logging when it is not already enabled.
     *               If false disables enabled logging.
     */
    public void loggingSetEnabled(boolean enable) {
        CtxLog.enable(enable);
    }

    /**
     * Removed all logs
     */
    public void loggingClearLogs() {
        CtxLog.clearLogs();
    }

    /**
     * Add a Key/value pair to attributes
     * @param key name of the property to be added
     * @param value value of the property
     */
    public void loggingSetAttribute(String key, String value){
        CtxLog.setAttribute(key,value);
    }

    /**
     * Get the current CtxLog level.
     * @return CtxLog level
     */
    public Logger.LoggerLevel loggingGetLevel() {
        // The numeric CtxLog level is mapped back to an enum here. The provider treats a null
        // result as INFO.
        return Logger.getLoggerLevel(CtxLog.getLevel());
    }

    /** Get the target locations to which CTX Logger is currently writing.
     * @return targets to which CTXLogger is currently writing
     */
    public int loggingGetTargets() {
        return CtxLog.getTargets();
    }

    /**
     * Sets the number of rolling log files to keep.
     * @param maxFiles Controls how may rolling log files to keep.
     */
    public void loggingSetMaxFileCount(int maxFiles) {
        CtxLog.setMaxFileCount(maxFiles);
    }

    /**
     * Get the maximum number of rolling log files CtxLog is configured to
     * keep.
     * @return maximum number of rolling log files to keep
     */
    public int loggingGetMaxFileCount() {
        return CtxLog.getMaxFileCount();
    }

    /**
     * Sets the max rolling log file size.
     * @param maxKbytes Beyond this size CtxLog will start rolling into
     *                  additional log files.
     */
    public void loggingSetMaxFileSize(int maxKbytes) {
        CtxLog.setMaxFileSize(maxKbytes);
    }

    /**
     * Gets the rolling log file size currently configured for CTXLog.
     * @return rolling log file size currently configured for CTXLog
     */
    public int loggingGetMaxFileSize() {
        return CtxLog.getMaxFileSize();
    }

    /**
     * Zips up the log files and returns the zip file.
     * @return File containing the zip file with the log files
     */
    public File loggingGetSupportBundleZip() {
        return CtxLog.zipLogFiles();
    }

    /**
     * Reset logging to the default Log Settings
     */
    public void loggingResetSettings() {
        CtxLog.Detail("CoreSdk", "Citrix Logger native set to default");
        Logger.setLoggerLevel(LoggingConstants.DEFAULT_LOG_LEVEL);
        // This call sets the Logger level a second time, together with CtxLog, so both stay in
        // step.
        loggingSetLevel(LoggingConstants.DEFAULT_LOG_LEVEL);
        // Defaults applied on reset are two rolling files of two kilobytes each, passed in the
        // units the setters expect.
        loggingSetMaxFileCount(2);
        loggingSetMaxFileSize(2);
        // A value of 3 is the same mask that loggingSetTargets(FILE, CONSOLE) builds from ordinals
        // 1 | 2.
        loggingSetTargets(3);
    }

    /**
     * Checks the enablement of logging activity.
     * @return {@code true} if logging activity is enabled,
     *         {@code false} otherwise.
     */
    public boolean loggingGetIsEnabled() {
        return CtxLog.isEnabled();
    }

    /**
     * Requests to persist the {@link LoggingParams} object in
     * {@link SecureStorageAPI}.
     *
     * @param context Application context used to persist logging settings.
     * @return {@code true} if persisted successfully,
     *         {@code false} on failure.
     */
    public boolean loggingPersistSettings(Context context) {
        final LoggingParams params = new LoggingParams();

        // This snapshots the live CtxLog settings rather than any stored LoggingParams, so changes
        // made through the setters are what get persisted.
        params.setLevel(CtxLog.getLevel());
        params.setMaxFiles(CtxLog.getMaxFileCount());
        params.setMaxFileSize(CtxLog.getMaxFileSize());
        params.setMode(CtxLog.getTargets());

        // The settings are stored under the key "LoggingParams" with a final argument of 0. The
        // boolean result comes directly from secure storage.
        return SecureStorageAPI.getInstance()
                .putJsonObject(context,
                        "LoggingParams", params, 0);
    }

    /**
     * Notifies an event.
     * @param eventName a path prefix may be prepended to give more context.
     *        This may even be used for schemes such as:
     * <code>event://resources/searching/http/example.com/a.html</code>
     * @param extras event data in the form of key/value pairs.
     */
    public static void notifyEvent(String eventName, Bundle extras)
    {
        eventManager.notifyEvent(eventName, extras);
    }

    /**
     * Notifies an event.
     * @param eventName The event name.
     * @param value Associated string value
     */
    public static void notifyEvent(String eventName, String value) {
        eventManager.notifyEvent(eventName, value);
    }

    /**
     * Notifies an event.
     * @param eventName The event name.
     * @param values Array of associated values
     */
    public static void notifyEvent(String eventName, List<String> values) {
        eventManager.notifyEvent(eventName, values);
    }

    /**
     * Notifies an event.
     * @param eventName The event name.
     * @param values Associated key-value pair (Map) values
     */
    public static void notifyEvent(String eventName,
                                   Map<String, String> values) {
        eventManager.notifyEvent(eventName, values);
    }

    /**
     * Registers for events including the given pattern.
     * @param eventName The type of event (e.g. features or privacy).
     * @param pattern The pattern to match the event type against.
     * @param listener The listener to call when the event occurs.
     * @return true for success; false to try again later
     */
    public static boolean startEventCallback(String eventName, String pattern,
                                             SdkEventListener listener) {
        return eventManager.addListener(eventName, pattern, listener);
    }

    /**
     * Registers for events including the given pattern.
     * This is the overloaded variant of
     * {@link #startEventCallback(String, String, SdkEventListener)}
     * matching any path.
     * @param eventName The type of event (e.g. features or privacy).
     * @param listener The listener to call when the event occurs.
     * @return true for success; false to try again later
     */
    public static boolean startEventCallback(String eventName,
                                             SdkEventListener listener)
    {
        return eventManager.addListener(eventName,
                                        SdkEventListener.MATCH_ANY_PATH,
                                        listener);
    }

    /**
     * Deregisters for events including the given pattern.
     * @param eventName The type of event (e.g. features or privacy).
     * @param pattern The pattern to match the event type against.
     * @param listener The listener to call when the event occurs.
     * @return true for success; false to try again later
     */
    public static boolean stopEventCallback(String eventName, String pattern,
                                            SdkEventListener listener) {
        return eventManager.removeListener(eventName, pattern, listener);
    }

    /**
     * Deregisters for events including the given pattern.
     * This is the overloaded variant of
     * {@link #stopEventCallback(String, String, SdkEventListener)}
     * matching any path.
     * @param eventName The type of event (e.g. features or privacy).
     * @param listener The listener to call when the event occurs.
     * @return true for success; false to try again later
     */
    public static boolean stopEventCallback(String eventName,
                                            SdkEventListener listener)
    {
        // Removal must use the same MATCH_ANY_PATH pattern as the matching start call, or the
        // listener will not be found.
        return eventManager.removeListener(eventName,
                                           SdkEventListener.MATCH_ANY_PATH,
                                           listener);
    }

    ////////////////////////////////////////////////////////////////////////////
    // infrastructure
    ////////////////////////////////////////////////////////////////////////////

    /** Logger handle for class CoreSdk */
    private static Logger LOG = Logger.getLogger("CoreSdk");
    /** Flag controlling static initialization for class CoreSdk. */
    private static boolean initialized = false;
    /** Singleton instance */
    private static CoreSdk instance;
    /** Application specific context */
    private static Context appContext;
    /** Common place to manage events and their listeners */
    private static EventManager eventManager = new EventManager();

    /**
     * Private constructor to ensure this is never instantiated from another
     * class.
     */
    private CoreSdk() {
    }

    /**
     * Get an application context if not already.
     *
     * @param context the application context if not available explicitly.
     * @return the application context
     */
    private static Context toApplicationContext(Context context) {
        Context applicationContext;

        // Is the provided context an application context?
        if (!(context instanceof Application)) {
            // App not provided. Try to obtain application context
            applicationContext = context.getApplicationContext();
        } else {
            applicationContext = context;
        }

        // Some contexts don't provide access to an app context
        if (applicationContext != null) {
            return applicationContext;

        } else {
            // This falls back to the given context when getApplicationContext() returns null.
            return context;
        }
    }

    /**
     * Initializes the Citrix logging framework.
     * @param context the Android application context
     */
    private static void initLogging(Context context) {

        try {

            // Initialize CtxLog.
            CtxLog.initialize(context, false);

            CtxLog.enable(true);

            //Get LoggingParams
            final LoggingParams params =
                    LoggingParams.getInstance(context);

            // Set logging configuration from LoggingParams.
            CtxLog.PerfLoggerInit(params.getLevel());
            // The stored LoggingParams level, targets, file size and file count override the
            // native defaults at startup.
            CtxLog.setLevel(params.getLevel());
            CtxLog.setTargets(params.getMode());
            CtxLog.setMaxFileSize(params.getMaxFileSize());
            CtxLog.setMaxFileCount(params.getMaxFiles());
            CtxLog.setAttribute("PackageName", context.getPackageName());

            // reflect level in Logger:
            Logger.setLoggerLevel(params.getLevel());

            CtxLog.Info("CoreSdk",
                        "Citrix Logging initialized: "
                        + params.toString());

        } catch (UnsatisfiedLinkError le) {
            // A link error here means the native libraries loaded but a native entry point is
            // missing. This is wrapped so callers see one exception type.
            throw new InitializationException("Failed to initialize Citrix " +
                                                      "Logging native libs", le);
        } catch (Exception e) {
            throw new InitializationException("Failed to initialize Citrix " +
                                                      "Logging Framework: ", e);
        }
    }

    /**
     * Loads the native logging libs and initializes logging.
     * @param context The Android context used for initialization
     *                of the logging.
     * @return true if native libs could be loaded, false otherwise.
     */
    private static boolean loadNativeLibs(Context context) {
        boolean resultRet;

        try {
            // log4cpp is loaded before ctxlog, which depends on it in this load order.
            System.loadLibrary("log4cpp");
            System.loadLibrary("ctxlog");
            initLogging(context);
            resultRet = true;
        } catch (UnsatisfiedLinkError le) {
            // A failure is logged with android.util.Log because the SDK logger may not work
            // without the native libraries.
            Log.wtf("CoreSdk", "Unsatisfied Link Error caught", le);

            resultRet = false;
        } catch (Exception e) {
            Log.wtf("CoreSdk", "LoggingSDK native libs loading failed", e);

            resultRet = false;
        }

        // Logger is told whether the native backend is usable, so it can route its output
        // accordingly.
        Logger.setNativeLibFailure(!resultRet);

        return resultRet;
    }

    /**
     * Singleton implementation of core SDK.
     *
     * @return the one and only instance.
     */
    public synchronized static CoreSdk getInstance(Context context) {
        // Only the first caller's context is used. Later calls return the same instance whatever
        // context they pass.
        if (CoreSdk.instance == null) {

            /* Initialize singleton */
            CoreSdk.instance = new CoreSdk();
            // initialize() is also public and guarded by its own flag, so calling it before
            // getInstance does not initialize twice.
            initialize(context);
            logVersionInfo();
        }

        return instance;
    }

    /**
     * Get version information.
     *
     * @return the version information as string.
     */
    public static String getVersionInfo() {
        return "Release_25.7.0-2 (release)";
    }

    /** Initialize all components and the SDK as such. */
    public static synchronized void initialize(Context context) {

        if (!initialized) {

            // The flag is set before any work is done. If native loading fails, a later call will
            // not retry.
            initialized = true;

            // Use the application context and not an activity context.
            appContext = toApplicationContext(context);

            /* Load necessary native libs */
            loadNativeLibs(appContext);

            // Messages cached before the native logger was ready are flushed once loading has been
            // attempted.
            Logger.flushCache();

            LOG.info("Core SDK initialized");
            logVersionInfo();
        }
    }

    /**
     * Log version information.
     */
    public static void logVersionInfo() {
        CoreSdk.LOG.info("CoreSDK: " + CoreSdk.getVersionInfo());
    }

    /** Resets the {@link EventManager} instance. FOR TESTING ONLY! */
    public static void testApiResetEventManager()
    {
        // This replaces the manager, so every listener registered earlier is dropped.
        eventManager = new EventManager();
    }

    /**
     * @return the instance of the configuration API.
     */
    public ConfigAPI getConfigAPI() {
        return ConfigAPI.getInstance();
    }

    /**
     * Gets the crypto API.
     *
     * @param cryptoType the id of the requested cryptographic API.
     * @return CryptoAPI the cryptographic API
     */
    public CryptoAPI getCryptoAPI(CryptoAPI.CryptoType cryptoType) {
        // appContext stays null until initialize() has run, and it is passed as-is to CryptoAPI.
        return CryptoAPI.getInstance(appContext, cryptoType);
    }

    /**
     * @param classname What appears on the left column for logs, by convention
     *                  this should be the name of the class in logging.
     * @return the instance of the logging API to be used.
     */
    public Logger getLogger(String classname) {
        return Logger.getLogger(classname);
    }

    /**
     * @return the instance of the secure storage.
     */
    public SecureStorageAPI getSecureStorageAPI() {
        return SecureStorageAPI.getInstance();
    }

}
