// Stand-in for the Java face of the native logging library libctxlog (with log4cpp), which the first commit
// loads but does not ship. It keeps the settings that CoreSdk, CachedLogEntry, MamAdmin and the policy receiver
// give it (level 0 OFF .. 15 DEBUG10, target mask 1 file | 2 console, rolling file count and size in KB) and
// writes each message at or below the level to the device log and to rolling files in the app's "logs" folder;
// the support bundle is a zip of those files and the entries added to it.
package com.pelvaro.worx.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CtxLog {
    private static final String[] LEVEL_NAMES = {"OFF", "CRITICAL", "ERROR", "WARNING", "INFO", "DETAIL",
            "DEBUG1", "DEBUG2", "DEBUG3", "DEBUG4", "DEBUG5", "DEBUG6", "DEBUG7", "DEBUG8", "DEBUG9", "DEBUG10"};
    private static final int[] ANDROID_PRIORITY = {android.util.Log.ASSERT, android.util.Log.ASSERT,
            android.util.Log.ERROR, android.util.Log.WARN, android.util.Log.INFO, android.util.Log.DEBUG};

    private static int level = 4;
    private static int targets = 3;
    private static int maxFileCount = 2;
    private static int maxFileSizeKb = 2;
    private static int perfLevel;
    private static boolean enabled;
    private static File logDir;
    private static final Map<String, String> attributes = new TreeMap<>();
    private static final Map<String, byte[]> supportBundle = new TreeMap<>();

    public static synchronized void initialize(Context context, boolean reset) {
        logDir = new File(context.getFilesDir(), "logs");
        logDir.mkdirs();
        if (reset) {
            clearLogs();
        }
    }

    public static synchronized void enable(boolean enable) {
        enabled = enable;
    }

    /** As {@link #enable(boolean)}; the flag tells that the value comes from a policy change. */
    public static void enable(boolean enable, boolean fromPolicy) {
        enable(enable);
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setLevel(int newLevel) {
        level = Math.max(0, Math.min(newLevel, LEVEL_NAMES.length - 1));
    }

    public static void setLevel(int newLevel, boolean fromPolicy) {
        setLevel(newLevel);
    }

    public static synchronized int getLevel() {
        return level;
    }

    public static synchronized void setTargets(int mask) {
        targets = mask & 3;
    }

    public static void setTargets(int mask, boolean fromPolicy) {
        setTargets(mask);
    }

    public static synchronized int getTargets() {
        return targets;
    }

    public static synchronized void setMaxFileCount(int count) {
        maxFileCount = Math.max(1, count);
    }

    public static void setMaxFileCount(int count, boolean fromPolicy) {
        setMaxFileCount(count);
    }

    public static synchronized int getMaxFileCount() {
        return maxFileCount;
    }

    public static synchronized void setMaxFileSize(int kbytes) {
        maxFileSizeKb = Math.max(1, kbytes);
    }

    public static void setMaxFileSize(int kbytes, boolean fromPolicy) {
        setMaxFileSize(kbytes);
    }

    public static synchronized int getMaxFileSize() {
        return maxFileSizeKb;
    }

    public static synchronized void PerfLoggerInit(int perfLoggerLevel) {
        perfLevel = perfLoggerLevel;
    }

    public static void PerfLoggerInit(int perfLoggerLevel, boolean fromPolicy) {
        PerfLoggerInit(perfLoggerLevel);
    }

    public static synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public static synchronized void addToSupportBundle(String key, byte[] content) {
        supportBundle.put(key, content);
    }

    public static void addToSupportBundle(File file) {
        try {
            addToSupportBundle(file.getName(), Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            Error("CtxLog", "Cannot add " + file + " to the support bundle", e);
        }
    }

    public static synchronized void removeFromSupportBundle(String key) {
        supportBundle.remove(key);
    }

    public static void clearLogs() {
        clearLogs(Long.MAX_VALUE);
    }

    /** Deletes the log files last written before the given time (milliseconds since the epoch). */
    public static synchronized void clearLogs(long before) {
        for (File file : logFiles()) {
            if (file.lastModified() < before) {
                file.delete();
            }
        }
    }

    /** Zips the log files, the attributes and the support bundle's entries; null without a log folder. */
    public static synchronized File zipLogFiles() {
        if (logDir == null) {
            return null;
        }
        File zip = new File(logDir.getParentFile(), "supportbundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : logFiles()) {
                addEntry(out, "logs/" + file.getName(), Files.readAllBytes(file.toPath()));
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> each : attributes.entrySet()) {
                sb.append(each.getKey()).append('=').append(each.getValue()).append('\n');
            }
            addEntry(out, "attributes.txt", sb.toString().getBytes("UTF-8"));
            for (Map.Entry<String, byte[]> each : supportBundle.entrySet()) {
                addEntry(out, each.getKey(), each.getValue());
            }
        } catch (IOException e) {
            android.util.Log.e("CtxLog", "Cannot write the support bundle", e);
            return null;
        }
        return zip;
    }

    public static void Critical(String tag, String msg) { write(1, tag, msg, null); }
    public static void Critical(String tag, String msg, Throwable t) { write(1, tag, msg, t); }
    public static void Error(String tag, String msg) { write(2, tag, msg, null); }
    public static void Error(String tag, String msg, Throwable t) { write(2, tag, msg, t); }
    public static void Warning(String tag, String msg) { write(3, tag, msg, null); }
    public static void Warning(String tag, String msg, Throwable t) { write(3, tag, msg, t); }
    public static void Info(String tag, String msg) { write(4, tag, msg, null); }
    public static void Info(String tag, String msg, Throwable t) { write(4, tag, msg, t); }
    public static void Detail(String tag, String msg) { write(5, tag, msg, null); }
    public static void Detail(String tag, String msg, Throwable t) { write(5, tag, msg, t); }
    public static void Debug1(String tag, String msg) { write(6, tag, msg, null); }
    public static void Debug1(String tag, String msg, Throwable t) { write(6, tag, msg, t); }
    public static void Debug2(String tag, String msg) { write(7, tag, msg, null); }
    public static void Debug2(String tag, String msg, Throwable t) { write(7, tag, msg, t); }
    public static void Debug3(String tag, String msg) { write(8, tag, msg, null); }
    public static void Debug3(String tag, String msg, Throwable t) { write(8, tag, msg, t); }
    public static void Debug4(String tag, String msg) { write(9, tag, msg, null); }
    public static void Debug4(String tag, String msg, Throwable t) { write(9, tag, msg, t); }
    public static void Debug5(String tag, String msg) { write(10, tag, msg, null); }
    public static void Debug5(String tag, String msg, Throwable t) { write(10, tag, msg, t); }
    public static void Debug6(String tag, String msg) { write(11, tag, msg, null); }
    public static void Debug6(String tag, String msg, Throwable t) { write(11, tag, msg, t); }
    public static void Debug7(String tag, String msg) { write(12, tag, msg, null); }
    public static void Debug7(String tag, String msg, Throwable t) { write(12, tag, msg, t); }
    public static void Debug8(String tag, String msg) { write(13, tag, msg, null); }
    public static void Debug8(String tag, String msg, Throwable t) { write(13, tag, msg, t); }
    public static void Debug9(String tag, String msg) { write(14, tag, msg, null); }
    public static void Debug9(String tag, String msg, Throwable t) { write(14, tag, msg, t); }
    public static void Debug10(String tag, String msg) { write(15, tag, msg, null); }
    public static void Debug10(String tag, String msg, Throwable t) { write(15, tag, msg, t); }

    private static synchronized void write(int msgLevel, String tag, String msg, Throwable t) {
        if (!enabled || msgLevel > level) {
            return;
        }
        String text = t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t);
        if ((targets & 2) != 0) {
            android.util.Log.println(ANDROID_PRIORITY[Math.min(msgLevel, ANDROID_PRIORITY.length - 1)], tag, text);
        }
        if ((targets & 1) != 0 && logDir != null) {
            writeToFile(LEVEL_NAMES[msgLevel] + ' ' + tag + ": " + text + '\n');
        }
    }

    /** Appends to log0.txt; past the size limit the files roll (log0 -> log1 ...), keeping maxFileCount. */
    private static void writeToFile(String line) {
        File current = new File(logDir, "log0.txt");
        if (current.length() >= maxFileSizeKb * 1024L) {
            new File(logDir, "log" + (maxFileCount - 1) + ".txt").delete();
            for (int i = maxFileCount - 2; i >= 0; i--) {
                new File(logDir, "log" + i + ".txt").renameTo(new File(logDir, "log" + (i + 1) + ".txt"));
            }
        }
        try (OutputStream out = new FileOutputStream(current, true)) {
            out.write(line.getBytes("UTF-8"));
        } catch (IOException e) {
            android.util.Log.e("CtxLog", "Cannot write the log file", e);
        }
    }

    private static File[] logFiles() {
        File[] files = logDir == null ? null : logDir.listFiles();
        return files == null ? new File[0] : files;
    }

    private static void addEntry(ZipOutputStream out, String name, byte[] content) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(content);
        out.closeEntry();
    }
}
