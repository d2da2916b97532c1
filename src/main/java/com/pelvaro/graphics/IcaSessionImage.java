package com.pelvaro.graphics;

import app.geometry.Size;

/**
 * One layer of the session picture handed from the thinwire decoder to the GL renderer: its size
 * and whether it is to be shown. MediaCodec underlays use it as is (their pixels live in a texture).
 */
public class IcaSessionImage
{
    private final Size dimSize;

    private boolean bShowImage;

    public IcaSessionImage(Size dimSizeImage)
    {
        dimSize = new Size(dimSizeImage);
    }

    protected void CopyMetadataTo(IcaSessionImage i_oTarget)
    {
        i_oTarget.bShowImage = bShowImage;
    }

    public Size getDimSize()
    {
        return dimSize;
    }

    public boolean isbShowImage()
    {
        return bShowImage;
    }

    public void setbShowImage(boolean bShowImage)
    {
        this.bShowImage = bShowImage;
    }

    public void toStringDetails(StringBuilder i_oOut)
    {
        i_oOut
                .append(getClass().getSimpleName())
                .append("\n  dimSize: ").append(Utils.DimToString(dimSize))
                .append("\n  bShowImage: ").append(bShowImage);
    }

    public String toStringDetails()
    {
        StringBuilder oSb = new StringBuilder();
        toStringDetails(oSb);
        return oSb.toString();
    }
}
