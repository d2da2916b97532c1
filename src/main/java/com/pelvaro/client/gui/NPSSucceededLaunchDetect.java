/*
 * Counts launches in SharedPreferences for a rolling seven-day window, tied to one receiver
 * version. handleLaunchCount is the only entry point: it reads the stored count, version, start
 * time and enable flag, then calls the private helpers, each of which writes through its own
 * editor. A count of 0 means nothing has been stored yet, so the data is created. A changed
 * version restarts the window and re-enables counting. Otherwise, if counting is enabled, the
 * count goes up, or restarts once seven whole days have passed since the window began.
 */
package com.pelvaro.client.gui;

import android.content.SharedPreferences;

import com.pelvaro.client.LogHelper;

public class NPSSucceededLaunchDetect {

    /**
     * 86,400,000 ms fits in an int, so the product is computed in int arithmetic and then widened
     * to long without overflow.
     */
    private static final long DAY_MILLIS = 1 * 1000 * 60 * 60 * 24;

    public static final String NPS_ENABLE = "NPSEnable";
    public static final String NPS_LAUNCH_COUNT = "NPSCount";
    /**
     * Holds the start time of the current window, written by both init and reset, not the time of
     * the most recent launch.
     */
    public static final String NPS_FIRST_LAUNCH_TIME = "NPSLastTime";
    public static final String NPS_RECEIVER_VERSION = "NPSReceiverVersion";
    public static final String NPS_KEY = "nps_data";

    public static void handleLaunchCount(SharedPreferences sharedPref, String receiverVersion, LogHelper.ILogger logger, long currentTime) {
        logger.log("Receiver version:" + receiverVersion);
        // Init and reset both store 1, so 0 comes only from a missing key, which is the first-run
        // case.
        if(sharedPref.getInt(NPS_LAUNCH_COUNT, 0) == 0) {
            logger.log("NPS data not created. Init data.");
            initNPSData(sharedPref, receiverVersion, currentTime);
        } else {
            logger.log("NPS data exist.");

            long firstLaunchTime = sharedPref.getLong(NPS_FIRST_LAUNCH_TIME, 0);
            String currentReceiverVersion = sharedPref.getString(NPS_RECEIVER_VERSION, "");
            // A missing version reads as the empty string, so any non-empty receiver version
            // counts as a change.
            if (!currentReceiverVersion.equals(receiverVersion)) {
                logger.log("version not match. Update version. Reset data. Enable nps counting.");
                updateNPSReceiverVersion(sharedPref, receiverVersion);
                // The three helpers commit separately, in this order: the new version, then the
                // count reset to 1, then the enable flag.
                resetLaunchCountAndTime(sharedPref, currentTime);
                enableNPS(sharedPref);
            }  else {
                logger.log("Version equal.");
                if (!sharedPref.getBoolean(NPS_ENABLE, false)) {
                    logger.log("NPS counting disabled.");
                } else {
                    logger.log("NPS enabled.");
                    // Integer division truncates: 6.9 days gives 6 and the count is increased,
                    // while exactly 7.0 days gives 7 and the window restarts.
                    long daysBetweenBetweenTwoLaunch = (currentTime - firstLaunchTime) / DAY_MILLIS;
                    if (daysBetweenBetweenTwoLaunch >= 7) {
                        logger.log("More than 1 week from first launch.");
                        resetLaunchCountAndTime(sharedPref, currentTime);
                    } else {
                        logger.log("increase count");
                        increaseNPSCount(sharedPref);
                        logger.log("launch count = " + Integer.toString(sharedPref.getInt(NPS_LAUNCH_COUNT, 0)));
                    }
                }
            }
        }
    }

    private static final int LAUNCH_COUNT_INIT = 1;

    private static void initNPSData(SharedPreferences sharedPref,  String receiverVersion, long currentTime) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NPS_LAUNCH_COUNT, LAUNCH_COUNT_INIT);
        editor.putLong(NPS_FIRST_LAUNCH_TIME, currentTime);
        editor.putString(NPS_RECEIVER_VERSION, receiverVersion);

        // The default of true means a missing flag is written as true. A flag already stored as
        // false is left unchanged.
        if(sharedPref.getBoolean(NPS_ENABLE, true)) {
            editor.putBoolean(NPS_ENABLE, true);
        }

        // apply returns without waiting for the disk write, while the other helpers use commit,
        // which blocks until the write is done.
        editor.apply();
    }

    private static void increaseNPSCount(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NPS_LAUNCH_COUNT, (sharedPref.getInt(NPS_LAUNCH_COUNT, 0)) + 1);
        editor.commit();
    }

    private static void resetLaunchCountAndTime(SharedPreferences sharedPref, long currentTime) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NPS_LAUNCH_COUNT, LAUNCH_COUNT_INIT);
        editor.putLong(NPS_FIRST_LAUNCH_TIME, currentTime);
        editor.commit();
    }

    private static void updateNPSReceiverVersion(SharedPreferences sharedPref, String ver) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(NPS_RECEIVER_VERSION, ver);
        editor.commit();
    }

    private static void enableNPS(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(NPS_ENABLE, true);
        editor.commit();
    }
}
