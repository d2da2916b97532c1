/*
 * Supplies the auto-configuration flow with platform-side services: building discovery-service
 * URLs, fetching and deserializing configuration documents, checking and recording the
 * periodic-configuration schedule, and classifying user input. Network fetches go through a
 * NetworkProvider obtained lazily from a supplier, and each response body goes to
 * deserializeEntity, which parses the JSON with Gson and then calls the entity's postProcess.
 * Scheduling state and preference metadata are read and written through an AutoConfigDbHelper,
 * which every database method opens and closes in its own try-with-resources block. The
 * no-argument constructor leaves the network supplier and the URI processor null, so the fetch
 * methods depend on the two-argument constructor.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import resources.ResourceIds;

import flags.FeatureFlags;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import androidx.preference.PreferenceManager;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationWorker;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.NetworkProvider;
import com.pelvaro.client.Receiver.util.autoconfig.PostProcessable;
import com.pelvaro.client.Receiver.util.autoconfig.external.LogcatLogger;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Setting;
import com.pelvaro.client.Receiver.util.autoconfig.payload.SettingDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kotlin.jvm.functions.Function1;

public class DefaultUtilityProvider implements UtilityProvider {
    private static final String TAG = "UtilityProvider";

    /**
     * Assigned once, in the static block at the end of the class; both fetch methods build their
     * URLs on this authority.
     */
    private static final String AUTHORITY;
    private static final String AUTHORITY_RELEASE = "discovery.cem.cloud.us";
    private static final String AUTHORITY_DEBUG = "discovery.cem.cloudstaging.us";

    private static final String CONFIGURATION_PATH = "/ads/root/domain";
    private static final String RECORDS_PATH = "/ads/root/url";
    private static final String CHANNEL = "channel";
    private static final String PLATFORM_SEGMENT = "os";
    private static final String PLATFORM_VALUE = "android";
    private static final String APPLICATION_SEGMENT = "product";
    private static final String APPLICATION_VALUE = "workspace";
    private static final String HTTP_SCHEME = "https";
    private static final int SSL_PORT = 443;
    /**
     * These adapt deserializeEntity to the Function1 form passed to httpGet, casting the untyped
     * argument to InputStream.
     */
    private final Function1 configDeserializer = stream -> deserializeEntity((InputStream) stream, Configuration.class);
    private final Function1 recordDeserializer = stream -> deserializeEntity((InputStream) stream, ConfigurationRecord.class);
    private final UriProcessor uriProcessor;
    private final Gson gson;
    private final Logger logger;
    private final Supplier<NetworkProvider> networkProviderSupplier;

    /**
     * Cached by getNetworkProvider, so the supplier is invoked only on the first fetch.
     */
    private NetworkProvider networkProvider;

    public DefaultUtilityProvider() {
        networkProviderSupplier = null;
        uriProcessor = null;

        logger = new LogcatLogger();
        gson = new GsonBuilder()
            .registerTypeAdapter(Setting.class, new SettingDeserializer())
            .create();
    }

    public DefaultUtilityProvider(Supplier<NetworkProvider> networkProviderSupplier, UriProcessor uriProcessor) {
        this.networkProviderSupplier = networkProviderSupplier;
        this.uriProcessor = uriProcessor;
        logger = new LogcatLogger();
        gson = new GsonBuilder()
            .registerTypeAdapter(Setting.class, new SettingDeserializer())
            .create();
    }

    private CanSchedule canScheduleWithUserInput(String userInput, String configStoreUrl, String overriddenTarget) {
        String target = overriddenTarget;

        // With the feature enabled and no override given, the stored config URL is matched against itself.
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.configStoreUrlFeature) && (overriddenTarget == null || overriddenTarget.isEmpty())) {
            target = configStoreUrl;
        }

        if (haveMatchingValidHosts(target, configStoreUrl)) {
            if (isEmail(userInput)) {
                return CanSchedule.yes(Objects.requireNonNull(userInput));
            } else {
                return CanSchedule.yes(Objects.requireNonNull(configStoreUrl));
            }
        }

        return CanSchedule.sorryCantSchedule("No valid config Url was found.");
    }

    private NetworkProvider getNetworkProvider() {
        if (networkProvider == null)
            this.networkProvider = networkProviderSupplier.get();

        return networkProvider;
    }

    /**
     * Hosts come from Uri.parse, which gives no host for bare text without a scheme such as
     * store.host, so such input fails the match. The comparison is exact and case-sensitive.
     */
    private boolean haveMatchingValidHosts(String left, String right) {
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            return false;
        }

        String leftHost = Uri.parse(left).getHost();
        String rightHost = Uri.parse(right).getHost();

        // Check for null as well as equality
        return !(leftHost == null || rightHost == null) && TextUtils.equals(leftHost, rightHost);
    }

    private void loge(String message, Throwable e) {
        logger.e(TAG, message);
    }

    /**
     * URL_SAFE swaps + and / for - and _, and NO_WRAP leaves out line breaks, so the result can be
     * used as a single path segment.
     */
    @Override
    public String b64encode(String string) {
        return Base64.encodeToString(string.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns alreadyScheduled both when the registry reports a schedule and when loading throws
     * any exception, so the caller gets the same answer in either case. Otherwise storeName is
     * used as the override target.
     */
    @Override
    public CanSchedule canSchedulePeriodicConfig(Context context, String storeName) {
        try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
            Registry registry = Registry.load(helper);

            if (registry.isScheduled()) {
                logger.i(TAG, "canSchedulePeriodicConfig: Already scheduled!");
                return CanSchedule.alreadyScheduled();
            }

            return canScheduleWithUserInput(registry.getInput(), registry.getConfigStoreUrl(), storeName);
        } catch (Exception e) {
            logger.e(TAG, "canSchedulePeriodicConfig: Exception while checking periodic config schedule" +
                     e.getMessage());
            return CanSchedule.alreadyScheduled();
        }
    }

    @Override
    public void cancelPeriodicConfiguration() {
        ConfigurationWorker.cancelPeriodicConfiguration();
    }

    /**
     * Returns null on JSON syntax or I/O errors. A null parse result skips postProcess and is
     * returned as is; otherwise the entity that postProcess returns replaces the parsed one.
     */
    public <T extends PostProcessable<T>> T deserializeEntity(InputStream in, Class<T> clazz) {
        try {
            T entity = gson.fromJson(new InputStreamReader(in), clazz);

            if (entity != null)
                entity = entity.postProcess(this, logger);

            return entity;
        } catch (JsonSyntaxException | JsonIOException e) {
            loge("deserializeEntity: De-serialization failure:", e);
            return null;
        }
    }

    @Override
    public Optional<Configuration> fetchConfiguration(String storeName) {
        Uri url = new Uri.Builder()
            .scheme(HTTP_SCHEME)
            .encodedAuthority(AUTHORITY)
            .path(CONFIGURATION_PATH)
            .appendEncodedPath(storeName)
            .build();

        URL urlObj;

        try {
            urlObj = new URL(url.toString());
        } catch (MalformedURLException e) {
            logger.w(TAG, "fetchConfiguration: Malformed URL!");
            return Optional.empty();
        }

        Result result = getNetworkProvider().httpGet(urlObj, configDeserializer);

        if (result.isSuccess()) {
            Success s = (Success) result;
            return Optional.of((Configuration) s.getData());
        }

        Failure f = (Failure) result;
        loge(f.getException().getLocalizedMessage(), f.getException());
        return Optional.empty();
    }

    /**
     * The channel comes from the default shared preferences under gacsChannelKey and falls back to
     * the default-channel string resource, which is also passed on as defChannel.
     */
    @Override
    public Optional<ConfigurationRecord> fetchConfigurationRecord(String configurationUrl) {
        String defChannel = CitrixApplication.getInstance().getString(ResourceIds.defaultChannel);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance());
        String configuredChannel = sharedPreferences.getString("gacsChannelKey", defChannel);
        return fetchConfigurationRecordWithPref(configurationUrl, configuredChannel, defChannel);
    }

    public Optional<ConfigurationRecord> fetchConfigurationRecordWithPref(String configurationUrl, String configuredChannel, String defChannel) {
        URL urlObj;
        String encodedUrl = uriProcessor.process(configurationUrl, HTTP_SCHEME, SSL_PORT, this::b64encode);
        Uri.Builder uriBuilder = new Uri.Builder()
            .scheme(HTTP_SCHEME)
            .encodedAuthority(AUTHORITY)
            .path(RECORDS_PATH)
            .appendEncodedPath(encodedUrl)
            .appendEncodedPath(APPLICATION_SEGMENT)
            .appendEncodedPath(APPLICATION_VALUE)
            .appendEncodedPath(PLATFORM_SEGMENT)
            .appendEncodedPath(PLATFORM_VALUE);

        boolean isChannelConfigured = false;
        if (!configuredChannel.equalsIgnoreCase(defChannel)) {
            isChannelConfigured = true;
            // appendPath escapes these segments, unlike the encoded segments added above.
            uriBuilder.appendPath(CHANNEL);
            uriBuilder.appendPath(configuredChannel);
        }

        Uri uri = uriBuilder.build();
        String uriString = uri.toString();

        logger.d(TAG, "fetchConfigurationRecord: URI: " + uriString);
        // The info log shows only the second half of the URI, so a 90-character URI appears as
        // **** followed by its last 45 characters.
        logger.i(TAG, "fetchConfigurationRecord: URI: ****" + uriString.substring(uriString.length() / 2));

        try {
            urlObj = new URL(uri.toString());
        } catch (MalformedURLException e) {
            logger.w(TAG, "fetchConfigurationRecord: Malformed URL!");
            return Optional.empty();
        }

        Result result = getNetworkProvider().httpGet(urlObj, recordDeserializer);

        // A response that has settingChannel is accepted only when its name matches the configured
        // channel, ignoring case. A response without settingChannel is accepted only when no
        // channel was requested. Every other successful response returns empty.
        if (result.isSuccess()) {
            Success s = (Success) result;
            if (((ConfigurationRecord)(s.getData())).settingChannel != null) {
                String channelName = ((ConfigurationRecord)(s.getData())).settingChannel.name;
                logger.i(TAG, "Channel Name received in response " + channelName);
                if (channelName != null && channelName.equalsIgnoreCase(configuredChannel)) {
                    return Optional.of((ConfigurationRecord) s.getData());
                }
            }
            else if (!isChannelConfigured){
                return Optional.of((ConfigurationRecord) s.getData());
            }
            logger.i(TAG, "Channel Name did not match in response");
            return Optional.empty();
        } else {
            Failure f = (Failure) result;
            loge("fetchConfigurationRecord:" + f.getException().getLocalizedMessage(), f.getException());
            return Optional.empty();
        }
    }

    /**
     * Collects the names of the metadata entries whose isUserOverride() is false.
     */
    @Override
    public Set<String> getNonOverridableSettingKeys(Context context) {
        try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
            Set<PreferenceMetaData> list = PreferenceMetaData.findAll(helper);

            return list.stream()
                .filter(preferenceMetaData -> !preferenceMetaData.isUserOverride())
                .map(PreferenceMetaData::getName)
                .collect(Collectors.toSet());
        }
    }

    @Override
    public boolean isDomainName(String userInput) {
        return userInput != null && (Patterns.DOMAIN_NAME.matcher(userInput).matches() || Patterns.WEB_URL.matcher(userInput).matches());
    }

    @Override
    public boolean isEmail(String userInput) {
        return userInput != null && Patterns.EMAIL_ADDRESS.matcher(userInput).matches();
    }

    /**
     * Returns true only when a metadata entry with that name exists and has been saved as
     * modified.
     */
    @Override
    public boolean markAsModified(Context context, String name) {
        try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
            PreferenceMetaData metaData = PreferenceMetaData.findByName(helper, name);
            if (metaData != null) {
                metaData.setModified();
                metaData.save(helper);
                return true;
            } else {
                logger.w(TAG, "markPreferenceAsModified: Not found.");
            }
        }

        return false;
    }

    /**
     * Wraps domain or URL input in a single ConfigurationUrl, and any other input gives an empty
     * list. Both lists come from Collections helpers and cannot be modified.
     */
    @Override
    public List<ConfigurationUrl> parseInputForConfigurationReference(String userInput) {
        if (isDomainName(userInput)) {
            ConfigurationUrl url = new ConfigurationUrl();
            url.setUrl(userInput);
            return Collections.singletonList(url);
        } else {
            logger.w(TAG, "parseInputForConfigurationReference: User input not a url!");
            return Collections.emptyList();
        }
    }

    @Override
    public void schedulePeriodicConfiguration(String userInput) {
        ConfigurationWorker.schedulePeriodicConfiguration(userInput);
    }

    /**
     * Stores the new flag together with the current time in milliseconds, whether the flag is true
     * or false.
     */
    @Override
    public void updatePeriodicConfigScheduleStatus(Context context, boolean isScheduled) {
        try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
            Registry registry = Registry.load(helper);
            registry.setScheduled(isScheduled);
            registry.setScheduledTimestamp(System.currentTimeMillis());
            registry.save(helper);
        }
    }

    static {
        AUTHORITY = AUTHORITY_RELEASE;
    }
}
