package capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

public class VideoCaptureSession
{
    private int                                    status = 0;
    private CapturedFiles                          files = null;
    private CapturedVideoProperties                videoProperties = null;

    public VideoCaptureSession()
    {
        files = new CapturedFiles(null, null, null);
        videoProperties = new CapturedVideoProperties();
    }

    public CapturedFiles getFiles() {
        return files;
    }

    public CapturedVideoProperties getVideoProperties() {
        return videoProperties;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
