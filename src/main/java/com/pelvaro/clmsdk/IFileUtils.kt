/*
 * Declares the file, folder, time and id operations that FileUtils implements. Only getNextId has
 * a default body, which returns a random long from a new SecureRandom on each call.
 */
package com.pelvaro.clmsdk

import java.security.SecureRandom

interface IFileUtils {
    fun getFilesAtPath(path: String?, pattern: String?): Array<String>?
    fun getFileContent(filePath: String?): ByteArray?
    fun writeContent(data: String?, filePath: String?): Boolean
    fun getTempFolderPath(): String
    fun createTempIcaFile(path: String?): String?
    fun createDir(path: String?): String?
    fun removeDir(path: String?)

    fun formatTime(epochTime: Long): String
    fun getConfigPath(): String
    fun getEndPointDeviceId(): String
    fun getNewGUID(): String
    fun getNextId(): Long = SecureRandom().nextLong()
}
