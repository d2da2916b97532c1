/*
 * Builds dirty-region trackers for three rendering paths: non-GL, GL H.264 and GL overlays. The
 * constructor reads the region type and the horizontal and vertical resolution for each path from
 * the receiver settings once. Later setting changes reach only factories built after them. Each of
 * the three overrides passes its path's stored trio to CreateRegion, which picks the Region class
 * from the type. A null type is not caught at construction; it fails with a NullPointerException
 * from `!!` when that path's region is first requested.
 */
package com.pelvaro.client.module.vd.thinwire.common

import app.geometry.Size
import app.receiver.ReceiverConfigHolder
import com.pelvaro.graphics.IRegionFactory
import com.pelvaro.graphics.Region
import com.pelvaro.graphics.RegionBitmap
import com.pelvaro.graphics.RegionBounding
import com.pelvaro.graphics.RegionOrderedRects
import com.pelvaro.graphics.RegionVerticalSpans
import com.pelvaro.hdx.client.ReceiverConfigFile.DirtyRectsBehavior

class TwRegionFactory : IRegionFactory {
    /**
     * Nullable because the settings value may be absent; it is dereferenced with `!!` only when a
     * region for this path is created.
     */
    private var mf_eNonGlRegionType: DirtyRectsBehavior?
    private var mf_iNonGlHorzRes: Int
    private var mf_iNonGlVertRes: Int
    private var mf_eGlH264RegionType: DirtyRectsBehavior?
    private var mf_iGlH264HorzRes: Int
    private var mf_iGlH264VertRes: Int
    private var mf_eGlOverlayRegionType: DirtyRectsBehavior?
    private var mf_iGlOverlayHorzRes: Int
    private var mf_iGlOverlayVertRes: Int

    /**
     * Every field is filled here, so a missing or failing settings source fails construction
     * itself.
     */
    init {
        mf_eNonGlRegionType = ReceiverConfigHolder.getSettings().nonGlDirtyRectsValue
        mf_iNonGlHorzRes = ReceiverConfigHolder.getSettings().nonGlDirtyRectsHorizontalResolutionValue
        mf_iNonGlVertRes = ReceiverConfigHolder.getSettings().nonGlDirtyRectsVerticalResolutionValue
        mf_eGlH264RegionType = ReceiverConfigHolder.getSettings().glH264DirtyRectsValue
        mf_iGlH264HorzRes = ReceiverConfigHolder.getSettings().glH264DirtyRectsHorizontalResolutionValue
        mf_iGlH264VertRes = ReceiverConfigHolder.getSettings().glH264DirtyRectsVerticalResolutionValue
        mf_eGlOverlayRegionType = ReceiverConfigHolder.getSettings().glOverlayDirtyRectsValue
        mf_iGlOverlayHorzRes = ReceiverConfigHolder.getSettings().glOverlayDirtyRectsHorizontalResolutionValue
        mf_iGlOverlayVertRes = ReceiverConfigHolder.getSettings().glOverlayDirtyRectsVerticalResolutionValue
    }

    /**
     * Width and height come from dimSize, and the two resolutions are passed through unchanged to
     * whichever class is chosen. Only VERTICAL_SPANS takes an extra argument, a constant `true`.
     * Any type value without a branch throws a RuntimeException with no message, so adding a
     * DirtyRectsBehavior value needs a branch here.
     */
    fun CreateRegion(
        dimSize: Size,
        eType: DirtyRectsBehavior,
        iHorzRes: Int,
        iVertRes: Int
    ): Region {
        val region: Region = when (eType) {
            DirtyRectsBehavior.BOUNDING -> RegionBounding(
                dimSize.getWidth(),
                dimSize.getHeight(),
                iHorzRes,
                iVertRes
            )
            DirtyRectsBehavior.GRID -> RegionBitmap(
                dimSize.getWidth(),
                dimSize.getHeight(),
                iHorzRes,
                iVertRes
            )
            DirtyRectsBehavior.ORDERED_RECTS -> RegionOrderedRects(
                dimSize.getWidth(),
                dimSize.getHeight(),
                iHorzRes,
                iVertRes
            )
            DirtyRectsBehavior.VERTICAL_SPANS -> RegionVerticalSpans(
                dimSize.getWidth(),
                dimSize.getHeight(),
                iHorzRes,
                iVertRes,
                true
            )
            else -> throw RuntimeException()
        }
        return region
    }

    /**
     * Uses the GL H.264 settings trio; throws NullPointerException if that type setting was null.
     */
    override fun CreateRegionForGlH264(dimSize: Size): Region {
        return CreateRegion(dimSize, mf_eGlH264RegionType!!, mf_iGlH264HorzRes, mf_iGlH264VertRes)
    }

    /**
     * Same pattern as the H.264 path, but with the overlay type and resolutions.
     */
    override fun CreateRegionForGlTwOverlays(dimSize: Size): Region {
        return CreateRegion(
            dimSize,
            mf_eGlOverlayRegionType!!,
            mf_iGlOverlayHorzRes,
            mf_iGlOverlayVertRes
        )
    }

    /**
     * Non-GL path; a null non-GL type throws NullPointerException here on each call.
     */
    override fun CreateRegionForNonGl(dimSize: Size): Region {
        return CreateRegion(dimSize, mf_eNonGlRegionType!!, mf_iNonGlHorzRes, mf_iNonGlVertRes)
    }
}
