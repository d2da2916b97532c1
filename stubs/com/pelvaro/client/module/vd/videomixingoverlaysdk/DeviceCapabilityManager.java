// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. Hardware decoding is told by the device's codec list: a hardware H.264 decoder.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class DeviceCapabilityManager {
    public static boolean supportHWDecoding() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
