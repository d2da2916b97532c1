/*
 * Extends the base session image with the overlay's pixel buffer, its row stride and three
 * dirty-region trackers built by the region factory at the overlay's size. The public constructor
 * creates the regions. CloneMetadata instead builds an object that receives only the shown flag
 * and the stride, leaving its buffer, frame buffer and regions null, so those must be set on a
 * clone before the renderer uses them. toStringDetails extends the base dump and prints (null) for
 * any region that is not set.
 */
package com.pelvaro.graphics;

import app.geometry.Size;

import com.pelvaro.client.module.vd.thinwire.bitmap.DirectFrameBufferTexture;

import java.nio.IntBuffer;

/**
 * RGBA overlay image: the thinwire bitmaps are drawn into its frame buffer (ibImage), and the GL
 * renderer uploads the rows of rgnScreenUpdate as a texture.
 */
public class IcaSessionImageRgba extends IcaSessionImage
{
    private DirectFrameBufferTexture framebuffer;

    private IntBuffer ibImage;

    /**
     * Pixels per row of ibImage; GlTwTextureRgba uses it both as the texture width and to find row
     * n at offset n times this value.
     */
    private int iStrideInPixels;

    private Region rgnDirtyRegionFromTw;

    private Region rgnOccupied;

    private Region rgnScreenUpdate;

    public IcaSessionImageRgba(Size dimSizeImage, IRegionFactory i_regionFactory)
    {
        super(dimSizeImage);

        rgnDirtyRegionFromTw = i_regionFactory.CreateRegionForGlTwOverlays(dimSizeImage);

        rgnOccupied = i_regionFactory.CreateRegionForGlTwOverlays(dimSizeImage);

        rgnScreenUpdate = i_regionFactory.CreateRegionForGlTwOverlays(dimSizeImage);
    }

    // 'Clone Metadata' constructor
    private IcaSessionImageRgba(Size i_dimSizeImage)
    {
        super(i_dimSizeImage);
    }

    public IcaSessionImageRgba CloneMetadata()
    {
        IcaSessionImageRgba clone_out = new IcaSessionImageRgba(getDimSize());

        this.CopyMetadataTo(clone_out);

        // Copied here because CopyMetadataTo carries only the shown flag.
        clone_out.iStrideInPixels = this.iStrideInPixels;

        return clone_out;
    }

    public DirectFrameBufferTexture getFramebuffer()
    {
        return framebuffer;
    }

    public IntBuffer getIbImage()
    {
        return ibImage;
    }

    public int getiStrideInPixels()
    {
        return iStrideInPixels;
    }

    public Region getRgnDirtyRegionFromTw()
    {
        return rgnDirtyRegionFromTw;
    }

    public Region getRgnOccupied()
    {
        return rgnOccupied;
    }

    public Region getRgnScreenUpdate()
    {
        return rgnScreenUpdate;
    }

    public void setFramebuffer(DirectFrameBufferTexture framebuffer)
    {
        this.framebuffer = framebuffer;
    }

    public void setIbImage(IntBuffer ibImage)
    {
        this.ibImage = ibImage;
    }

    public void setiStrideInPixels(int iStrideInPixels)
    {
        this.iStrideInPixels = iStrideInPixels;
    }

    public void setRgnDirtyRegionFromTw(Region rgnDirtyRegionFromTw)
    {
        this.rgnDirtyRegionFromTw = rgnDirtyRegionFromTw;
    }

    public void setRgnOccupied(Region rgnOccupied)
    {
        this.rgnOccupied = rgnOccupied;
    }

    public void setRgnScreenUpdate(Region rgnScreenUpdate)
    {
        this.rgnScreenUpdate = rgnScreenUpdate;
    }

    @Override
    public void toStringDetails(StringBuilder i_oOut)
    {
        super.toStringDetails(i_oOut);

        // The null checks cover clones and regions cleared through the setters.
        i_oOut
                .append("\n  iStrideInPixels: ").append(iStrideInPixels)
                .append("\n  rgnDirtyRegionFromTw: ")
                .append(rgnDirtyRegionFromTw == null ? ("(null)") : (rgnDirtyRegionFromTw.toStringDetails(true)))
                .append("\n  rgnOccupied: ")
                .append(rgnOccupied == null ? ("(null)") : (rgnOccupied.toStringDetails(true)))
                .append("\n  rgnScreenUpdate: ")
                .append(rgnScreenUpdate == null ? ("(null)") : (rgnScreenUpdate.toStringDetails(true)));
    }
}
