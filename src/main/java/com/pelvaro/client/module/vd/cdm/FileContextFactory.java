/*
 * Opens and serves a file of a mapped drive through one FileChannel: a file behind a content Uri
 * is reached by a descriptor from the ContentResolver, and any other through a RandomAccessFile.
 * The caller builds the context with create, may call createFile, then calls initializeIOStreams
 * before any read, write or resize, and close at the end. Reads and writes use absolute positions,
 * so the channel's own position is never relied on.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;

/**
 * Makes the file context for a file on a mapped drive: plain storage is opened directly, a file
 * behind a document tree (external storage) through its content Uri.
 */
final class FileContextFactory {
  /**
   * Status codes returned when a write or resize fails, while 0 means success.
   */
  private static final int STATUS_WRITE_FAULT = 7438;
  private static final int STATUS_GENERAL_FAILURE = 65294;

  private FileContextFactory() {
  }

  static IFileContext create(File file, boolean writable, CDMUtils.StorageType storageType) {
    return new ChannelFileContext(file, writable, storageType);
  }

  private static final class ChannelFileContext implements IFileContext {
    private final File file;
    private final boolean writable;
    private final CDMUtils.StorageType storageType;
    private RandomAccessFile randomAccessFile;
    private ParcelFileDescriptor descriptor;
    private FileChannel channel;
    private long modifiedTime = -1;

    ChannelFileContext(File file, boolean writable, CDMUtils.StorageType storageType) {
      this.file = file;
      this.writable = writable;
      this.storageType = storageType;
    }

    @Override
    public File getFile() {
      return this.file;
    }

    @Override
    public boolean isWritable() {
      return this.writable;
    }

    @Override
    public Uri createFile(String path) throws IOException {
      if (this.storageType == CDMUtils.StorageType.EXTERNAL_STORAGE) {
        return new CDMUtils().createFile(path);
      }
      // An existing regular file counts as created, and the null Uri then sends
      // initializeIOStreams to the RandomAccessFile branch.
      if (!this.file.createNewFile() && !this.file.isFile()) {
        throw new IOException("Unable to create file");
      }
      return null;
    }

    @Override
    public void initializeIOStreams(Uri uri, Context context) throws IOException {
      String mode = this.writable ? "rw" : "r";
      if (uri != null && context != null) {
        this.descriptor = context.getContentResolver().openFileDescriptor(uri, mode);
        if (this.descriptor == null) {
          throw new IOException("No descriptor for " + uri);
        }
        // A writable descriptor gives a write-only channel, so reads on it raise
        // NonReadableChannelException, which readBytesFromFile turns into an IOException.
        this.channel = this.writable
            ? new FileOutputStream(this.descriptor.getFileDescriptor()).getChannel()
            : new FileInputStream(this.descriptor.getFileDescriptor()).getChannel();
      } else {
        this.randomAccessFile = new RandomAccessFile(this.file, mode);
        this.channel = this.randomAccessFile.getChannel();
      }
    }

    @Override
    public int readBytesFromFile(byte[] buffer, int offset, long position, int length) throws IOException {
      ByteBuffer target = ByteBuffer.wrap(buffer, offset, length);
      int total = 0;
      // Loops until the range is filled or the channel reports end of file; with a 10-byte file,
      // position 4 and length 10 it returns 6.
      while (target.hasRemaining()) {
        int n;
        try {
          n = this.channel.read(target, position + total);
        } catch (NonReadableChannelException e) {
          throw new IOException(e);
        }
        if (n <= 0) {
          break;
        }
        total += n;
      }
      return total;
    }

    @Override
    public int write(byte[] data, long position, String path) {
      try {
        ByteBuffer source = ByteBuffer.wrap(data);
        long at = position;
        while (source.hasRemaining()) {
          // Each positional write may take only part of the buffer, so the target advances by what
          // was written.
          at += this.channel.write(source, at);
        }
        return 0;
      } catch (IOException e) {
        return STATUS_WRITE_FAULT;
      } catch (RuntimeException e) {
        return STATUS_GENERAL_FAILURE;
      }
    }

    @Override
    public long length() throws IOException {
      return this.channel != null ? this.channel.size() : this.file.length();
    }

    @Override
    public int setSizeOfFile(long size) throws IOException {
      // Growing writes one zero byte at the last offset, so 100 bytes grown to 200 writes at
      // offset 199.
      if (size < this.channel.size()) {
        this.channel.truncate(size);
      } else {
        this.channel.write(ByteBuffer.wrap(new byte[1]), size - 1);
      }
      return this.channel.size() == size ? 0 : STATUS_WRITE_FAULT;
    }

    @Override
    public long getModifiedTime(FileManipulator fileManipulator) {
      // -1 marks no cached value, so the DOS time is read once and kept until resetModifiedTime.
      if (this.modifiedTime < 0) {
        this.modifiedTime = fileManipulator.getLastModified(this.file);
      }
      return this.modifiedTime;
    }

    @Override
    public void resetModifiedTime() {
      this.modifiedTime = -1;
    }

    @Override
    public void close() throws IOException {
      // The descriptor is closed in finally, so it is released even when closing the channel or
      // file throws.
      try {
        if (this.channel != null) {
          this.channel.close();
        }
        if (this.randomAccessFile != null) {
          this.randomAccessFile.close();
        }
      } finally {
        if (this.descriptor != null) {
          this.descriptor.close();
        }
      }
    }
  }
}
