/*
 * Static path helpers shared by the capture post-processing tasks.
 */
package app.capture;

import android.os.Environment;

import java.util.regex.Pattern;

abstract class CapturePathUtils {
    private static final Pattern EXTENSION_PATTERN = Pattern.compile("[^\\s]+(\\.\\w+)$");

    /**
     * Replaces the first occurrence of the external storage root with /mnt/sdcard; null stays
     * null. Example: with a root of /storage/emulated/0, /storage/emulated/0/a.jpg becomes
     * /mnt/sdcard/a.jpg.
     */
    static String normalizeStoragePath(final String path) {
        return (path != null)
                ? path.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "/mnt/sdcard")
                : null;
    }

    static String getFileExtension(final String path) {
        return org.apache.commons.io.FilenameUtils.getExtension(path);
    }

}
