// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. The thread that runs one overlay.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.os.Message;

public interface IHandlerThread {
    void sendMessage(Message msg);

    int getDecoderState();

    double getRenderingFPS();

    String getThreadName();

    void quitThreadSafely();
}
