/*
 * Callback contract for picture post-processing results: success carries status code, data type,
 * file paths and picture properties; error carries only code and type.
 */
package app.capture;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;

public interface PictureCaptureListener {
    void onPictureCaptureSuccess(int errorCode, int captureDataType, CapturedFiles capturedFiles, CapturedPictureProperties pictureProperties);

    void onPictureCaptureError(int errorCode, int captureDataType);
}
