package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Session drawing from a MediaCodec external texture whose output size may be different from the
 * session size.
 */
public class GlTwProgramSessionMc extends GlTwProgramSession<IcaSessionImage> {
    private final boolean m_bMediaCodecRoundedUpResolutionStretched;
    /**
     * Written elsewhere and read here on each vertex calculation; a change is detected by
     * reference, not by value.
     */
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_dimOutputSizeRef;

    /**
     * Last known value of width and height of the media codec output.
     */
    private ViewportInfo.ImmutableDimension mv_dimOutputSize;

    /**
     * Initializes a new instance
     * @param sName - tag name for identifying OpenGL shader to human
     * @param hook - OpenGL entry points
     * @param globalState - shared OpenGL state used to allocate vertex attribute slots
     * @param iGlTwMediaCodecTexture - texture unit bound to the rgba_texture sampler
     * @param bMediaCodecRoundedUpResolutionStretched - whether MediaCodec output resolution might be more than that of the rendering surface
     * @param dimOutputSizeRef - current output size of the MediaCodec
     */
    GlTwProgramSessionMc(
        String sName, OpenGlHook hook, OpenGlGlobalState globalState,
        int iGlTwMediaCodecTexture,
        boolean bMediaCodecRoundedUpResolutionStretched,
        AtomicReference dimOutputSizeRef
    ) {
        super(sName, hook, globalState);
        m_bMediaCodecRoundedUpResolutionStretched = bMediaCodecRoundedUpResolutionStretched;
        m_dimOutputSizeRef = dimOutputSizeRef;

        hook.glUseProgram(programId);
        final int rgbaTextureLoc = hook.glGetUniformLocation(programId, "rgba_texture");
        hook.glUniform1i(rgbaTextureLoc, iGlTwMediaCodecTexture);
        return;
    }
    
    @Override
    protected void AdjustVertices(IcaSessionImage image, ViewportInfo cvs, RectF rectfSpatial, RectF rectfTexture) {
        // When stretching applies, or before any output size is known, the texture coordinates
        // stay unscaled.
        if (!m_bMediaCodecRoundedUpResolutionStretched && mv_dimOutputSize != null) {
            // Calculate texture coordinates directly from the output dimension.
            final float fFrameWidthCorrection = cvs.getSessionSize().width() / ((float) mv_dimOutputSize.x); 
            rectfTexture.left *= fFrameWidthCorrection;
            rectfTexture.right *= fFrameWidthCorrection;

            final float fFrameHeightCorrection = cvs.getSessionSize().height() / ((float) mv_dimOutputSize.y); 
            rectfTexture.top *= fFrameHeightCorrection;
            rectfTexture.bottom *= fFrameHeightCorrection;
        }
    }
    
    @Override
    protected boolean CalculateVerticesImpl(
        final @NonNull ViewportInfo cvs,
        @NonNull RectF rectfSpatial, @NonNull RectF rectfTexture
    ) {
        boolean bReturn = super.CalculateVerticesImpl(cvs, rectfSpatial, rectfTexture);
        // Has output size changed?
        final ViewportInfo.ImmutableDimension dimOutputSizeRefValue = m_dimOutputSizeRef.get();
        // Adopting a new output size forces the texture rectangle to be recalculated and re-placed
        // even when the viewport has not changed.
        if (dimOutputSizeRefValue != mv_dimOutputSize) {
            mv_dimOutputSize = dimOutputSizeRefValue;
            bReturn = true;
        }
        return(bReturn);
    }
    
    @Override
    protected String getFragmentShaderSource() {
        return
            "#extension GL_OES_EGL_image_external : require\n" +
            super.getFragmentShaderSource() +
            "uniform samplerExternalOES rgba_texture;\n" +
            "void main() {\n" +
            "    gl_FragColor=texture2D(rgba_texture, v_TextureCoordinates);\n" +
            "}\n"
        ;
    }

    /**
     * Places the full session image in normalized device coordinates with its top on the upper
     * edge; sets both rectangles and stores the current output size.
     */
    void computeVertices(
        final @NonNull ViewportInfo cvs,
        @NonNull RectF rectfSpatial, @NonNull RectF rectfTexture
    ) {
        // A single textured rectangle sized to the session image, for rendering mediacodec textures
        final int dwidth = cvs.getSessionSize().width();
        final int dheight = cvs.getSessionSize().height();
        final ViewportInfo.ImmutableDimension dimDisplay = cvs.getDisplayViewSize();
        final int dscreenwidth = dimDisplay.x;
        final int dscreenheight = dimDisplay.y;

        // A session taller than the display is refused with an exception.
        if (dheight > dscreenheight) {
            throw new RuntimeException();
        }

        final ViewportInfo.ImmutableRect rectViewport = cvs.getViewportRect();
        rectfSpatial.left = -1 + 2 * rectViewport.left / ((float)rectViewport.width());
        // The spatial width is the session width over the display width times 2, e.g. 800 over
        // 1600 gives a width of 1.0 in device units.
        rectfSpatial.right = rectfSpatial.left + dwidth/((float)dscreenwidth) * 2;
        rectfSpatial.top = 1f;
        rectfSpatial.bottom = 1 - dheight/((float)dscreenheight) * 2;

        // Texture rectangle can be full size
        rectfTexture.left = 0f;
        rectfTexture.right = 1f;
        rectfTexture.top = 0f;
        rectfTexture.bottom = 1f;

        // Read in the intended output size from MediaCodec.
        // AdjustVertices scales the texture rectangle to it when drawing
        mv_dimOutputSize = m_dimOutputSizeRef.get();
    }
}
