// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. The GL renderer's factory keeps the scaling mode the plug-in asked for.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

public class GLVideoRendererFactory implements IVideoRendererFactory {
    private final int scalingMode;

    public GLVideoRendererFactory(int scalingMode) {
        this.scalingMode = scalingMode;
    }

    @Override
    public String toString() {
        return "GLVideoRendererFactory(scalingMode=" + scalingMode + ")";
    }
}
