/*
 * Holds a YUV session image: a pixel buffer, one of six chroma arrangements, per-plane strides and
 * four regions sized to the image. The public constructor builds the four regions through the
 * supplied factory. CloneMetadata goes through a private constructor and copies only the base
 * metadata, the arrangement and the strides, so a clone has no buffer or regions until its setters
 * run. toStringDetails extends the base description with each region and prints "(null)" for any
 * region that is missing.
 */
package com.pelvaro.graphics;

import app.geometry.Size;

import java.nio.ByteBuffer;

/**
 * Adds YUV layout data and region bookkeeping to the base session image; the buffer, arrangement
 * and strides arrive only through setters, never through a constructor.
 */
public class IcaSessionImageYuv extends IcaSessionImage
{

    // ------------------------------------------------------------------------
    // PUBLIC ENUMERATIONS
    // ------------------------------------------------------------------------
    public enum PixelArrangement
    {
        /**
         * Two planar orders and four interleaved-chroma orders, each naming its chroma order as UV
         * or VU; this class only stores, returns and copies the chosen value.
         */
        PLANAR_UV,
        PLANAR_VU,
        CHROMAS_INTERSPERSED_BY_SAMPLE_UV,
        CHROMAS_INTERSPERSED_BY_SAMPLE_VU,
        CHROMAS_INTERSPERSED_BY_LINE_UV,
        CHROMAS_INTERSPERSED_BY_LINE_VU,
    }

    // ------------------------------------------------------------------------
    // PRIVATE INTERNAL STATE
    // ------------------------------------------------------------------------

    private ByteBuffer bbImage;

    /**
     * Null until setePixelArrangement is called.
     */
    private PixelArrangement ePixelArrangement;

    /**
     * Per-plane row strides; zero until their setters run, and copied unchanged into clones.
     */
    private int iYStride, iUStride, iVStride;

    /**
     * Set through setiChromasStride; apart from that, this class only reads it when CloneMetadata
     * copies it.
     */
    private int iChromasStride;

    /**
     * Each of the four regions is made by the factory with the image size at public construction,
     * and is null in an instance made by CloneMetadata.
     */
    private Region rgnDirtyRegionFromTw;

    private Region rgnOccupied;

    private Region rgnDecoderCopyback;

    private Region rgnScreenUpdate;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    public IcaSessionImageYuv(Size dimSizeImage, IRegionFactory i_regionFactory)
    {
        super(dimSizeImage);

        rgnDirtyRegionFromTw = i_regionFactory.CreateRegionForGlH264(dimSizeImage);

        rgnOccupied = i_regionFactory.CreateRegionForGlH264(dimSizeImage);

        rgnScreenUpdate = i_regionFactory.CreateRegionForGlH264(dimSizeImage);

        rgnDecoderCopyback = i_regionFactory.CreateRegionForGlH264(dimSizeImage);
    }


    // 'Clone Metadata' constructor
    private IcaSessionImageYuv(Size i_dimSizeImage)
    {
        // Leaves the buffer, arrangement, strides and all four regions at null or zero, so
        // CloneMetadata fills in only the fields it copies.
        super(i_dimSizeImage);
    }

    // ------------------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------------------

    public IcaSessionImageYuv CloneMetadata()
    {
        IcaSessionImageYuv clone_out; // Uninitialized

        // Built through the private constructor, so the clone gets no regions and no pixel buffer;
        // a caller that needs them must set them afterwards.
        clone_out = new IcaSessionImageYuv(getDimSize());

        // Base-class metadata is copied first, then this class's layout fields.
        this.CopyMetadataTo(clone_out);

        clone_out.ePixelArrangement = this.ePixelArrangement;

        clone_out.iYStride = this.iYStride;
        clone_out.iUStride = this.iUStride;
        clone_out.iVStride = this.iVStride;
        clone_out.iChromasStride = this.iChromasStride;

        return clone_out;
    }

    // Accessors
    public ByteBuffer getBbImage()
    {
        return bbImage;
    }

    public Region getRgnDecoderCopyback()
    {
        return rgnDecoderCopyback;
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

    public PixelArrangement getePixelArrangement()
    {
        return ePixelArrangement;
    }

    public int getiUStride()
    {
        return iUStride;
    }

    public int getiVStride()
    {
        return iVStride;
    }

    public int getiYStride()
    {
        return iYStride;
    }

    // Mutators

    public void setBbImage(ByteBuffer bbImage)
    {
        this.bbImage = bbImage;
    }

    public void setRgnDecoderCopyback(Region rgnDecoderCopyback)
    {
        this.rgnDecoderCopyback = rgnDecoderCopyback;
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

    public void setePixelArrangement(PixelArrangement ePixelArrangement)
    {
        this.ePixelArrangement = ePixelArrangement;
    }

    public void setiChromasStride(int iChromasStride)
    {
        this.iChromasStride = iChromasStride;
    }

    public void setiUStride(int iUStride)
    {
        this.iUStride = iUStride;
    }

    public void setiVStride(int iVStride)
    {
        this.iVStride = iVStride;
    }

    public void setiYStride(int iYStride)
    {
        this.iYStride = iYStride;
    }

    @Override
    public void toStringDetails(StringBuilder i_oOut)
    {
        // The base details come first, and each region line then starts on a new line.
        super.toStringDetails(i_oOut);

        // Regions are null-checked because a clone, or a setter given null, leaves them unset;
        // each region that is present is printed with toStringDetails(true).
        i_oOut
                .append("\n  rgnDirtyRegionFromTw: ")
                .append(rgnDirtyRegionFromTw == null ? ("(null)") : (rgnDirtyRegionFromTw.toStringDetails(true)))

                .append("\n  rgnOccupied: ")
                .append(rgnOccupied == null ? ("(null)") : (rgnOccupied.toStringDetails(true)))

                .append("\n  rgnDecoderCopyback: ")
                .append(rgnDecoderCopyback == null ? ("(null)") : (rgnDecoderCopyback.toStringDetails(true)))

                .append("\n  rgnScreenUpdate: ")
                .append(rgnScreenUpdate == null ? ("(null)") : (rgnScreenUpdate.toStringDetails(true)));
    }
}
