/*
 * Ties a picture-capture command request to a name and a File, all set once in the constructor and
 * read back through getters; there are no setters.
 */
package app.capture2;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;

import java.io.File;

public class PictureCaptureRecord {

    private MRVCCmdCapturePictureRequest request;
    private String name;
    private File file;


    /**
     * The request is stored by reference with no copy made here, so changes to that object show
     * through getRequest.
     */
    public PictureCaptureRecord(MRVCCmdCapturePictureRequest request, String name, File file) {
        this.request = request;
        this.name = name;
        this.file = file;
    }

    public MRVCCmdCapturePictureRequest getRequest() {
        return this.request;
    }

    public File getFile() {
        return this.file;
    }

    public String getName() {
        return this.name;
    }
}
