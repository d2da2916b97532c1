package com.pelvaro.graphics;

/**
 * The images of one session frame: the H264 underlay and, with lossless overlays, the RGBA overlay.
 */
public class IcaSessionImages
{
    private IcaSessionImage h264Underlay;

    private IcaSessionImageRgba rgbaOverlay;

    private int iFrameNum;

    public IcaSessionImage getH264Underlay()
    {
        return h264Underlay;
    }

    public IcaSessionImageRgba getRgbaOverlay()
    {
        return rgbaOverlay;
    }

    public int getiFrameNum()
    {
        return iFrameNum;
    }

    public void setH264Underlay(IcaSessionImage h264Underlay)
    {
        this.h264Underlay = h264Underlay;
    }

    public void setRgbaOverlay(IcaSessionImageRgba rgbaOverlay)
    {
        this.rgbaOverlay = rgbaOverlay;
    }

    public void setiFrameNum(int iFrameNum)
    {
        this.iFrameNum = iFrameNum;
    }
}
