/*
 * Uploads the changed rows of RGBA session images into one texture and draws them with the session
 * or magnifier program. After each non-null image, it keeps a metadata clone so that a later call
 * with null can redraw the previous frame. A frame counter holds back session drawing until at
 * least one upload has happened. When a stats view is present, the pass is timed.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.gui.FrameStatsView;

class GlTwImageRgba
{
    /**
     * Holds a metadata clone of the latest non-null image passed to DrawSession, used when a later
     * call passes null.
     */
    private IcaSessionImageRgba m_imageRgbaPrevious;
    /**
     * Counts texture uploads, and session drawing is skipped while it is still zero.
     */
    private int m_iLoadedFrameNum = 0;
    private final FrameStatsView m_statsOpenGl;
    private final GlTwTextureRgba m_texRgba;
    private final GlTwProgramSessionRgba m_progSession;
    private final GlTwProgramMagRgba m_progMag;

    public
    GlTwImageRgba(
            FrameStatsView    statsOpenGl,
            GlTwProgramSessionRgba  progSession,
            GlTwProgramMagRgba      progMag,
            GlTwTextureRgba         texRgba
    )
    {
        m_statsOpenGl = statsOpenGl;
        m_texRgba = texRgba;
        m_progSession = progSession;
        m_progMag = progMag;
    }

    private void
    SanityCheckImage(IcaSessionImageRgba imgBase)
    {
        // Checks only images that will be shown. Rows must be tightly packed, meaning the stride
        // in pixels equals the width, or a RuntimeException is thrown.
        if ( imgBase != null && imgBase.isbShowImage() )
        {
            if ( imgBase.getiStrideInPixels() != imgBase.getDimSize().getWidth() )
            {
                throw new RuntimeException();
            }
        }
    }

    public final void
    DrawMag(
            IcaSessionImageRgba imgBase,
            ViewportInfo vp
    )
    {
        if ( imgBase != null )
        {
            // A non-null but hidden image draws nothing, and there is no fallback to the previous
            // image in that case.
            if ( imgBase.isbShowImage() )
            {
                m_progMag.DrawFrame( imgBase, vp );
            }
        }
        else if (    m_imageRgbaPrevious != null
                && m_imageRgbaPrevious.isbShowImage()
        )
        {
            m_progMag.DrawFrame( m_imageRgbaPrevious, vp );
        }
    }
    
    public final void
    DrawSession(
            IcaSessionImageRgba imgBase,
            boolean                 bDrawFrame,
            ViewportInfo            vp
    )
    {
        boolean bRenderMeasurementStart;

        // Timing runs when stats exist and either the new image is shown, or, with no shown new
        // image, the previous one is shown.
        if (    m_statsOpenGl == null
                || imgBase == null || ! imgBase.isbShowImage() )
        {
            bRenderMeasurementStart =
                    m_statsOpenGl != null &&
                            m_imageRgbaPrevious != null &&
                            m_imageRgbaPrevious.isbShowImage();
        }
        else
        {
            bRenderMeasurementStart = true;
        }

        if ( bRenderMeasurementStart )
            m_statsOpenGl.getTimings().getRgbaSurface().start();

        SanityCheckImage( imgBase );

        if ( imgBase != null )
        {
            // Limits the upload to the vertical spans of the screen-update region. An empty region
            // skips both the upload and the counter.
            if (   imgBase.isbShowImage()
                    && ! Utils.IsRegionEmpty( imgBase.getRgnScreenUpdate() ) )
            {
                m_texRgba.Load( imgBase, imgBase.getRgnScreenUpdate().GetVerticalSpans() );

                ++m_iLoadedFrameNum;
            }

            // The clone is taken even for hidden images, so a null call after a hidden image draws
            // nothing.
            m_imageRgbaPrevious = imgBase.CloneMetadata();
        }

        // If this image's update region was empty, the draw uses whatever the texture holds from
        // earlier uploads.
        if ( bDrawFrame && m_iLoadedFrameNum != 0 )
        {
            if ( imgBase != null )
            {
                if ( imgBase.isbShowImage() )
                {
                    m_progSession.DrawFrame( imgBase, vp );
                }
            }
            else if (    m_imageRgbaPrevious != null
                    && m_imageRgbaPrevious.isbShowImage()
            )
            {
                m_progSession.DrawFrame( m_imageRgbaPrevious, vp );
            }
        }

        if ( bRenderMeasurementStart )
            m_statsOpenGl.getTimings().getRgbaSurface().stop();
    }
}
