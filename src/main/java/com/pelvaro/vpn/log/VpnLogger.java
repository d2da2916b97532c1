/*
 * Sends all java.util.logging output to files on external storage by installing one rotating
 * FileHandler on the root logger. setup must run before setLevel, since setLevel uses the logger
 * that setup assigns.
 */
package com.pelvaro.vpn.log;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VpnLogger
{
    private static FileHandler hLogFIle = null;

    private static Logger logger = null;
    private static VpnLogFormatter logFormatter;

    public static void setup() throws IOException
    {
        // The handler doubles as the done flag, so later calls do nothing. A failed FileHandler
        // creation leaves it null, and the next call tries again.
        if (hLogFIle == null) {
            logger = Logger.getLogger("");
            // %u and %g are FileHandler placeholders for a unique number and the rotation
            // generation; two files of up to 2 MB each are kept.
            String pattern =
                new String(Environment.getExternalStorageDirectory() + File.separator
                           + "ctxnsvpn_%u%g.log");
            int maxSizeinBytes = 1024 * 1024 * 2;
            int totalLogs = 2;
            hLogFIle = new FileHandler(pattern, maxSizeinBytes, totalLogs);
            logFormatter = new VpnLogFormatter();
            hLogFIle.setFormatter(logFormatter);

            logger.addHandler(hLogFIle);
            logger.info("Citrix Vpn Service");
        }
    }

    public static void setLevel(Level requiredLevel)
    {
        // Sets the root logger's level, which every logger inheriting its level follows.
        logger.setLevel(requiredLevel);
    }
}
