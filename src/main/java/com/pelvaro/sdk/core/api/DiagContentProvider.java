/*
 * Serves the app's logging diagnostics to other processes as an Android content provider: callers
 * can stream a zip of the log files, read or change the logging settings, clear the logs and reset
 * the settings. Each entry point first checks that the caller is this package or passes the
 * signature check, then clears the binder calling identity, dispatches on the URI code that
 * onCreate registered (1 compressedLogs, 2 logFiles, 3 loggingParams, 4 logTest), and restores the
 * identity in a finally block. onCreate must run first because it sets startTime, sdk and logger,
 * which the other methods use without null checks, while zipFile is shared between openFile and
 * delete.
 */
package com.pelvaro.sdk.core.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.pelvaro.sdk.apputils.api.SignatureUtils;
import com.pelvaro.sdk.config.internal.LoggingParams;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Content Provider for exchanging Diagnostic related data.
 */
public class DiagContentProvider extends ContentProvider
        implements ContentProvider.PipeDataWriter<InputStream> {

    /** Title of the DB column for logging logic level. */
    private static final String KEY_DEFAULTLOGLEVEL = "DefaultLoggerLevel";
    /** Title of the DB column for logging output targets. */
    private static final String KEY_DEFAULTOUTPUTTARGET = "DefaultLoggerOutput";
    /** Title of the DB column for maximum logging file size. */
    private static final String KEY_MAXFILESIZE = "MaxLogFileSize";
    /** Title of the DB column for maximum count of logging files. */
    private static final String KEY_MAXFILES = "MaxLogFiles";
    /** Title of the DB column for logging blocking. */
    private static final String KEY_BLOCKLOGS = "BlockLogs";

    /** Content provider connection timeout in seconds. */
    private static final long CONTENT_PROVIDER_TIMEOUT_SECONDS = 7L;

    /** Defines the providers white list.  */
    private static final UriMatcher uriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);

    /** Time of the {@link #onCreate()} to throttle connections. */
    private long startTime;

    /** Temporary file for containing last retrieved PFD. */
    private File zipFile;

    /** The CoreSDK instance used by this provider implementation. */
    private CoreSdk sdk;

    /** The logging instance. */
    private Logger logger;

    /**
     * Throttles connections shortly after creation.
     * Sleeps till the timeout since creation is reached.
     */
    private void throttle() {
        // The time elapsed since onCreate decides the wait; e.g. a request 2000 ms after creation
        // sleeps 7000 - 2000 = 5000 ms, while one at 7000 ms or later returns at once.
        long now = System.currentTimeMillis();
        if (now - startTime
            < TimeUnit.SECONDS.toMillis(CONTENT_PROVIDER_TIMEOUT_SECONDS))
        {
            // An interrupt ends the wait early; the flag is set again so code further up the
            // calling thread can still see it.
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(CONTENT_PROVIDER_TIMEOUT_SECONDS)
                    - (now - startTime));
            } catch (InterruptedException e) {
                //Restore the interrupted status
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * openPipeHelper is given this provider as the writer and calls this method on a separate
     * thread to copy the zip into the write end of the pipe while the caller reads the other end.
     */
    @Override
    public void writeDataToPipe(final ParcelFileDescriptor output,
                                final Uri uri,
                                final String mimeType,
                                final Bundle opts,
                                final InputStream fileStream)
    {
        // The input stream is logged as "..." instead of as an object.
        logger.enter("writeDataToPipe", output, uri, mimeType, "...");

        // Copies in 4096-byte chunks; read returns -1 at end of stream, which ends the loop, and a
        // zero-length read just loops again.
        final byte[] buffer = new byte[4096];
        int count;

        // try-with-resources closes the write side of the pipe when copying ends or fails, which
        // signals end of data to the reader.
        try (final FileOutputStream outStream =
                new FileOutputStream(output.getFileDescriptor()))
        {
            while ((count = fileStream.read(buffer)) >= 0) {
                outStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A copy failure is only logged; the reader sees the stream end early.
            logger.info("Failed transferring compressed log file", e);
        } finally {
            // The zip input stream is closed here on every path, and an error while closing is
            // ignored.
            try {
                fileStream.close();
            } catch (IOException ioe) {
            }
        }
        logger.exit("writeDataToPipe");
    }

    /**
     * Provide access to the compressed log file. Return null if anything fails.
     *
     * @param uri the requested content URI
     * @return ParcelFileDescriptor File descriptor to the compressed log file.
     */
    private ParcelFileDescriptor openLogPfd(Uri uri) {
        // Any exception while building or opening the zip is logged and becomes a null return,
        // which openFile passes on to the caller.
        logger.enter("getCompressedLogFilePfd", uri);

        // This local holds the returned descriptor and hides the field of the same name, which
        // holds the zip File; the field is reached through this.zipFile.
        ParcelFileDescriptor zipFile = null;
        try {
            // Ask CoreSDK to create the zip file
            File diagFile = sdk.loggingGetSupportBundleZip();
            // A null zip means no descriptor is opened and null is returned.
            if (diagFile == null) {
                logger.error("zipLogFiles returned null.");
            } else {
                logger.detail("Calling openPipeHelper");

                // Only one zip is tracked: the file handed out by the previous call is deleted
                // before the new one is remembered, so repeated openFile calls don't pile up zips.
                deleteOldZipFile();

                this.zipFile = diagFile;
                // The returned descriptor is the read end of a pipe; data flows into it from
                // writeDataToPipe, which also closes the FileInputStream opened here.
                zipFile =
                        openPipeHelper(uri, null, null,
                                new FileInputStream(diagFile),
                                this);
            }
        } catch (FileNotFoundException e) {
            logger.error("Logging zip file not found: " + e);
        } catch (Exception e) {
            logger.error("error processing getCompressedLogFilePfd: " + e);
        }

        logger.exit("getCompressedLogFilePfd", zipFile);
        return zipFile;
    }

    /**
     * Creates a logging settings cursor with the requested columns.
     *
     * @param columns A pointer to the columns. If <code>null</code>
     * all columns should be included into the cursor.
     *
     * @return The settings cursor.
     */
    private Cursor buildSettingsCursor(String[] columns) {
        // A null projection means all five setting columns, in this order.
        if (columns == null) { // all columns requested:
            columns = new String[]
                    {KEY_BLOCKLOGS,
                            KEY_DEFAULTLOGLEVEL,
                            KEY_DEFAULTOUTPUTTARGET,
                            KEY_MAXFILES,
                            KEY_MAXFILESIZE};
        }

        // The cursor has exactly one row with one entry per requested column; names this method
        // doesn't know stay null in that row.
        final MatrixCursor cursor = new MatrixCursor(columns);

        Object[] row = new Object[columns.length];

        // Each occurrence writes to the index getColumnIndex returns for that name, so a column
        // asked for twice does not fail.
        for (String column : columns) {
            Logger.LoggerLevel level;

            // The column might be requested multiple times!
            switch (column) {
                case KEY_DEFAULTLOGLEVEL:
                    level = sdk.loggingGetLevel();
                    // When no level is available, INFO's ordinal is reported, so this column
                    // always holds a number.
                    row[cursor.getColumnIndex(column)] =
                            level == null ? Logger.LoggerLevel.INFO.ordinal() : level.ordinal();
                    break;
                case KEY_MAXFILESIZE:
                    row[cursor.getColumnIndex(column)] =
                            sdk.loggingGetMaxFileSize();
                    break;
                case KEY_BLOCKLOGS:
                    // BlockLogs is the inverse of the enabled flag: 1 when logging is disabled, 0
                    // when it is enabled.
                    row[cursor.getColumnIndex(column)] =
                            sdk.loggingGetIsEnabled() ? 0 : 1;
                    break;
                case KEY_DEFAULTOUTPUTTARGET:
                    row[cursor.getColumnIndex(column)] =
                            sdk.loggingGetTargets();
                    break;
                case KEY_MAXFILES:
                    row[cursor.getColumnIndex(column)] =
                            sdk.loggingGetMaxFileCount();
                    break;
                default:
                    break;
            }
        }

        cursor.addRow(row);
        return cursor;
    }

    /**
     * Apply the the given settings to the Citrix Logging API.
     *
     * @param values The logging settings as key/value pair.
     * @return the number of applied values.
     */
    private int applySettings(ContentValues values) {

        // Starts from the stored LoggingParams, so settings whose keys are absent from values keep
        // their current values.
        final LoggingParams params = LoggingParams.
                getInstance(getContext());

        // Counts only recognized keys that are present; e.g. values with DefaultLoggerLevel and
        // MaxLogFiles give 2, while BlockLogs or unknown keys are neither applied nor counted.
        int numAppliedValues = 0;

        if (values.containsKey(KEY_DEFAULTLOGLEVEL)) {
            params.setLevel(values.getAsInteger(KEY_DEFAULTLOGLEVEL));
            ++numAppliedValues;
        }
        if (values.containsKey(KEY_DEFAULTOUTPUTTARGET)) {
            params.setMode(values.getAsInteger(KEY_DEFAULTOUTPUTTARGET));
            ++numAppliedValues;
        }
        if (values.containsKey(KEY_MAXFILES)) {
            params.setMaxFiles(values.getAsInteger(KEY_MAXFILES));
            ++numAppliedValues;
        }
        if (values.containsKey(KEY_MAXFILESIZE)) {
            params.setMaxFileSize(values.getAsInteger(KEY_MAXFILESIZE));
            ++numAppliedValues;
        }

        // Saving happens even when no key matched, and before the live logger is reconfigured from
        // the same object.
        params.save(getContext());
        configureLogging(params);

        return numAppliedValues;
    }

    /**
     * Deletes the zip remembered by the last openLogPfd call; a failed delete is only logged, and
     * the caller then replaces the field.
     */
    private void deleteOldZipFile() {
        // Delete previously returned zip file to allow proper cleanup.
        if (zipFile != null) {
            try {
                if (!zipFile.delete()) {
                    logger.warning("Failed to delete old log file handle");
                }
            } catch (Exception e) {
                logger.warning("Failed to delete old log file handle");
            }
        }
    }

    /**
     * Determines the file name for the built compressed log file.
     *
     * @return The file name.
     */
    private String getZipFileName() {
        // labelRes is 0 when the app has no label resource.
        final int labelRes =
                getContext().getApplicationInfo().labelRes;

        // try to retrieve the application name as on the home screen:
        final String apiName = labelRes != 0 ?
                getContext().getString(labelRes) :
                getContext().getPackageName();

        // e.g. an app without a label resource and with package com.example.app gives
        // "com.example.app.zip".
        return apiName + ".zip";
    }

    /**
     * Tests if the caller has access to this provider or not.
     *
     * @return {@code true} if caller is allowed to use this provider,
     *         {@code false} otherwise.
     */
    private boolean isCallerAllowed() {

        // The calling uid is read here, before any clearCallingIdentity, because every entry point
        // runs this check first.
        final int callerUid = Binder.getCallingUid();

        final PackageManager pm = getContext().getPackageManager();
        final String callerApp = pm.getNameForUid(callerUid);

        // Access is granted to this very package, or when SignatureUtils accepts the caller's
        // package name.
        return getContext().getPackageName().equals(callerApp) ||
                SignatureUtils.verifyCallingPackageSignature(getContext(),
                        callerApp);
    }

    /**
     * Throws away the cached LoggingParams and applies a freshly obtained instance, so the
     * settings return to whatever getInstance yields without the discarded state.
     */
    private void resetLoggingParams() {
        logger.info("Resetting LoggingParams");

        LoggingParams.discardInstance(getContext());
        configureLogging(LoggingParams.getInstance(getContext()));
    }

    /**
     * Configures logging with the given logging parameters.
     *
     * @param params The logging parameters to be configured.
     */
    public void configureLogging(final LoggingParams params) {

        logger.info("configure logging: " + params.toString());

        // With the reset flag set, default settings are applied first, and the calls below then
        // apply the params values on top of them.
        if (params.isBReset()) {
            sdk.loggingResetSettings();

        }

        // Logging is enabled on every configuration, whatever was set before.
        sdk.loggingSetEnabled(true);

        // Set logging configuration from LoggingParams:
        sdk.loggingSetLevel(params.getLevel());
        // Targets are passed as an int bit mask, not as LoggingTarget values.
        sdk.loggingSetTargets(params.getMode());
        sdk.loggingSetMaxFileSize(params.getMaxFileSize());
        sdk.loggingSetMaxFileCount(params.getMaxFiles());
    }

    ////////////////////////////////////////////////////////////////////////////
    // ContentProvider interface implementation:
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.enter("delete", uri);

        int result = 0;

        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");

        } else {
            // Clearing the identity makes the following SDK and file calls run as this provider's
            // own process; the finally block puts the caller's identity back even if a case
            // throws.
            final long caller = Binder.clearCallingIdentity();
            try {
                switch (uriMatcher.match(uri)) {
                    // The remembered zip is deleted and the field cleared; result is 1 only when
                    // delete() succeeded, and 0 if there was no zip or deletion failed.
                    case 1: // FILES_COMPRESSEDLOGS:

                        // Delete previously returned zip file to allow
                        // proper cleanup.

                        if (zipFile != null) {
                            try {
                                if (zipFile.delete()) {
                                    logger.detail("Deleted log file handle");
                                    result++;
                                }
                            } catch (Exception e) {
                                logger.warning("Failed to delete old log file handle");
                            }
                        }

                        zipFile = null;

                        break;

                    // Clears the log files and always counts as one deleted item.
                    case 2: // FILES_LOGS:

                        logger.detail("calling clearLogs()");
                        sdk.loggingClearLogs();
                        result++;

                        break;

                    // Resets the logging parameters and always counts as one.
                    case 3: // FILES_CTXLOGGER:

                        resetLoggingParams();
                        result++;

                        break;

                    // Unknown URIs, including logTest, return 0.
                    default:
                        logger.critical(
                                "Failed to query with unknown uri, " + uri);
                        break;
                }
            } finally {
                Binder.restoreCallingIdentity(caller);
            }
        }

        logger.exit("delete", result);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        logger.enter("getType", uri);

        String type = null;

        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");

        } else {
            final long caller = Binder.clearCallingIdentity();
            try {
                switch (uriMatcher.match(uri)) {
                    case 1: // FILES_COMPRESSEDLOGS:
                        // Only compressedLogs has a MIME type; every other URI, and a rejected
                        // caller, gets null.
                        type = "application/zip";
                        break;
                    default:
                        logger.critical("Failed to get content type with " +
                                        "unknown uri, " + uri);
                        break;
                }
            } finally {
                Binder.restoreCallingIdentity(caller);
            }
        }

        logger.exit("getType", type);
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.enter("insert", uri);

        final Uri result = null;

        // Same caller check as the other entry points; no values are stored on either path.
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");

        } else {
            final long caller = Binder.clearCallingIdentity();
            try {
                logger.critical("Not implemented!");
            } finally {
                Binder.restoreCallingIdentity(caller);
            }
        }

        logger.exit("insert", result); // always "null"
        return result;
    }

    @Override
    public boolean onCreate() {
        // Recorded before anything else, so the throttle window of openFile starts at provider
        // creation.
        startTime = System.currentTimeMillis(); // for throttling

        // make sure the core SDK is initialized:
        sdk = CoreSdk.getInstance(getContext());
        logger = Logger.getLogger("DiagContentProvider");

        logger.enter("onCreate");

        // The authority is derived from the package name, so each app hosting this provider
        // matches only URIs under its own authority.
        final String authority = getContext().getPackageName() + ".com.pelvaro.managedApp.Diag";

        // These numeric codes are what the switch statements in delete, getType, openFile, query
        // and update test against.
        uriMatcher.addURI(authority, "compressedLogs", 1 /*FILES_COMPRESSEDLOGS*/);
        uriMatcher.addURI(authority, "logFiles",       2 /*FILES_LOGS*/);
        uriMatcher.addURI(authority, "loggingParams",  3 /*FILES_CTXLOGGER*/);
        uriMatcher.addURI(authority, "logTest",        4 /*TEST_LOGGING*/);

        logger.exit("onCreate");
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        logger.enter("openFile", uri, mode);

        ParcelFileDescriptor file = null;

        // A rejected caller gets null instead of an exception.
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");

        } else {
            final long caller = Binder.clearCallingIdentity();
            try {

                int iUriId = uriMatcher.match(uri);

                switch (iUriId) {
                    // The throttle runs before the zip is built, so callers within 7 seconds of
                    // creation wait out the rest of that window.
                    case 1: // FILES_COMPRESSEDLOGS:
                        // Throttle connections to avoid too many.
                        throttle();
                        file = openLogPfd(uri);
                        break;
                    default:
                        logger.critical(
                                "Failed to open file with unknown uri, "
                                + uri);
                        break;
                }
            } finally {
                Binder.restoreCallingIdentity(caller);
            }
        }

        logger.exit("openFile", file);
        return file;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder)
    {
        logger.enter("query", uri);

        Cursor cursor = null;

        // The URI is matched before the access check, but a rejected caller returns null before
        // the code is used.
        int uriId = uriMatcher.match(uri);

        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");

            // This early return skips logger.exit for rejected callers.
            return null;
        }

        final long caller = Binder.clearCallingIdentity();
        try {
            switch (uriId) {
                // The settings cursor honors the caller's projection; null gives all five columns.
                case 3: // FILES_CTXLOGGER:
                    cursor = buildSettingsCursor(projection);
                    break;
                // logTest answers a single row with "result" = "Done." to show the provider is
                // reachable.
                case 4: // TEST_LOGGING:
                    final MatrixCursor testCursor =
                            new MatrixCursor(new String[]{"result"});
                    cursor = testCursor;
                    testCursor.addRow(new Object[]{"Done."});
                    break;
                default:

                    // This cursor is for a file itself, if file not found
                    // then request for default projection
                    if (uriId == 1) { // FILES_COMPRESSEDLOGS:
                        // For the zip, a null projection gives the OpenableColumns display name
                        // and size.
                        if (projection == null) {
                            projection = new String[]{
                                    OpenableColumns.DISPLAY_NAME,
                                    OpenableColumns.SIZE
                            };
                        }

                        final MatrixCursor fileCursor =
                                new MatrixCursor(projection);
                        final MatrixCursor.RowBuilder row = fileCursor.newRow();
                        // Size is reported as null because the zip is only built when openFile is
                        // called; columns other than name and size get no value and stay null.
                        for (String col : projection) {
                            if (col.equalsIgnoreCase(
                                    OpenableColumns.DISPLAY_NAME)) {
                                row.add(getZipFileName());
                            } else if (col.equalsIgnoreCase(
                                    OpenableColumns.SIZE)) {
                                row.add(null);
                            }
                        }
                        cursor = fileCursor;
                    } else {
                        // Other codes, such as logFiles, have no query and return null.
                        logger.critical(
                                "Failed to query with unknown uri, "
                                + uri);
                    }
                    break;
            }
        } finally {
            Binder.restoreCallingIdentity(caller);
        }

        logger.exit("query", cursor);
        return cursor;
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs)
    {
        logger.enter("update", uri);

        int result = 0;

        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");

        } else {
            final long caller = Binder.clearCallingIdentity();
            try {

                int iUriId = uriMatcher.match(uri);

                switch (iUriId) {
                    // Only loggingParams accepts updates; the result is the count of recognized
                    // setting keys, and other URIs return 0.
                    case 3: // FILES_CTXLOGGER:
                        result = applySettings(values);
                        break;
                    default:
                        logger.critical(
                                "Failed to update with unknown uri, " + uri);
                        break;
                }
            } finally {
                Binder.restoreCallingIdentity(caller);
            }
        }

        logger.exit("update", result);
        return result;
    }
}
