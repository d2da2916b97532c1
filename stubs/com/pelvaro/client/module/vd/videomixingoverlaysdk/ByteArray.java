// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. A buffer of encoded video sent by the plug-in.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public class ByteArray {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
