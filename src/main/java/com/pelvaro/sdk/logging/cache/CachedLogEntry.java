/*
 * Holds log requests (level, tag, message and optional throwable) in a static list until a single
 * flush writes them all out. Logger.flushCache triggers that flush. After the flush the list
 * reference is set to null for good, so every later enqueue returns false and stores nothing. At
 * flush time, Logger.isNativeLibFailure() decides the destination for the whole batch: Android's
 * Log if it is true, CtxLog otherwise. Every change to the list happens while holding cacheLock,
 * and each public method rechecks the list inside the lock after a quick unlocked null check.
 */
package com.pelvaro.sdk.logging.cache;

import android.util.Log;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;

/**
 * Holds all information of a log request that is kept back until the cache is flushed.
 */
public class CachedLogEntry {

    /**
     * Monitor that enqueue and flush both hold while they test or change pendingLogs, so an entry
     * cannot be added to a list that is being written out.
     */
    private static Object                cacheLock   = new Object();
    /**
     * Entries are kept in the order enqueue added them. A null value means the cache is closed;
     * nothing shown here sets it back to a list.
     */
    private static ArrayList<CachedLogEntry> pendingLogs = new ArrayList<CachedLogEntry>();

    /**
     * Chooses which Android or CtxLog method receives the entry when it is written out.
     */
    private Logger.LoggerLevel level;
    private String      tag;
    private String      message;
    /**
     * May be null; each write then uses the overload without a throwable.
     */
    private Throwable   throwable;

    /**
     * Only enqueue creates entries. The references passed in are stored as they are, not copied.
     */
    private CachedLogEntry(Logger.LoggerLevel level, String tag, String message, Throwable throwable) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Must run while holding cacheLock with pendingLogs non-null, which flush ensures; a null list
     * would make isEmpty() throw. Because the lock is held for the whole write, a concurrent
     * enqueue waits, then sees null and returns false instead of adding to a list that is being
     * written.
     */
    private static void flushPending() {

        // Keeps the list reachable for writing, since the field is cleared on the next line.
        ArrayList<CachedLogEntry> localPendingLogs = pendingLogs;

        // Mark the cache as flushed so that no new request gets added to it.
        pendingLogs = null;

        // An empty cache is still closed but writes nothing, not even the start and end markers.
        if (!localPendingLogs.isEmpty()) {
            // The destination is chosen once for the whole batch, so all entries go to the same
            // place, wrapped between two INFO markers tagged "LoggingSDK".
            if (Logger.isNativeLibFailure()) {
                Log.i("LoggingSDK", "Start of cached log messages");
                for (CachedLogEntry logEntry : localPendingLogs) {
                    CachedLogEntry.logToAndroid(logEntry);
                }
                Log.i("LoggingSDK", "End of cached log messages");
            } else {
                // Same framing as the Android branch, but through CtxLog, which keeps the finer
                // DETAIL and DEBUGn levels.
                CtxLog.Info("LoggingSDK", "Start of cached log messages");
                for (CachedLogEntry logEntry : localPendingLogs) {
                    CachedLogEntry.logToCtxLog(logEntry);
                }
                CtxLog.Info("LoggingSDK", "End of cached log messages");
            }
        }
    }

    /**
     * Writes the queued messages to the logging system. After this, no more messages are queued.
     */
    public static void flush() {
        // Avoid synchronization if cache already flushed
        if (pendingLogs == null) {
            // Fast path once the cache is closed: later calls return without taking the lock.
            return;
        }

        // Synchronize to avoid double flushing
        synchronized (cacheLock) {
            // Rechecked under the lock because another thread may have flushed between the
            // unlocked test and acquiring cacheLock. Without this check a second flush would pass
            // a null list to flushPending.
            if (pendingLogs != null) {
                flushPending();
            }
        }
    }

    /**
     * Queues a log message, along with all its parameters, until the cache is flushed.
     * Returns false if the cache has already been flushed.
     */
    public static boolean enqueue(Logger.LoggerLevel level, String tag, String message, Throwable throwable) {

        // Stays false when the cache is already closed, so the caller learns the message was not
        // kept and no later flush will write it.
        boolean enqueued = false;

        // Quickly check for cache flushed. Avoid locking.
        if (pendingLogs != null) {

            // The unlocked test only skips locking after the cache is closed. Adding to the list
            // is only allowed under the lock.
            synchronized (cacheLock) {
                // Queue only if cache not yet flushed.  Note that we need to check again
                // because the state might have changed between the first check and entering
                // this critical section.
                if (pendingLogs != null) {

                    CachedLogEntry cached = new CachedLogEntry(level, tag, message, throwable);
                    // Appended at the end, so flush replays messages in the order they were
                    // enqueued.
                    pendingLogs.add(cached);

                    enqueued = true;
                }
            }
        }

        return enqueued;
    }

    // Helper method to log the pending log using Android logging
    private static void logToAndroid(CachedLogEntry cached) {
        // Android has fewer priorities than LoggerLevel, so several levels share one call. For
        // example, DETAIL is written with Log.d, while DEBUG1 through DEBUG10 all go to Log.v. A
        // null level makes this switch throw NullPointerException.
        switch (cached.level)
        {
            case CRITICAL:
            {
                if (cached.throwable != null) {
                    Log.wtf(cached.tag, cached.message, cached.throwable);
                } else {
                    Log.wtf(cached.tag, cached.message);
                }
                break;
            }

            case ERROR:
            {
                if (cached.throwable != null) {
                    Log.e(cached.tag, cached.message, cached.throwable);
                } else {
                    Log.e(cached.tag, cached.message);
                }
                break;
            }

            case WARNING:
            {
                if (cached.throwable != null) {
                    Log.w(cached.tag, cached.message, cached.throwable);
                } else {
                    Log.w(cached.tag, cached.message);
                }
                break;
            }

            case INFO:
            {
                if (cached.throwable != null) {
                    Log.i(cached.tag, cached.message, cached.throwable);
                } else {
                    Log.i(cached.tag, cached.message);
                }
                break;
            }

            case DETAIL:
            {
                if (cached.throwable != null) {
                    Log.d(cached.tag, cached.message, cached.throwable);
                } else {
                    Log.d(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG1:
            case DEBUG2:
            case DEBUG3:
            case DEBUG4:
            case DEBUG5:
            case DEBUG6:
            case DEBUG7:
            case DEBUG8:
            case DEBUG9:
            case DEBUG10:
            {
                if (cached.throwable != null) {
                    Log.v(cached.tag, cached.message, cached.throwable);
                } else {
                    Log.v(cached.tag, cached.message);
                }
                break;
            }

            // OFF, and any value not listed above, is written with Log.wtf, the same as CRITICAL.
            case OFF:
            default:
            {
                if (cached.throwable != null) {
                    Log.wtf(cached.tag, cached.message, cached.throwable);
                } else {
                    Log.wtf(cached.tag, cached.message);
                }
                break;
            }
        }
    }

    // Helper method to log the pending log using CtxLog
    private static void logToCtxLog(CachedLogEntry cached) {
        // Each level except OFF maps to the CtxLog method of the same name. For example, DEBUG7
        // with a throwable calls CtxLog.Debug7(tag, message, throwable).
        switch (cached.level)
        {
            case CRITICAL:
            {
                if (cached.throwable != null) {
                    CtxLog.Critical(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Critical(cached.tag, cached.message);
                }
                break;
            }

            case ERROR:
            {
                if (cached.throwable != null) {
                    CtxLog.Error(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Error(cached.tag, cached.message);
                }
                break;
            }

            case WARNING:
            {
                if (cached.throwable != null) {
                    CtxLog.Warning(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Warning(cached.tag, cached.message);
                }
                break;
            }

            case INFO:
            {
                if (cached.throwable != null) {
                    CtxLog.Info(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Info(cached.tag, cached.message);
                }
                break;
            }

            case DETAIL:
            {
                if (cached.throwable != null) {
                    CtxLog.Detail(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Detail(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG1:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug1(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug1(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG2:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug2(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug2(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG3:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug3(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug3(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG4:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug4(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug4(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG5:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug5(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug5(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG6:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug6(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug6(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG7:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug7(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug7(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG8:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug8(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug8(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG9:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug9(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug9(cached.tag, cached.message);
                }
                break;
            }

            case DEBUG10:
            {
                if (cached.throwable != null) {
                    CtxLog.Debug10(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Debug10(cached.tag, cached.message);
                }
                break;
            }

            // OFF and any unlisted value are written as Critical, matching the Android path's use
            // of wtf.
            case OFF:
            default:
            {
                if (cached.throwable != null) {
                    CtxLog.Critical(cached.tag, cached.message, cached.throwable);
                } else {
                    CtxLog.Critical(cached.tag, cached.message);
                }
                break;
            }
        }
    }
}
