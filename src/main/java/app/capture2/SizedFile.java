/*
 * Pairs a long size with a File, both taken from the constructor; the size is stored as given
 * rather than read from the file.
 */
package app.capture2;

import java.io.File;

public class SizedFile {

    private long size;
    private File file;

    public SizedFile(long size, File file) {
        this.size = size;
        this.file = file;
    }

    public long getSize() {
        return this.size;
    }

    public File getFile() {
        return this.file;
    }
}
