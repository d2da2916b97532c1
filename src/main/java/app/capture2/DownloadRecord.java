/*
 * Holds a size, a name and a File, all set together in the constructor; with no setters, each
 * record's values stay fixed after creation.
 */
package app.capture2;

import java.io.File;

public class DownloadRecord {

    private long size;
    private String name;
    private File file;


    public DownloadRecord(long size, String name, File file) {
        this.size = size;
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    public File getFile() {
        return this.file;
    }
}
