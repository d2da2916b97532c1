/*
 * Presents frames that a media codec writes into a SurfaceTexture. SetMediaCodecTarget must come
 * before DrawSession, because every DrawSession call latches that texture with updateTexImage.
 * TextureUpdated only raises a flag, and the next DrawSession consumes it. Consuming the flag
 * bumps the applied-update counter and notifies the callback. After that, the session program
 * draws the frame if asked. DrawMag passes straight to the magnifier program and does not latch
 * the texture.
 */
package com.pelvaro.graphics.gl;

import android.graphics.SurfaceTexture;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.PerfTimer;

public
class GlTwImageMc implements IMediaCodecTarget
{
    //Callback while texture is updated
    private Callback m_callback; /*set to null default value */
    private int m_iTextureUpdatesApplied; //Number of texture updates applied
    private long m_lLastDraw;
    private SurfaceTexture m_stMedaiCodec;
    private final GlTwProgramMagMc m_progMag;
    private final GlTwProgramSessionMc m_progSession;
    private final GlTwTextureMc m_texMediaCodec;
    private final PerfTimer m_perfTotalImage;
    private final boolean m_stretchingProbe;
    /**
     * Is volatile so that a flag set by TextureUpdated on another thread is seen by the thread
     * running DrawSession.
     */
    private volatile boolean m_bUpdateTexture;

    public
    GlTwImageMc(
            PerfTimer perfTotalImage,
            GlTwTextureMc           texMediaCodec,
            GlTwProgramSessionMc    progSession,
            GlTwProgramMagMc    progMag,
            boolean                      stretchingProbe
    )
    {
        m_perfTotalImage = perfTotalImage;
        m_texMediaCodec = texMediaCodec;
        m_progSession = progSession;
        m_progMag = progMag;
        m_stretchingProbe = stretchingProbe;
    }

    public void
    DrawMag(
            IcaSessionImage  imgBase,
            ViewportInfo vp
    )
    {
        m_progMag.DrawFrame( imgBase, vp );
    }

    public void
    DrawSession(
            IcaSessionImage image,
            boolean                 bDrawFrame,
            boolean                 bUpdateFrame,
            ViewportInfo            vp
    )
    {
        long start;

        // The perf timer is optional, and a null timer skips timing.
        if ( m_perfTotalImage != null )
        {
            m_perfTotalImage.start();
        }

        start = System.nanoTime();

        if ( image != null ||
                ( m_stretchingProbe && bUpdateFrame ) )
        {
            // Both the clock and the frame timestamp are reduced modulo 10000000000 to keep the
            // logged numbers short.
            if ( LogHelper.shouldLog( 4, 131072L ) )
            {
                LogHelper.info(
                        131072L,
                        System.nanoTime() % 10000000000L + ": updateTexImage before, timestamp " + ( m_stMedaiCodec.getTimestamp() % 10000000000L )
                );
            }

            m_stMedaiCodec.updateTexImage();

            if ( LogHelper.shouldLog( 4, 131072L ) )
            {
                LogHelper.info(
                        131072L,
                        System.nanoTime() % 10000000000L + ": updateTexImage after, timestamp " + ( m_stMedaiCodec.getTimestamp() % 10000000000L )
                );
            }
        }
        m_stMedaiCodec.updateTexImage();
        // Several TextureUpdated calls before one draw count as a single applied update and a
        // single callback.
        if (m_bUpdateTexture) {
            m_bUpdateTexture = false;
            m_iTextureUpdatesApplied++;
            if (m_callback != null) {
                m_callback.TextureUpdateRendered();
            }
        }
        // Stores the nanoTime taken at the start of this pass, before the texture was latched.
        m_lLastDraw = start;
        // When bDrawFrame is false, the texture is still latched and the callback still fires, but
        // nothing is drawn.
        if ( bDrawFrame )
            m_progSession.DrawFrame( image, vp );

        if ( m_perfTotalImage != null )
        {
            m_perfTotalImage.stop();
        }
    }

    @Override
    public int GetMediaCodecTargetTextureId() {
        return m_texMediaCodec.GetTextureId();
    }

    @Override
    public int GetTextureUpdatesApplied() {
        return m_iTextureUpdatesApplied;
    }

    @Override
    public void SetCallback(IMediaCodecTarget.Callback callback) {
        m_callback = callback;
    }

    @Override
    public void SetMediaCodecTarget(SurfaceTexture st) {
        // DrawSession dereferences this reference on every call, so it must be set first.
        m_stMedaiCodec = st;
    }

    @Override
    public void TextureUpdated() {
        m_bUpdateTexture = true;
    }
}
