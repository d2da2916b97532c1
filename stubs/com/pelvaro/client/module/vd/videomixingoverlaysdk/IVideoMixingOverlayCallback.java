// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. The plug-in's callback: the scaling mode it wants.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.os.IInterface;
import android.os.RemoteException;

public interface IVideoMixingOverlayCallback extends IInterface {
    int getVideoScalingMode() throws RemoteException;
}
