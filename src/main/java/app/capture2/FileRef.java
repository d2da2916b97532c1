/*
 * Wraps a single File, fixed at construction and exposed only through getFile.
 */
package app.capture2;

import java.io.File;

public class FileRef {

    private File file;

    public FileRef(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }
}
