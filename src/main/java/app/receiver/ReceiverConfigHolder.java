/*
 * Gives static access to receiver settings that are read from a config file once per process and
 * then cached. setAppContext must be called before the first getConfigFile or getSettings, because
 * that first load uses the stored context. Later context changes do not reach the cached file.
 */
package app.receiver;

import android.content.Context;

import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.util.LogFacade;

public class ReceiverConfigHolder {

    /**
     * Package-private and static, so it may be null until setAppContext runs.
     */
    static Context appContext;

    public static ReceiverConfigFile.Settings2 getSettings(){
        return getConfigFile().getSettings();
    }

    public static ReceiverConfigFile getConfigFile(){
        return ConfigLoader.load(appContext);
    }

    public static void setAppContext(Context appContext){
        ReceiverConfigHolder.appContext = appContext;
    }

    private static abstract class ConfigLoader {

        private static ReceiverConfigFile configFile;
        private static String configPath = "/sdcard/receiverconfig.txt";

        static ReceiverConfigFile load(Context context){
            return loadConfigFile(context);
        }

        /**
         * Synchronized so concurrent first calls build only one ReceiverConfigFile. Once
         * configFile is set, the path and context are not used again. A failed load() still caches
         * the file object and only logs that defaults are used, so it is never retried.
         */
        private static synchronized ReceiverConfigFile loadConfigFile(Context context) {
            if(com.pelvaro.hdx.client.HdxApplication.isInitialized()) {
                configPath = System.getProperty("user.dir") + "/src/test/resources/receiverconfig.txt";
            }
            if(configFile == null) {
                configFile = new ReceiverConfigFile(context, configPath, false);
                if (configFile.load()) {
                    LogFacade.logInfo("ReceiverConfigManager", "Config initialization: read config file at " + configPath + ".");
                } else {
                    LogFacade.logInfo("ReceiverConfigManager", "Config initialization: failed to read config file at " + configPath + ".  Using default configuration");
                }
            }
            return configFile;
        }

    }
}
