package capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;

public class AudioCaptureSession
{
    private int                                    status = 0;
    private CapturedFiles                          files = null;
    private CapturedAudioProperties                audioProperties = null;

    public AudioCaptureSession()
    {
        files = new CapturedFiles(null, null, null);
        audioProperties = new CapturedAudioProperties();
    }

    public CapturedAudioProperties getAudioProperties() {
        return audioProperties;
    }

    public CapturedFiles getFiles() {
        return files;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
