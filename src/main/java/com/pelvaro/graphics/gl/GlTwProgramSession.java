package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

/**
 * The session portion of the OpenGL shader: draws the part of the session image that the viewport
 * shows, over the whole surface.
 * @param <T> specifies the particular image type.
 */
public abstract class GlTwProgramSession<T extends IcaSessionImage> extends GlTwProgramBase<T> {
    private ViewportInfo m_prevViewportInfo;

    GlTwProgramSession(String sName, OpenGlHook hook, OpenGlGlobalState globalState) {
        super(sName, hook, globalState);
    }

    /**
     * Crops the session image to the viewport; the visible part goes to the matching part of the
     * surface, in normalized device coordinates (session y grows downward, device y upward).
     * @return true if the viewport changed since the last calculation.
     */
    @Override
    protected boolean CalculateVerticesImpl(
        final @NonNull ViewportInfo cvs,
        @NonNull RectF rectfSpatial, @NonNull RectF rectfTexture
    ) {
        if (cvs == m_prevViewportInfo) {
            return false;
        }
        m_prevViewportInfo = cvs;

        final ViewportInfo.ImmutableRect rectViewport = cvs.getViewportRect();
        final ViewportInfo.ImmutableRect sessionSize = cvs.getSessionSize();
        final float left = Math.max(rectViewport.left, 0);
        final float top = Math.max(rectViewport.top, 0);
        final float right = Math.min(rectViewport.right, sessionSize.width());
        final float bottom = Math.min(rectViewport.bottom, sessionSize.height());

        rectfSpatial.set(
            -1 + 2 * (left - rectViewport.left) / rectViewport.width(),
            1 - 2 * (top - rectViewport.top) / rectViewport.height(),
            -1 + 2 * (right - rectViewport.left) / rectViewport.width(),
            1 - 2 * (bottom - rectViewport.top) / rectViewport.height()
        );
        rectfTexture.set(
            left / sessionSize.width(),
            top / sessionSize.height(),
            right / sessionSize.width(),
            bottom / sessionSize.height()
        );
        return true;
    }
}
