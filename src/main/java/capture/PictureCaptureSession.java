package capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;

public class PictureCaptureSession
{
    private int                                    status = 0;
    private CapturedFiles                          files = null;
    private CapturedPictureProperties              pictureProperties = null;

    public PictureCaptureSession()
    {
        files = new CapturedFiles(null, null, null);
        pictureProperties = new CapturedPictureProperties();
    }

    public CapturedFiles getFiles() {
        return files;
    }

    public CapturedPictureProperties getPictureProperties() {
        return pictureProperties;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
