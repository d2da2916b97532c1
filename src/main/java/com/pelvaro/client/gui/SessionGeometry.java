/*
 * Bundles the mutable display state of a session: GL surface size, viewport, magnifier, RGB and
 * YUV layer toggles, a capture flag and a media codec probe state. All fields are public and read
 * or written directly, with starting values set by the constructor.
 */
package com.pelvaro.client.gui;

import android.graphics.Point;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

public class SessionGeometry
{
    public final CtxDimension dimGlSurface;
    public ViewportInfo viewportInfo;
    public boolean bShowMagnifier;
    public final Point ptMagnifierCenter;
    public boolean bShowRgbLayer;
    public boolean bShowYuvLayer;
    public boolean bCaptureScreen;
    public MediaCodecProbeState eMcProbeState;

    public SessionGeometry()
    {
        dimGlSurface = new CtxDimension();
        // Starts as the shared null viewport object rather than null, so the field holds an object
        // from construction on.
        viewportInfo = ViewportInfo.s_nullViewportInfo;
        bShowMagnifier = false;
        // Starts at (-1, -1), a point outside any on-screen pixel, until a center is set.
        ptMagnifierCenter = new Point(-1, -1);
        bShowRgbLayer = true;
        bShowYuvLayer = true;
        // bCaptureScreen is not assigned here and keeps the Java default of false.
        eMcProbeState = MediaCodecProbeState.NotProbing;
    }

    public enum MediaCodecProbeState
    {
        NotProbing,
        ProbingNoCapture,
        ProbingCapture;
    }
}
