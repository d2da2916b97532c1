package com.pelvaro.graphics.gl;

import app.geometry.Point2;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

/**
 * The magnifier portion of the OpenGL shader includes the calculation
 * of a Spatial vertex rectangle, Texture vertex rectangle,
 * and the SetFragColor member routine.
 * @param <T> specifies the particular image type.
 */
public abstract class GlTwProgramMag<T extends IcaSessionImage> extends GlTwProgramBase<T> {
    /**
     * The inner radius is 54 scaled units, 108 pixels at factor 2; the border is 1 unit, 2 pixels,
     * giving an outer radius of 110 pixels or 55 scaled units.
     */
    private static final float MAGNIFIER_FACTOR = 2f;
    
    private static final float MAGNIFIER_INNERRADIUS_SCALED = 54f;
    private static final int MAGNIFIER_INNERRADIUS_PIXELS = (int)(
        MAGNIFIER_INNERRADIUS_SCALED *
        MAGNIFIER_FACTOR
    );

    private static final float MAGNIFIER_BORDERWIDTH_PIXELS_SCALED = 1f;
    private static final int MAGNIFIER_BORDERWIDTH_PIXELS = (int)(
        MAGNIFIER_BORDERWIDTH_PIXELS_SCALED *
        MAGNIFIER_FACTOR
    );
    private static final int MAGNIFIER_OUTERRADIUS_PIXELS = (int)(
        MAGNIFIER_INNERRADIUS_PIXELS +
        MAGNIFIER_BORDERWIDTH_PIXELS
    );
    private static final float MAGNIFIER_OUTERRADIUS_SCALED = MAGNIFIER_INNERRADIUS_SCALED + MAGNIFIER_BORDERWIDTH_PIXELS_SCALED;

    private final int uf2CenterInSessionCoords;
    private final int ufRadiusInSessionCoords;
    private final int ufBorderWidthInSessionCoords;
    final int sessionSizeLocation;

    private final Point2 m_cursorLocation;
    private int prevY, prevX;
    private ViewportInfo m_prevViewportInfo;

    GlTwProgramMag(
        String sName, OpenGlHook hook, OpenGlGlobalState globalState,
        Point2 cursorLocation
    ) {
        super(sName, hook, globalState);
        m_cursorLocation = cursorLocation;

        uf2CenterInSessionCoords = hook.glGetUniformLocation(programId, "uf2CenterInSessionCoords");
        ufRadiusInSessionCoords = hook.glGetUniformLocation(programId, "ufRadiusInSessionCoords");
        sessionSizeLocation = hook.glGetUniformLocation(programId, "uf2SessionSize");
        ufBorderWidthInSessionCoords = hook.glGetUniformLocation(programId, "ufBorderWidthInSessionCoords");
        return;
    }

    /**
     * Appends the OpenGL expressions for SetFragColor to the fragment program for the magnifier.
     * @return The OpenGL expressions for SetFragColor, which must be appended to a particular frame color model.
     */
    @Override
    protected String getFragmentShaderSource() {
        // Fragments inside the radius return true so the caller samples the image; the ring up to
        // radius plus border is painted opaque black, and everything beyond is transparent.
        // Distances are compared squared to avoid a square root.
        return super.getFragmentShaderSource() +
            "uniform vec2 uf2CenterInSessionCoords;\n" +
            "uniform float ufRadiusInSessionCoords;\n" +
            "uniform vec2 uf2SessionSize;\n" +
            "uniform float ufBorderWidthInSessionCoords;\n" +
            "bool SetFragColor(vec2 v2TextureCoords) {\n" +
            "    vec2 f2CurrentLocationInSessionCoords = vec2(v2TextureCoords.x * uf2SessionSize.x, v2TextureCoords.y * uf2SessionSize.y);\n" +
            "    vec2 f2DeltaFromCenterInSessionCoords = f2CurrentLocationInSessionCoords - uf2CenterInSessionCoords;\n" +
            "    float fDistanceFromCenter =\n" +
            "              (f2DeltaFromCenterInSessionCoords.x * f2DeltaFromCenterInSessionCoords.x) +\n" +
            "              (f2DeltaFromCenterInSessionCoords.y * f2DeltaFromCenterInSessionCoords.y);\n" +
            "    if (fDistanceFromCenter < (ufRadiusInSessionCoords * ufRadiusInSessionCoords))\n" +
            "        return true;\n" +
            "    gl_FragColor = vec4(0.0, 0.0, 0.0,\n" +
            "        fDistanceFromCenter < ((ufRadiusInSessionCoords + ufBorderWidthInSessionCoords) * (ufRadiusInSessionCoords + ufBorderWidthInSessionCoords)) ?\n" +
            "        1.0 : 0.0);\n" +
            "    return false;\n" +
            "}\n"
        ;
    }

    /**
     * Calculates the spatial and texture rectangles of the magnifier around the cursor.
     * If the viewport and the cursor location have both remained the same, it omits
     * the re-calculation.
     * @param spatialRect receive the spatial coordinates [left,top,right,bottom]
     * @param textureRect receive the texture coordinates [left,top,right,bottom]
     * @param cvs Current viewport
     * @return true if the coordinates have changed from before or if deemed out of the viewport.
     */
    @Override
    public boolean CalculateVerticesImpl(
        ViewportInfo cvs,
        RectF spatialRect, RectF textureRect
    ) {
        final int x = m_cursorLocation.getX();
        final int y = m_cursorLocation.getY();

        // Magnifier draw sequence will be caught out immediately if this has not changed.
        if (
            cvs == m_prevViewportInfo &&
            x == prevX && y == prevY
        ) {
            return false; // no work to do
        }

        m_prevViewportInfo = cvs;
        prevX = x;
        prevY = y;

        final ViewportInfo.ImmutableRect rectViewport = cvs.getViewportRect();
        final ViewportInfo.ImmutableRect sessionSize = cvs.getSessionSize();
        final ViewportInfo.ImmutableDimension displayViewSize = cvs.getDisplayViewSize();
        final float fZoom = cvs.getZoomFactor();

        // calculate the boundaries of scaled session image.
        float left = (rectViewport.left < 0) ?
            (-rectViewport.left) * fZoom : 0f;
        float top = (rectViewport.top < 0) ?
            (-rectViewport.top) * fZoom : 0f;
        float right = (rectViewport.right > sessionSize.width()) ?
            (rectViewport.right * fZoom) : displayViewSize.x;
        float bottom = (rectViewport.bottom > sessionSize.height()) ?
            (rectViewport.bottom * fZoom) : displayViewSize.y;

        // Setting the spatial rectangle to -2 on all sides puts it outside the [-1, 1] device
        // range, so nothing is drawn; returning true forces it to be placed.
        if ((x < left) || (x > right) || (y < top) || (y > bottom)) {
            // cursor is off the screen
            spatialRect.set(-2f, -2f, -2f, -2f);
            return true;
        }

        // Fit the magnifier inside the boundaries
        final float fdxLeft = (x - left);
        final float fdyTop = (y - top);
        final float fdxRight = (right - x);
        final float fdyBottom = (bottom - y);

        // Full radius by default, shrunk on sides closer to a boundary than the radius.
        float fxLeft = 1, fyTop = 1, fxRight = 1, fyBottom = 1;
        // Each side is shrunk in proportion to its distance from the edge, e.g. a cursor 55 pixels
        // from the left gives 55 / 110 = 0.5 of the radius on that side.
        if (fdxLeft <= MAGNIFIER_OUTERRADIUS_PIXELS) fxLeft = fdxLeft / MAGNIFIER_OUTERRADIUS_PIXELS;
        if (fdyTop <= MAGNIFIER_OUTERRADIUS_PIXELS) fyTop = fdyTop / MAGNIFIER_OUTERRADIUS_PIXELS;
        if (fdxRight <= MAGNIFIER_OUTERRADIUS_PIXELS) fxRight = fdxRight / MAGNIFIER_OUTERRADIUS_PIXELS;
        if (fdyBottom <= MAGNIFIER_OUTERRADIUS_PIXELS) fyBottom = fdyBottom / MAGNIFIER_OUTERRADIUS_PIXELS;

        // Convert to normalized device coordinates; session y grows downward, device y grows upward.
        spatialRect.set(
            -1 + 2 * (rectViewport.left + (x - fxLeft * MAGNIFIER_OUTERRADIUS_PIXELS) / fZoom - rectViewport.left) / (rectViewport.right - rectViewport.left),
            1 - 2 * (rectViewport.top + (y - fyTop * MAGNIFIER_OUTERRADIUS_PIXELS) / fZoom - rectViewport.top) / (rectViewport.bottom - rectViewport.top),
            -1 + 2 * (rectViewport.left + (x + fxRight * MAGNIFIER_OUTERRADIUS_PIXELS) / fZoom - rectViewport.left) / (rectViewport.right - rectViewport.left),
            1 - 2 * (rectViewport.top + (y + fyBottom * MAGNIFIER_OUTERRADIUS_PIXELS) / fZoom - rectViewport.top) / (rectViewport.bottom - rectViewport.top)
        );

        // Scale the zoom in texture coordinates.
        textureRect.set(
            (rectViewport.left + (x - fxLeft * MAGNIFIER_OUTERRADIUS_SCALED) / fZoom) / sessionSize.width(),
            (rectViewport.top + (y - fyTop * MAGNIFIER_OUTERRADIUS_SCALED) / fZoom) / sessionSize.height(),
                // The +y here is zero at the top.
            (rectViewport.left + (x + fxRight * MAGNIFIER_OUTERRADIUS_SCALED) / fZoom) / sessionSize.width(),
            (rectViewport.top + (y + fyBottom * MAGNIFIER_OUTERRADIUS_SCALED)/ fZoom) / sessionSize.height()
        );

        return true;
    }

    /**
     * Sets the magnifier's center, radius and border width, then draws the frame.
     * @param image image to draw
     * @param cvs   current viewport
     */
    @Override
    public void DrawFrame(T image, ViewportInfo cvs) {
        final float fZoom = cvs.getZoomFactor();
        final ViewportInfo.ImmutableRect rectViewport = cvs.getViewportRect();
        hook.glUseProgram(programId);
        // The radius and border are turned into session units by dividing by the zoom, matching
        // the center, which is the cursor mapped into session coordinates.
        hook.glUniform1f(ufRadiusInSessionCoords, MAGNIFIER_INNERRADIUS_SCALED / fZoom);
        hook.glUniform2f(uf2CenterInSessionCoords,
            rectViewport.left + m_cursorLocation.getX() / fZoom,
            rectViewport.top + m_cursorLocation.getY() / fZoom
        );
        hook.glUniform1f(ufBorderWidthInSessionCoords, MAGNIFIER_BORDERWIDTH_PIXELS_SCALED / fZoom);
        super.DrawFrame(image, cvs);
    }
}
