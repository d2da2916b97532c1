/*
 * Keeps launch-count state in multiprocess shared preferences, with trackLaunch as the entry
 * point. On first use it initialises the count, the start time and the version. On a version
 * change it restarts counting and re-enables it. Otherwise, while counting is enabled, it
 * increments the count, or restarts it once seven whole days have passed since the stored start
 * time.
 */
package app.receiver;

import app.multiprocess.MultiprocessSharedPreferences;

import com.pelvaro.hdx.client.LogHelper.LogSink;

public class NpsLaunchTracker {
    private static void updateReceiverVersion(MultiprocessSharedPreferences settings, String receiverVersion) {
        settings.putString("NPSReceiverVersion", receiverVersion);
    }

    private static void startCounting(MultiprocessSharedPreferences settings, long today){
        settings.putInt("NPSCount", 1);
        settings.putLong("NPSLastTime", today);
    }

    /**
     * NPSEnable is written as true only when it is absent or already true; a stored false stays
     * false.
     */
    private static void initData(MultiprocessSharedPreferences settings, String receiverVersion, long today){
        settings.putInt("NPSCount", 1);
        settings.putLong("NPSLastTime", today);
        settings.putString("NPSReceiverVersion", receiverVersion);
        if(settings.getBoolean("NPSEnable", true)){
            settings.putBoolean("NPSEnable", true);
        }
    }

    private static void incrementCount(MultiprocessSharedPreferences settings) {
        settings.putInt("NPSCount", settings.getInt("NPSCount", 0) + 1);
    }

    private static void enableNps(MultiprocessSharedPreferences settings) {
        settings.putBoolean("NPSEnable", true);
    }

    public static void trackLaunch(MultiprocessSharedPreferences settings, String receiverVersion, LogSink logger, long today){
        logger.log("Receiver version:" + receiverVersion);
        // A count of 0, including a missing key, is treated as no data yet.
        int count = settings.getInt("NPSCount", 0);
        boolean enabled;
        if(count == 0){
            logger.log("NPS data not created. Init data.");
            initData(settings, receiverVersion, today);
        }
        else{
            logger.log("NPS data exist.");
            long lastTime = settings.getLong("NPSLastTime", 0L);

            String _receiverVersion = settings.getString("NPSReceiverVersion", "");
            // Any mismatch, including a missing stored version (read as ""), resets the count to
            // 1, moves the start time to today and forces NPSEnable back to true.
            if(!_receiverVersion.equals(receiverVersion)){
                logger.log("version not match. Update version. Reset data. Enable nps counting.");
                updateReceiverVersion(settings, receiverVersion);
                startCounting(settings, today);
                enableNps(settings);
            }
            else{
                logger.log("Version equal.");
                enabled = settings.getBoolean("NPSEnable", false);
                if(enabled){
                    logger.log("NPS enabled.");
                    long MILLISEC_PER_DAY = (24 * 60 * 60 * 1000);
                    // Counts whole days by integer division: lastTime 0 and today 604,800,000 ms
                    // gives 7, which restarts counting, while 6.9 days gives 6, which increments
                    // the count.
                    long duration = (today - lastTime) / MILLISEC_PER_DAY;
                    if(duration >= 7){
                        logger.log("More than 1 week from first launch.");
                        startCounting(settings, today);
                    }
                    else{
                        logger.log("increase count");
                        // NPSLastTime is not touched here, so the seven-day window runs from when
                        // counting last started, not from the previous launch.
                        incrementCount(settings);
                        logger.log("launch count = " + Integer.toString(settings.getInt("NPSCount", 0)));
                    }
                }
                else {
                    logger.log("NPS counting disabled.");
                }
            }
        }
    }

}
