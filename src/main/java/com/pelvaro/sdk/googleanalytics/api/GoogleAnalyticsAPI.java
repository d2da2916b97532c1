package com.pelvaro.sdk.googleanalytics.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.analytics.service.GoogleAnalyticsClient;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;

/**
 * API for analytics.Consumed by Mobile SDK CLient.
 *
 * Actual implementation is in {@link GoogleAnalyticsClient}
 */
public abstract class GoogleAnalyticsAPI {

    /**
     * GA4 TRACKING KEY Types.
     */
    public enum TrackingIdType {
        /**
         * MDXTracking id for google analytics production environment.
         */
        PRODUCTION,
        /**
         * MDX Tracking id used for testing.
         */
        QA,
        /**
         * Google Playground TrackingId used for debugging analytics.
         */
        PLAYGROUND
    }

    /**
     * Set by subclasses; exposed read-only through getIsShutdown.
     */
    protected boolean isShutdown = false;

    private static final Logger logger = Logger.getLogger(GoogleAnalyticsAPI.class.getSimpleName());

    /**
     * Initialize {@link GoogleAnalyticsAPI} instance, has to be called before calling {@link GoogleAnalyticsAPI#getInstance()}.
     * @param context                       -- Android App Context
     * @param ga4ClientId                   -- the GA4 client id to use for sending requests to Google GA4
     * @return GoogleAnalyticsAPI instance  -- if no exception is thrown a new instance is returned
     * @throws IllegalArgumentException     -- on null arguments
     */
    @Nullable
    public synchronized static GoogleAnalyticsAPI initialize(@NonNull Context context, @NonNull String ga4ClientId) throws IllegalArgumentException {
        // The checks run before createInstance, so a null argument throws and no client instance
        // is made.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (ga4ClientId == null) {
            throw new IllegalArgumentException("ga4ClientId is null");
        }

        // Each call delegates to createInstance, so the returned object and singleton handling are
        // up to GoogleAnalyticsClient.
        return GoogleAnalyticsClient.createInstance(context, ga4ClientId);
    }

    /**
     * The GoogleAnalyticsAPI must be initialized using {@link GoogleAnalyticsAPI#initialize}
     * before calling this function. Return singleton instance of {@link GoogleAnalyticsAPI}.
     *
     * @return GoogleAnalyticsAPI       -- Returns an instance of {@link GoogleAnalyticsAPI}.
     * @throws GoogleAnalyticsException -- returns GoogleAnalyticsException if GoogleAnalyticsAPI is not initialized.
     */
    @NonNull
    public synchronized static GoogleAnalyticsAPI getInstance() throws GoogleAnalyticsException {
        // Throws GoogleAnalyticsException when initialize has not yet been called.
        return GoogleAnalyticsClient.getInstance();
    }

    /**
     * Same as getInstance, but logs an error and returns null instead of throwing when not
     * initialized, so callers must null-check.
     */
    @Nullable
    public synchronized static GoogleAnalyticsAPI getNullableInstance() {
        GoogleAnalyticsAPI instance = null;
        try {
            // The exception is caught and logged, so this method itself never throws it.
            instance = GoogleAnalyticsClient.getInstance();
        } catch (GoogleAnalyticsException e) {
            logger.error("GoogleAnalyticsAPI has not been initialized, failed to get instance: " + e.getMessage());
        }
        return instance;
    }

    /**
     * Save an event
     *
     * @param eventCategory -- Category of event
     * @param eventAction   -- Action of event
     * @param eventValue    -- value of event
     * @param eventLabel    -- label of event
     */
    public abstract void saveEventHit(@NonNull final String eventCategory, @NonNull final String eventAction, int eventValue, String eventLabel);

    /**
     * Save an event with single custom dimension.
     *
     * @param eventCategory         -- Category of event
     * @param eventAction           -- Action of event
     * @param eventValue            -- value of event
     * @param eventLabel            -- label of event
     * @param dimension             -- dimension associated with event
     * @param dimensionValue        -- dimension value associated with event
     * @param isNonInteractionEvent -- Whether event is a non-interaction event or not
     */
    public abstract void saveEventHitWithCustomDimension(@NonNull final String eventCategory, @NonNull final String eventAction, int eventValue, String eventLabel, @NonNull final GoogleAnalyticsCustomDimension dimension, final String dimensionValue, boolean isNonInteractionEvent);

    /**
     * Save an event with multiple custom dimensions.
     *
     * @param eventCategory         -- Category of event
     * @param eventAction           -- Action of event
     * @param eventValue            -- value of event
     * @param eventLabel            -- label of event
     * @param dimensionsMap         -- dimensions map associated with event
     * @param isNonInteractionEvent -- Whether event is a non-interaction event or not
     */
    public abstract void saveEventHitWithCustomDimension(@NonNull final String eventCategory, @NonNull final String eventAction, int eventValue, String eventLabel, @NonNull final Map<GoogleAnalyticsCustomDimension, String> dimensionsMap, boolean isNonInteractionEvent);

    /**
     * Save a screen view event
     *
     * @param screenName -- name of screen where the event was generated
     */
    public abstract void saveScreenViewHit(@NonNull final String screenName);

    /**
     * Save a timing event
     *
     * @param category  -- category of event
     * @param name      -- name of event
     * @param timeTaken -- Actual time taken by event
     * @param label     -- label of event
     */
    public abstract void saveTimingHit(@NonNull final String category, @NonNull final String name, final long timeTaken, final String label);

    /**
     * Save a timing event
     *
     * @param category       -- category of event
     * @param name           -- name of event
     * @param timeTaken      -- Actual time taken by event
     * @param label          -- label of event
     * @param cacheUntilFlag -- setting or not saving this time event until Policy is received
     */
    public abstract void saveTimingHit(@NonNull final String category, @NonNull final String name, final long timeTaken, final String label, boolean cacheUntilFlag);

    /**
     * Save a timing event with custom dimension
     *
     * @param category         -- category of event
     * @param name             -- name of event
     * @param timeTaken        -- Actual time taken by event
     * @param label            -- label of event
     * @param dimension        -- dimension associated with event
     * @param dimensionValue   -- dimension value associated with event
     * @param shouldCacheCheck -- setting or not saving this time event dimension till policy is received
     */
    public abstract void saveTimingHitWithCustomDimension(@NonNull final String category, @NonNull final String name, final long timeTaken, final String label, @NonNull final GoogleAnalyticsCustomDimension dimension, final String dimensionValue, boolean shouldCacheCheck);

    /**
     * Sets the GA4 client id to use for sending requests to Google Analytics GA4 App.
     *
     * @param ga4ClientId -- GA4ClientId.
     */
    public abstract void setGA4ClientId(@NonNull final String ga4ClientId);

    /**
     * Returns the current GA4 client id being used for sending requests to Google Analytics GA4 App.
     *
     * @return GA4ClientID
     */
    public abstract String getGA4ClientId();

    /**
     * Log third party framework
     *
     * @return string -- framework name
     */
    public abstract String logThirdPartyFramework();

    /**
     * Tag application as a third party framework
     */
    public abstract void tagThirdPartyFramework(final String framework);

    /**
     * shutdowns the {@link GoogleAnalyticsClient}
     */
    public abstract void shutdown();

    /**
     * True once the client has been shut down; callers can check it before saving hits.
     */
    public boolean getIsShutdown() {
        return this.isShutdown;
    }
}
