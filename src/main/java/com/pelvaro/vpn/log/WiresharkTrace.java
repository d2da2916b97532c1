/*
 * Writes hex text dumps to vpntrace.txt on external storage through one shared static writer.
 * initialize opens the file and must succeed before dump or close is called, because both use that
 * writer. I/O errors are printed, not thrown.
 */
package com.pelvaro.vpn.log;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

public class WiresharkTrace
{
    private final static Logger Log = Logger.getLogger(WiresharkTrace.class.getName());
    FileWriter fstream = null;
    static BufferedWriter out = null;

    private static boolean initialized = false;

    public void initialize()
    {
        try {
            if (!initialized) {
                // FileWriter without the append flag truncates any existing trace file.
                fstream =
                    new FileWriter(Environment.getExternalStorageDirectory() + File.separator
                                   + "vpntrace.txt");
                out = new BufferedWriter(fstream);
                Log.info(Environment.getExternalStorageDirectory() + File.separator
                         + "vpntrace.txt");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent dumps do not interleave; flushing on every call keeps the
     * file current.
     */
    public synchronized static void dump(String hexbytes)
    {
        try {
            out.write(hexbytes);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void close()
    {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
