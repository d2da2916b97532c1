package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The persistent Thinwire bitmap cache: one file per paged-out object in the cache directory, named
 * by its two 32-bit handles, holding a 12-byte header (length and both handles) and the object's
 * bytes. The oldest entries are dropped when the directory grows past the configured size.
 */
final class DiskCache {
    private static final String TAG = "DiskCache";
    private static final int ENTRY_HEADER_SIZE = 12;

    private final File directory;
    private final long maxBytes;
    private int maxEntrySize = Integer.MAX_VALUE;
    private File lastEntry;

    DiskCache(String directory, int maxBytes) {
        this.directory = new File(directory);
        this.maxBytes = maxBytes;
    }

    boolean open() {
        return (this.directory.isDirectory() || this.directory.mkdirs()) && this.directory.canWrite();
    }

    void setMaxEntrySize(int maxEntrySize) {
        this.maxEntrySize = maxEntrySize;
    }

    File getDivertTarget() {
        return this.directory;
    }

    private File entryFile(int handle1, int handle2) {
        return new File(this.directory, String.format(Locale.ROOT, "%08x%08x.tw2", handle1, handle2));
    }

    /**
     * Copies the object paged out under the two handles into data at index; false when it is not
     * there or does not match, so that the caller has the host send it again.
     */
    boolean readEntry(int handle1, int handle2, byte[] data, int index, int size, WinstationDriver wd) {
        File file = entryFile(handle1, handle2);
        if (!file.isFile() || file.length() != ENTRY_HEADER_SIZE + size) {
            return false;
        }
        byte[] header = new byte[ENTRY_HEADER_SIZE];
        try (FileInputStream in = new FileInputStream(file)) {
            if (!readFully(in, header, 0, ENTRY_HEADER_SIZE)
                    || LittleEndianUtils.readInt32At(header, 0) != size
                    || LittleEndianUtils.readInt32At(header, 4) != handle1
                    || LittleEndianUtils.readInt32At(header, 8) != handle2
                    || !readFully(in, data, index, size)) {
                return false;
            }
        } catch (IOException e) {
            LogFacade.logError(TAG, "reading " + file + " failed: " + LogFacade.describeThrowable(e));
            return false;
        }
        this.lastEntry = file;
        return true;
    }

    private static boolean readFully(FileInputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }

    void writeEntry(int handle1, int handle2, byte[] data, int offset, int size) {
        if (size + ENTRY_HEADER_SIZE > this.maxEntrySize) {
            return;
        }
        byte[] header = new byte[ENTRY_HEADER_SIZE];
        LittleEndianUtils.writeInt32At(header, 0, size);
        LittleEndianUtils.writeInt32At(header, 4, handle1);
        LittleEndianUtils.writeInt32At(header, 8, handle2);
        File file = entryFile(handle1, handle2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(data, offset, size);
        } catch (IOException e) {
            LogFacade.logError(TAG, "writing " + file + " failed: " + LogFacade.describeThrowable(e));
            file.delete();
            return;
        }
        this.lastEntry = file;
        trim();
    }

    /**
     * Marks the entry last read or written as just used, so that trimming keeps it longest.
     */
    void completeEntry() {
        if (this.lastEntry != null) {
            this.lastEntry.setLastModified(System.currentTimeMillis());
            this.lastEntry = null;
        }
    }

    /**
     * Drops every entry paged out under the first handle.
     */
    void removeEntry(int handle1, int cacheControlBits) {
        final String prefix = String.format(Locale.ROOT, "%08x", handle1);
        File[] files = this.directory.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".tw2"));
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private void trim() {
        File[] files = this.directory.listFiles((dir, name) -> name.endsWith(".tw2"));
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= this.maxBytes) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            if (total <= this.maxBytes) {
                break;
            }
            long len = f.length();
            if (f.delete()) {
                total -= len;
            }
        }
    }
}
