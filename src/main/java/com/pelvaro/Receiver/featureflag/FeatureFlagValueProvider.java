/*
 * A singleton front end that forwards initialization, user creation and value lookups to the
 * LaunchDarklyService singleton. It keeps change callbacks keyed by a combined
 * clientKey-featureName string. setFeatureChangeCallback wraps each callback in a service listener
 * that looks the callback up only when a change arrives. Because of that, removing the callback
 * from the map stops notifications even while the listener stays registered. Both maps are static
 * and are created on first use.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.Context;

import java.util.HashMap;

public class FeatureFlagValueProvider {
    private final static String TAG = FeatureFlagValueProvider.class.getSimpleName();

    private static HashMap<String, FeatureFlagValueProviderCallback> callbackHashMap;
    private static HashMap<String, LaunchDarklyService.LaunchDarklyFeatureChangeListener> listenerHashMap;

    /**
     * With the holder class idiom, INSTANCE is built when getInstance first touches LazyHolder,
     * and class initialization builds it only once.
     */
    private static class LazyHolder {
        static final FeatureFlagValueProvider INSTANCE = new FeatureFlagValueProvider();
    }

    public static FeatureFlagValueProvider getInstance() {
        return LazyHolder.INSTANCE;
    }

    private FeatureFlagValueProvider() {
    }
    public void InitContext(Context context, Boolean IsProductionBuild) {
        LaunchDarklyService.getInstance().InitContext(context, IsProductionBuild);
    }

    public void UpdateClientKey(Context context, String _userID, String jsonCustomProperties, String JsonFeatureList) {
        LaunchDarklyService.getInstance().CreateUser(context, _userID, jsonCustomProperties, JsonFeatureList);
    }

    public Object getFeatureValue(String _clientKey,String FeatureName){
        return LaunchDarklyService.getInstance().getFeatureValue(_clientKey,FeatureName);
    }

    /**
     * The service splits this key on '-', taking the first piece as the client key and the second
     * as the feature name; for example, "abc-darkMode" becomes abc and darkMode. Registering the
     * same key again replaces the stored callback and listener entry, but the earlier listener is
     * not removed from the service here.
     */
    public void setFeatureChangeCallback(final String clientKey_featureName, FeatureFlagValueProviderCallback callback) {
        //Store the callback
        if (callbackHashMap == null)
            callbackHashMap = new HashMap<>();
        callbackHashMap.put(clientKey_featureName, callback);
        if (listenerHashMap == null)
            listenerHashMap = new HashMap<>();
        LaunchDarklyService.LaunchDarklyFeatureChangeListener listener =
                new LaunchDarklyService.LaunchDarklyFeatureChangeListener() {
                    @Override
                    public void onChange(Object newValue) {
                        FeatureFlagValueProviderCallback callback = callbackHashMap.get(clientKey_featureName);
                        if (callback != null)
                            callback.onCallback(clientKey_featureName, newValue);
                    }
                };
        LaunchDarklyService.getInstance().addFeatureChangeCallback(clientKey_featureName, listener);

        listenerHashMap.put(clientKey_featureName, listener);
    }

    public void removeFeatureChangeCallback(String clientKey_featureName) {
        //Check if the listener is added, remove if yes
        if (listenerHashMap != null) {
            LaunchDarklyService.LaunchDarklyFeatureChangeListener listener = listenerHashMap.get(clientKey_featureName);
            if (listener != null) {
                LaunchDarklyService.getInstance().removeFeatureChangeCallback(clientKey_featureName, listener);
                // Only the callback is dropped here; the listener stays in listenerHashMap.
                callbackHashMap.remove(clientKey_featureName);
            }
        }
    }
}
