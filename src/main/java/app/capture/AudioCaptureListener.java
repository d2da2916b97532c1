/*
 * Callback contract for audio post-processing results: success carries status code, data type,
 * file paths and audio properties; error carries only code and type.
 */
package app.capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;

public interface AudioCaptureListener {
    void onAudioCaptureSuccess(int errorCode, int captureDataType, CapturedFiles capturedFiles, CapturedAudioProperties audioProperties);

    void onAudioCaptureError(int errorCode, int captureDataType);
}
