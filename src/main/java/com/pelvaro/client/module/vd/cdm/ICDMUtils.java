package com.pelvaro.client.module.vd.cdm;

import android.net.Uri;

import java.io.IOException;

/**
 * The file operations that client drive mapping runs on a mapped path, whether it lies on plain
 * storage or behind a document tree.
 */
public interface ICDMUtils {
    boolean canRead(String path);

    boolean canWrite(String path);

    boolean createDirectory(String path);

    Uri createFile(String path) throws IOException;

    boolean deleteDirectory(String path);

    boolean deleteFile(String path);

    boolean renameFile(String path, String resultingPath);
}
