/*
 * A singleton that keeps one LaunchDarklyProvider per client key in a static map and refreshes
 * their feature values from LaunchDarkly. InitContext picks the mobile key and refresh period for
 * a production or non-production build. It then starts a timer that refreshes every registered
 * provider immediately and again each period. CreateUser registers a provider for a new client key
 * and refreshes only that provider on a new thread. Value lookups and change listeners go to the
 * provider named by the client key, and listener keys have the form clientKey-featureName.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LaunchDarklyService {

    private static final String TAG = LaunchDarklyService.class.getSimpleName();
    /**
     * Refresh periods in milliseconds: 300000 is 5 minutes and 7200000 is 2 hours, and production
     * uses the longer one.
     */
    private static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME_5_MINS = 300000;
    private static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME_2_HRS = 7200000;

    private static HashMap<String, LaunchDarklyProvider> ProviderMap = new HashMap<>();
    private static LaunchDarklyService sInstance;

    /**
     * InitContext sets this value, and CreateUser passes its current value to each new provider,
     * so a user created before InitContext gets the 2-hour default.
     */
    public static long LAUNCH_DARKLY_FEATURE_REFRESH_TIME = LAUNCH_DARKLY_FEATURE_REFRESH_TIME_2_HRS;


    private static final String LAUNCH_DARKLY_MOBILE_KEY_MAIN = "<LAUNCHDARKLY_MOBILE_KEY_MAIN>";
    private static final String LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION = "<LAUNCHDARKLY_MOBILE_KEY_PRODUCTION>";


    /**
     * Like the refresh time, this defaults to the production key until InitContext chooses, and
     * CreateUser reads it at the moment a provider is created.
     */
    private static String LAUNCH_DARKLY_MOBILE_KEY = LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION;

    private LaunchDarklyService() {
        Log.d(TAG, "Creating LaunchDarklyService instance");
    }

    public void InitContext(Context context, Boolean isProductionBuild) {
        Log.d(TAG, "Creating LaunchDarklyService Init Context");
        if (isProductionBuild) {
            Log.d(TAG, "LaunchDarklyService isProductionBuild true");

            LAUNCH_DARKLY_FEATURE_REFRESH_TIME = LAUNCH_DARKLY_FEATURE_REFRESH_TIME_2_HRS;
            LAUNCH_DARKLY_MOBILE_KEY = LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION;
        } else {
            Log.d(TAG, "LaunchDarklyService isProductionBuild false");

            LAUNCH_DARKLY_FEATURE_REFRESH_TIME = LAUNCH_DARKLY_FEATURE_REFRESH_TIME_5_MINS;
            LAUNCH_DARKLY_MOBILE_KEY = LAUNCH_DARKLY_MOBILE_KEY_MAIN;
        }
        // This thread only schedules the Timer and then ends; the Timer's own thread runs the
        // refreshes. The period is read at scheduling time, so later changes to
        // LAUNCH_DARKLY_FEATURE_REFRESH_TIME do not alter this timer, and each call to InitContext
        // starts another timer.
        Thread featureUpdater = new Thread(new Runnable() {
            @Override
            public void run() {

                //refresh the stored features for all client keys periodically
                final Timer t = new Timer();

                t.scheduleAtFixedRate(
                        new TimerTask() {
                            public void run() {
                                // A null client key tells updateFeatures to refresh every
                                // registered provider.
                                sInstance.updateFeatures(null,context, true);
                            }
                        },
                        0,      // run first occurrence immediately
                        LAUNCH_DARKLY_FEATURE_REFRESH_TIME); // then once every refresh period
            }
        });
        featureUpdater.start();
    }

    /**
     * A client key already in the map is ignored, together with the new custom properties and
     * feature list passed for it.
     */
    public void CreateUser(final Context context, final String _clientKey, final String _CustomPropertiesJson, final String _JsonFeatureList) {
        Log.d(TAG, "Createuser for clientKey" + _clientKey);
        if (ProviderMap.get(_clientKey) == null) {
            ProviderMap.put(_clientKey, new LaunchDarklyProvider(context, _clientKey, _CustomPropertiesJson, _JsonFeatureList, LAUNCH_DARKLY_MOBILE_KEY, LAUNCH_DARKLY_FEATURE_REFRESH_TIME, null));
            //Launch new thread for that clientkey only
            Thread featureUpdater = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Createuser update features" + _clientKey);
                    sInstance.updateFeatures(_clientKey,context, true);
                }
            });
            featureUpdater.start();
        }
    }


    public static LaunchDarklyService getInstance() {
        if (sInstance == null) {
            synchronized (LaunchDarklyService.class) {
                if (sInstance == null) {
                    sInstance = new LaunchDarklyService();
                }
            }
        }
        return sInstance;
    }

    /**
     * Synchronized on the service, so the timer's refreshes and the per-user refreshes never run
     * their provider refresh calls at the same time.
     */
    private synchronized void updateFeatures(String _clientKey,Context context, boolean force) {
        Log.d(TAG, "LaunchDarklyService updateFeatures" + _clientKey);
        //Sync with launchdarkly and get feature
        if (_clientKey != null) {
            if (ProviderMap.get(_clientKey) != null) {
                LaunchDarklyProvider provider = ProviderMap.get(_clientKey);
                provider.refresh(context, force);
            }
        } else if (ProviderMap != null) {
            for (String clientkey : ProviderMap.keySet()) {
                if ((clientkey != null) && (ProviderMap.get(clientkey) != null)) {
                    LaunchDarklyProvider provider = ProviderMap.get(clientkey);
                    provider.refresh(context, force);
                }
            }
        }
    }

    /**
     * Returns null when the client key is null or has no provider.
     */
    public Object getFeatureValue(String _clientKey, String featureKey) {
        Object result = null;
        if ((_clientKey != null) && (ProviderMap.get(_clientKey) != null)) {
            LaunchDarklyProvider provider = ProviderMap.get(_clientKey);
            result = provider.getFeature(featureKey);
        }
        return result;
    }

    /**
     * Splits on '-', so "abc-darkMode" gives abc here and darkMode in getFeatureKey. A key with no
     * '-' makes getFeatureKey throw ArrayIndexOutOfBoundsException, and with more than one '-'
     * only the first two pieces are used.
     */
    private String getclientKey(String clientkey_featurename) {
        String[] tokens = clientkey_featurename.split("-");
        return tokens[0];
    }

    private String getFeatureKey(String clientkey_featurename) {
        String[] tokens = clientkey_featurename.split("-");
        return tokens[1];
    }

    /**
     * Does nothing when no provider exists yet for the client key, so a listener must be added
     * after CreateUser has run for that key.
     */
    public void addFeatureChangeCallback(String clientKey_featureName, LaunchDarklyFeatureChangeListener listener) {
        String clientKey = getclientKey(clientKey_featureName);
        String feature = getFeatureKey(clientKey_featureName);
        if ((clientKey != null) && (ProviderMap.get(clientKey) != null)) {
            LaunchDarklyProvider provider = ProviderMap.get(clientKey);
            provider.addListener(feature, listener);
        }
    }

    public void removeFeatureChangeCallback(String clientKey_featureName, LaunchDarklyFeatureChangeListener listener) {
        String clientKey = getclientKey(clientKey_featureName);
        String feature = getFeatureKey(clientKey_featureName);
        if ((clientKey != null) && (ProviderMap.get(clientKey) != null)) {
            LaunchDarklyProvider provider = ProviderMap.get(clientKey);
            provider.removeListener(feature, listener);
        }
    }

    /**
     * Implemented by FeatureFlagValueProvider and handed to a provider, which passes it a
     * feature's new value.
     */
    public interface LaunchDarklyFeatureChangeListener {
        public void onChange(Object value);
    }
}
