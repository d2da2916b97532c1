package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * An open file on a mapped drive, as the file system handler keeps it under a handle.
 */
interface IFileContext {
  File getFile();

  boolean isWritable();

  Uri createFile(String path) throws IOException;

  void initializeIOStreams(Uri uri, Context context) throws IOException;

  int readBytesFromFile(byte[] buffer, int offset, long position, int length) throws IOException;

  int write(byte[] data, long position, String path);

  long length() throws IOException;

  int setSizeOfFile(long size) throws IOException;

  long getModifiedTime(FileManipulator fileManipulator);

  void resetModifiedTime();

  void close() throws IOException;
}
