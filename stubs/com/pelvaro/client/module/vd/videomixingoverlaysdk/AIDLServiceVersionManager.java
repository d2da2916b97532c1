// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. The service's interface version and the one the plug-in reported.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public class AIDLServiceVersionManager {
    private static final double SUPPORTED_VERSION = 1.1;
    private static volatile double peerSupportedVersion;

    public static double getSupportedVersion() {
        return SUPPORTED_VERSION;
    }

    public static double getPeerSupportedVersion() {
        return peerSupportedVersion;
    }

    public static void setPeerSupportedVersion(double version) {
        peerSupportedVersion = version;
    }
}
