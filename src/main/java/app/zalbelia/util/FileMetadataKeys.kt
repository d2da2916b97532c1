/*
 * Shared constants for lease node metadata: type codes telling folders (1) from files (0), and the
 * string keys naming metadata fields.
 */
package app.zalbelia.util

class FileMetadataKeys {
    companion object FileMetadataKeysAccessor {
        val folderType = 1
        val fileType = 0
        val fullPathKey = "fullPath"
        val eTagKey = "eTag"
        val deviceIdKey = "deviceId"
        val lastModifiedKey = "lastModified"
        val createdKey = "created"
        val typeKey = "type"
        val nameKey = "name"
    }
}
