/*
 * Loads one receiver configuration from a fixed sdcard path, lazily and only once, using the
 * holder-class idiom. The first call to getInstance or getConfig triggers class initialization of
 * SingletonHolder, which runs init. Every later call returns that same object.
 */
package com.pelvaro.client.gui;

import android.util.Log;

import com.pelvaro.client.ReceiverConfigFile;

public class ReceiverConfigManager {
    public static ReceiverConfigFile getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public static ReceiverConfigFile.Settings getConfig() {
        return getInstance().getSettings();
    }
    
    private static class SingletonHolder {
        private static final String TAG = "ReceiverConfigManager";
        private static final String CONFIGPATH = "/sdcard/receiverconfig.txt";
        
        /**
         * The object is kept even when the read fails, so callers get the default configuration
         * instead of null.
         */
        private static final ReceiverConfigFile INSTANCE = init();
        
        private static ReceiverConfigFile init() {
            ReceiverConfigFile result = new ReceiverConfigFile(null, CONFIGPATH, false);
            if (result.ReadConfig()) {
                Log.i(TAG,  "Config initialization: read config file at " + CONFIGPATH + ".");
            } else {
                Log.i(TAG, "Config initialization: failed to read config file at " + CONFIGPATH + ".  Using default configuration");
            }
            
            return result;
        }
    }
}
