/*
 * Gives the SDK file access limited to the app's files directory, plus time formatting and random
 * identifiers. Every method that takes a path first normalizes it. It then rejects the path unless
 * its absolute form starts with the absolute path of filesDir, logging through SecureLogWrapper
 * and returning null, false, an empty array or nothing instead of touching the disk. The temp and
 * config folder paths are built from the same filesDir, so paths under them pass that check.
 */
package com.pelvaro.clmsdk

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

class FileUtils(private val filesDir: File) : IFileUtils {

    /**
     * One formatter instance is reused by every formatTime call; DATE_FORMAT separates hours,
     * minutes and seconds with hyphens, so results contain no colons.
     */
    private val dateTimeFormatter = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)

    @Throws(SecurityException::class)
    override fun getFilesAtPath(path: String?, pattern: String?): Array<String>? {

        SecureLogWrapper.d(TAG, "getFilesAtPath: $path, pattern $pattern")
        //We want to match the pattern passed and not as a regex. So prepare for conversion to regex
        var filter = pattern?.replace(".", "\\.")
        // Dots are escaped before stars are expanded, so the dot this step adds stays a wildcard:
        // *.log becomes .*\.log, which matches app.LOG but not applog.
        filter = filter?.replace("*", ".*")
        // A null or empty path or pattern yields SENTINAL, the same result as a directory with no
        // matching entries.
        if (filter.isNullOrEmpty() || path.isNullOrEmpty()) {
            return SENTINAL
        }
        val dir = File(path).normalize()
        // A missing directory is only logged; listFiles then returns null and the method falls
        // through to SENTINAL.
        if (!dir.exists()) {
            SecureLogWrapper.e(TAG, "getFilesAtPath: $path doesn't exist")
        }
        // normalize() resolves . and .. segments before the prefix test, so a path like
        // filesDir/a/../../x is rejected.
        if (!dir.absolutePath.startsWith(filesDir.absolutePath)) {
            SecureLogWrapper.e(TAG, "path is invalid")
            return SENTINAL
        }
        val patternMatcher: Pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE)
        // Only the direct children whose whole name matches the regex are kept, directories
        // included; nothing is searched recursively.
        val files = dir.listFiles { file: File ->
            patternMatcher.matcher(file.name).matches()
        }
        // listFiles returns null when dir is not a directory or cannot be read.
        return if (files == null) SENTINAL else files.map { it.name }.toTypedArray()
    }

    @Throws(IOException::class)
    override fun getFileContent(filePath: String?): ByteArray? {

        // Returns null for an empty path or one outside filesDir, but a missing file makes
        // FileInputStream throw FileNotFoundException instead.
        if (filePath.isNullOrEmpty()) {
            SecureLogWrapper.e(TAG, "getFileContent: file not found")
            return null
        }
        val file = File(filePath).normalize()
        if (!file.absolutePath.startsWith(filesDir.absolutePath)) {
            SecureLogWrapper.e(TAG, "getFileContent: file path invalid")
            return null
        }
        // The whole file is collected in memory in BLOCK_SIZE chunks; each read may return fewer
        // bytes than the buffer, so only len bytes are copied.
        val buffer = ByteArray(BLOCK_SIZE)
        // use closes both streams even when a read throws.
        return ByteArrayOutputStream().use { fileContent ->
            FileInputStream(file).use { fileInput ->
                while (true) {
                    val len = fileInput.read(buffer)
                    if (len == -1) {
                        break
                    }
                    fileContent.write(buffer, 0, len)
                }
                fileContent.toByteArray()
            }
        }
    }

    @Throws(IOException::class)
    override fun writeContent(data: String?, filePath: String?): Boolean {

        // Empty data is rejected, so this method cannot write an empty file.
        if (data.isNullOrEmpty() || filePath.isNullOrEmpty()) {
            SecureLogWrapper.e(TAG, "writeContent: file path or data is empty")
            return false
        }

        val file = File(filePath).normalize()
        if (!file.absolutePath.startsWith(filesDir.absolutePath)) {
            SecureLogWrapper.e(TAG, "writeContent: file path invalid")
            return false
        }

        // Without append mode an existing file is truncated and replaced, and a missing parent
        // directory makes the constructor throw.
        FileOutputStream(file).use { fileOutput ->
            fileOutput.write(data.toByteArray(Charsets.UTF_8))
        }

        return true
    }

    /**
     * Ends with a separator, e.g. /data/x/files/clm/ for filesDir /data/x/files; the folder itself
     * is not created here.
     */
    override fun getTempFolderPath(): String = "${filesDir.absolutePath}${File.separator}${CLM}${File.separator}"

    @Throws(IOException::class)
    override fun createTempIcaFile(path: String?): String? {

        if (path.isNullOrEmpty()) {
            SecureLogWrapper.e(TAG, "path is null or empty")
            return null
        }
        val newFile = File(path).normalize()
        if (!newFile.absolutePath.startsWith(filesDir.absolutePath)) {
            SecureLogWrapper.e(TAG, "path provided is not valid")
            return null
        }
        val parentDirectory = newFile.parentFile
        // Missing parent directories are created; null is returned only if they cannot be made.
        if (parentDirectory == null || (!parentDirectory.exists() && !parentDirectory.mkdirs())) {
            return null
        }

        //delete the contents of the file if it already exists
        newFile.delete()
        // The delete result is ignored; createNewFile leaves an empty file and the absolute path
        // is returned.
        newFile.createNewFile()
        return newFile.absolutePath
    }

    @Throws(SecurityException::class)
    override fun createDir(path: String?): String? {

        if (path.isNullOrEmpty()) {
            return null
        }

        val directory = File(path).normalize()
        if (!directory.absolutePath.startsWith(filesDir.absolutePath)) {
            SecureLogWrapper.e(TAG, "path is invalid")
            return null
        }

        // An existing directory counts as success, so null comes back only when mkdirs fails.
        return if (directory.exists() || directory.mkdirs()) {
            return directory.absolutePath
        } else {
            null
        }
    }

    @Throws(SecurityException::class)
    override fun removeDir(path: String?) {

        if (path.isNullOrEmpty()) {
            return
        }

        val directory = File(path).normalize()
        if (!directory.absolutePath.startsWith(filesDir.absolutePath)) {
            SecureLogWrapper.e(TAG, "path is invalid")
            return
        }

        if (directory.exists()) {
            // Removes the directory together with its contents; the boolean result is not checked.
            directory.deleteRecursively()
        }
    }

    override fun formatTime(epochTime: Long): String {
        // The date is rendered in the formatter's time zone, which SimpleDateFormat takes from the
        // default zone when constructed.
        return dateTimeFormatter.format(Date(epochTime))
    }

    override fun getConfigPath(): String = "${filesDir.absolutePath}${File.separator}${CLCONFIG}${File.separator}"

    /**
     * A new random UUID on every call, so repeated calls give different ids, exactly like
     * getNewGUID.
     */
    override fun getEndPointDeviceId(): String = UUID.randomUUID().toString()

    override fun getNewGUID(): String = UUID.randomUUID().toString()

    override fun getNextId(): Long {
        // Uses the interface default, a SecureRandom long that may be negative.
        return super.getNextId()
    }

    companion object {
        const val CLM = "clm"
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss"
        const val CLCONFIG = "CLConfig"
        /**
         * Shared empty array returned on failure, so callers cannot tell a rejected path from no
         * matches.
         */
        val SENTINAL = arrayOf<String>()
        const val TAG = "FileUtils"
        /**
         * 4096 bytes per read.
         */
        const val BLOCK_SIZE = 4*1024
    }
}
