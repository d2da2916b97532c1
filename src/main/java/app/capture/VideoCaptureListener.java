/*
 * Callback contract for video capture results: success carries status code, data type, file paths
 * and video properties; error carries only code and type.
 */
package app.capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

public interface VideoCaptureListener {
    void onVideoCaptureSuccess(int errorCode, int captureDataType, CapturedFiles captuedFiles, CapturedVideoProperties videoProperties);

    void onVideoCaptureError(int errorCode, int captureDataType);
}
