// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. Makes the renderer of an overlay.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public interface IVideoRendererFactory {
}
