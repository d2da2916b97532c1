// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. The SDK's logger writes to the device log while a plug-in's callback is registered or not.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.content.Context;
import android.util.Log;

public class RTOPLogger {
    private static IVideoMixingOverlayCallback callback;
    private static Context context;

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static synchronized void setCallback(IVideoMixingOverlayCallback peer, Context appContext) {
        callback = peer;
        context = appContext;
        Log.i("RTOPLogger", "plug-in callback registered: " + (peer != null) + " in " + appContext.getPackageName());
    }

    public static synchronized void resetCallback() {
        callback = null;
        context = null;
    }
}
