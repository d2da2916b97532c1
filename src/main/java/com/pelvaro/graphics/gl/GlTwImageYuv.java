/*
 * Uploads YUV session images into separate Y and UV textures and draws them with the session or
 * magnifier program. Each shown image must use the line-interleaved UV layout, and its chroma
 * strides must be exactly half the luma stride. DrawSession remembers metadata of the last image
 * it actually drew. Both draw methods fall back to that image when the current one is null or
 * hidden. When a stats view is present, the pass is timed.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.gui.FrameStatsView;

import java.util.ArrayList;

class GlTwImageYuv
{
    /**
     * Is set only after a shown image is drawn, so hidden or undrawn images never become the
     * fallback.
     */
    private IcaSessionImageYuv m_imageYuvPrevious;
    private final FrameStatsView m_statsOpenGl;
    private final GlTwTextureUV m_texUV;
    private final GlTwTextureY m_texY;
    private final GlTwProgramSessionYuv m_progSession;
    private final GlTwProgramMagYuv m_progMag;

    public
    GlTwImageYuv(
            FrameStatsView    statsOpenGl,
            GlTwTextureY            texY,
            GlTwTextureUV           texUV,
            GlTwProgramSessionYuv   progSession,
            GlTwProgramMagYuv       progMag
    )
    {
        m_statsOpenGl = statsOpenGl;
        m_texY = texY;
        m_texUV = texUV;
        m_progSession = progSession;
        m_progMag = progMag;
    }

    private void
    SanityCheckImage(IcaSessionImageYuv imgBase)
    {
        // The checks are: the arrangement must be CHROMAS_INTERSPERSED_BY_LINE_UV, the Y stride
        // must be at least the width, and the U and V strides must each equal half the Y stride by
        // integer division, so a Y stride of 1280 or 1281 needs 640. Any mismatch throws
        // RuntimeException.
        if ( imgBase != null && imgBase.isbShowImage() )
        {
            if (    imgBase.getePixelArrangement()
                    != IcaSessionImageYuv.PixelArrangement.CHROMAS_INTERSPERSED_BY_LINE_UV
            )
            {
                throw new RuntimeException();
            }

            if ( imgBase.getiYStride() < imgBase.getDimSize().getWidth() )
            {
                throw new RuntimeException();
            }

            if ( imgBase.getiUStride() != imgBase.getiYStride() / 2 )
            {
                throw new RuntimeException();
            }

            if ( imgBase.getiVStride() != imgBase.getiYStride() / 2 )
            {
                throw new RuntimeException();
            }
        }
    }

    public void
    DrawMag(
            IcaSessionImageYuv imgBase,
            ViewportInfo vp
    )
    {
        // Unlike the RGBA path, it falls back to the previous image whenever the current one is
        // null or hidden.
        if ( imgBase != null && imgBase.isbShowImage() )
        {
            m_progMag.DrawFrame( imgBase, vp );
        }
        else if ( m_imageYuvPrevious != null )
        {
            m_progMag.DrawFrame( m_imageYuvPrevious, vp );
        }
    }

    public void
    DrawSession(
            IcaSessionImageYuv imgBase,
            boolean                 bDrawFrame,
            ViewportInfo            vp
    )
    {
        // The timer covers the whole pass, including the sanity checks and the uploads.
        if ( m_statsOpenGl != null )
            m_statsOpenGl.getTimings().getYuvSurface().start();

        SanityCheckImage( imgBase );

        if ( imgBase != null && imgBase.isbShowImage() && ! Utils.IsRegionEmpty( imgBase.getRgnScreenUpdate() ) )
        {
            // vsIn can only be null here when the region itself is null, since IsRegionEmpty
            // reports false for null.
            ArrayList<Region.VerticalSpan> vsIn =
                    ( imgBase.getRgnScreenUpdate() == null )
                            ? null
                            : imgBase.getRgnScreenUpdate().GetVerticalSpans();

            // Both planes are loaded with the same span list.
            m_texY.Load( imgBase, vsIn );
            m_texUV.Load( imgBase, vsIn );
        }

        if ( bDrawFrame )
        {
            if ( imgBase != null && imgBase.isbShowImage() )
            {
                m_progSession.DrawFrame( imgBase, vp );

                // Saves metadata only after a draw, so with bDrawFrame false the fallback keeps
                // the older image, even though the textures were already reloaded.
                m_imageYuvPrevious = imgBase.CloneMetadata();
            }
            else if ( m_imageYuvPrevious != null )
            {
                m_progSession.DrawFrame(
                        m_imageYuvPrevious,
                        vp
                );
            }
        }

        if ( m_statsOpenGl != null )
            m_statsOpenGl.getTimings().getYuvSurface().stop();
    }
}
