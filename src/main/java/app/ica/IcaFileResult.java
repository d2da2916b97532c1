/*
 * Outcome holder filled by the loader; its setters are package-private, so only code in app.ica
 * can set the verdict and text.
 */
package app.ica;

import com.pelvaro.hdx.client.MimeHandler.asynctasks.FileType;

public class IcaFileResult {
    private FileType fileType;
    private String content;

    public FileType getFileType() {
        return fileType;
    }

    public String getContent() {
        return content;
    }

    void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    void setContent(String content) {
        this.content = content;
    }
}
