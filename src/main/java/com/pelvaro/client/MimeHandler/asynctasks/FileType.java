/*
 * Classifies a loaded file's outcome; IcaFileHandler launches only on FileTypeICA and reports
 * every other value as an error.
 */
package com.pelvaro.client.MimeHandler.asynctasks;

public enum FileType {
    FileTypeUnknown,
    FileTypeRSA,
    FileTypeServiceRecord,
    FileTypeICA,
    FileTypeInvalidXml,
    FileTypeInvalid,
    FileAccessSecurityException,
    FileAccessPendingMediaException
}
